/* Stand-in for the IM client SDK's ClientCoreSDK: written from the app's calls. */
package net.x52im.mobileimsdk.android;

import android.content.Context;

import net.x52im.mobileimsdk.android.core.ImLink;
import net.x52im.mobileimsdk.android.event.ChatBaseEvent;
import net.x52im.mobileimsdk.android.event.ChatMessageEvent;
import net.x52im.mobileimsdk.android.event.MessageQoSEvent;

/** The IM client's entry point: start/stop, listeners and link state. */
public class ClientCoreSDK
{
	/** Logs packets when true. */
	public static boolean DEBUG = false;

	private static final ClientCoreSDK INSTANCE = new ClientCoreSDK();

	public static ClientCoreSDK getInstance()
	{
		return INSTANCE;
	}

	private ClientCoreSDK()
	{
	}

	/** Starts the SDK's timers; the link opens at login. Again usable after release(). */
	public void init(Context context)
	{
		ImLink.getInstance().start();
	}

	/** Closes the link and stops all threads and timers; no listener is called afterwards. */
	public void release()
	{
		ImLink.getInstance().stop();
	}

	/** True while the link is up and logged in. */
	public boolean isConnectedToServer()
	{
		return ImLink.getInstance().isLoggedIn();
	}

	/** The uid of the last login, null before a login or after release(). */
	public String getCurrentLoginUserId()
	{
		return ImLink.getInstance().getLoginUserId();
	}

	public void setChatBaseEvent(ChatBaseEvent chatBaseEvent)
	{
		ImLink.getInstance().chatBaseEvent = chatBaseEvent;
	}

	public void setChatMessageEvent(ChatMessageEvent chatMessageEvent)
	{
		ImLink.getInstance().chatMessageEvent = chatMessageEvent;
	}

	public void setMessageQoSEvent(MessageQoSEvent messageQoSEvent)
	{
		ImLink.getInstance().messageQoSEvent = messageQoSEvent;
	}
}
