/* Stand-in for the IM client SDK's LocalDataSender: written from the app's calls. */
package net.x52im.mobileimsdk.android.core;

import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

/** Sends packets over the IM link. Call the blocking methods off the main thread. */
public class LocalDataSender
{
	private static final LocalDataSender INSTANCE = new LocalDataSender();

	public static LocalDataSender getInstance()
	{
		return INSTANCE;
	}

	private LocalDataSender()
	{
	}

	/**
	 * Sends app data to a uid ("0" = server). With qos the packet is resent until acknowledged
	 * (then MessageQoSEvent.messagesBeReceived(fp)) or reported lost. Returns 0 when sent.
	 */
	public int sendCommonData(String dataContentWidthStr, String to_user_id, boolean QoS, String fingerPrint, int typeu)
	{
		return ImLink.getInstance().sendCommonData(dataContentWidthStr, to_user_id, QoS, fingerPrint, typeu);
	}

	/** Sends a logout and closes the link without reconnecting. Returns 0 when sent. */
	public int sendLoginout()
	{
		return ImLink.getInstance().sendLoginout();
	}

	/**
	 * Connects and sends a login in the background, then calls fireAfterSendLogin(code) on the
	 * main thread (0 = login sent). The server's answer comes as ChatBaseEvent.onLoginResponse.
	 */
	public static class SendLoginDataAsync
	{
		private final PLoginInfo loginInfo;

		public SendLoginDataAsync(PLoginInfo loginInfo)
		{
			this.loginInfo = loginInfo;
		}

		public void execute()
		{
			MBThreadPoolExecutor.runInBackground(() -> ImLink.getInstance().sendLogin(loginInfo, this));
		}

		/** Called on the main thread once the login was sent (0) or could not be (non-0). */
		protected void fireAfterSendLogin(int code)
		{
		}
	}
}
