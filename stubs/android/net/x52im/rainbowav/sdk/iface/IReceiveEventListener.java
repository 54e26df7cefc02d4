/* Plain stand-in for the audio/video engine's event listener: written from the app's calls. */
package net.x52im.rainbowav.sdk.iface;

/**
 * Receives audio/video engine events. Codes the app handles: 1 video call accepted, 2 voice call
 * accepted, -2 P2P link failed, 20 P2P link up.
 */
public interface IReceiveEventListener
{
	void onReceiveEvent(int event, long fromAccount, byte[] detail);
}
