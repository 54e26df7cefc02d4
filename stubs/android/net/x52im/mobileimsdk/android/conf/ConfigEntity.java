/* Stand-in for the IM client SDK's ConfigEntity: written from the app's calls. */
package net.x52im.mobileimsdk.android.conf;

/** Where the IM server is and how often the link is kept alive; set before login. */
public class ConfigEntity
{
	public static String serverIP = "127.0.0.1";
	public static int serverPort = 0;

	private static SenseMode senseMode = SenseMode.MODE_5S;

	/** Keep-alive periods. */
	public enum SenseMode
	{
		MODE_5S(5000);

		private final int keepAliveInterval;

		SenseMode(int keepAliveInterval)
		{
			this.keepAliveInterval = keepAliveInterval;
		}

		/** The keep-alive period in ms. */
		public int getKeepAliveInterval()
		{
			return keepAliveInterval;
		}
	}

	public static void setSenseMode(SenseMode mode)
	{
		if(mode != null)
			senseMode = mode;
	}

	public static SenseMode getSenseMode()
	{
		return senseMode;
	}
}
