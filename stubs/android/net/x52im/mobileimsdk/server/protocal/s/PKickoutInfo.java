/* Stand-in for the IM client SDK's PKickoutInfo: written from the app's calls. */
package net.x52im.mobileimsdk.server.protocal.s;

/** Why the server kicked a session out: code 1 = same account logged in again, 2 = by admin. */
public class PKickoutInfo
{
	private final int code;
	private final String reason;

	public PKickoutInfo(int code, String reason)
	{
		this.code = code;
		this.reason = reason;
	}

	public int getCode()
	{
		return code;
	}

	public String getReason()
	{
		return reason;
	}
}
