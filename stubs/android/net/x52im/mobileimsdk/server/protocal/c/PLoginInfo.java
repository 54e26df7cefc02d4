/* Stand-in for the IM client SDK's PLoginInfo: written from the app's calls. */
package net.x52im.mobileimsdk.server.protocal.c;

/** What a login carries: the user's uid and the token from the REST login. */
public class PLoginInfo
{
	private final String loginUserId;
	private final String loginToken;

	public PLoginInfo(String loginUserId, String loginToken)
	{
		this.loginUserId = loginUserId;
		this.loginToken = loginToken;
	}

	public String getLoginUserId()
	{
		return loginUserId;
	}

	public String getLoginToken()
	{
		return loginToken;
	}
}
