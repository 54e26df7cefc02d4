/* Stand-in for the IM client SDK's ChatBaseEvent: written from the app's calls. */
package net.x52im.mobileimsdk.android.event;

import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

/** Link events; every call arrives on the main thread. */
public interface ChatBaseEvent
{
	/** The logged-in link was lost; the SDK reconnects and logs in again by itself. */
	void onLinkClose(int errorCode);

	/** The server's answer to a login: 0 ok, else refused. */
	void onLoginResponse(int errorCode);

	/** The server kicked this session out (1 = same account logged in elsewhere). */
	void onKickout(PKickoutInfo kickoutInfo);
}
