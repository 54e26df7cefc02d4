/* Stand-in for the IM client SDK's MessageQoSEvent: written from the app's calls. */
package net.x52im.mobileimsdk.android.event;

import java.util.ArrayList;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/** Outcome of QoS sends; every call arrives on the main thread. */
public interface MessageQoSEvent
{
	/** Packets given up after their resends; the list belongs to the listener. */
	void messagesLost(ArrayList<Protocal> lostMessages);

	/** The server acknowledged the packet with this fingerprint. */
	void messagesBeReceived(String theFingerPrint);
}
