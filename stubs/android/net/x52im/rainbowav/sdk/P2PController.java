/* Plain stand-in for the audio/video engine's P2P controller: written from the app's calls. */
package net.x52im.rainbowav.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

import net.x52im.rainbowav.sdk.iface.IReceiveEventListener;

/**
 * Holds the registered engine listeners. There is no engine behind it: whoever learns of an
 * engine event (e.g. a peer accepted a call) reports it with fireEvent(), and every registered
 * listener gets it on the main thread.
 */
public class P2PController
{
	private final CopyOnWriteArrayList<IReceiveEventListener> listeners = new CopyOnWriteArrayList<IReceiveEventListener>();

	public void registryRequestEventListener(IReceiveEventListener listener)
	{
		if(listener != null)
			listeners.addIfAbsent(listener);
	}

	public void unRegistryRequestEventListener(IReceiveEventListener listener)
	{
		listeners.remove(listener);
	}

	/** Posts the event to each listener registered now, on the main thread; callable from any thread. */
	public void fireEvent(final int event, final long fromAccount, final byte[] detail)
	{
		Handler main = new Handler(Looper.getMainLooper());
		for(final IReceiveEventListener l : listeners)
			main.post(() -> l.onReceiveEvent(event, fromAccount, detail));
	}
}
