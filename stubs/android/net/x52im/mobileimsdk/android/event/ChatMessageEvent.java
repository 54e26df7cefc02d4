/* Stand-in for the IM client SDK's ChatMessageEvent: written from the app's calls. */
package net.x52im.mobileimsdk.android.event;

/** Incoming data and server errors; every call arrives on the main thread. */
public interface ChatMessageEvent
{
	/** A data packet: its fingerprint, sender uid ("0" = server), content and app type. */
	void onRecieveMessage(String fingerPrintOfProtocal, String userid, String dataContent, int typeu);

	/** An error response from the server. */
	void onErrorResponse(int errorCode, String errorMsg);
}
