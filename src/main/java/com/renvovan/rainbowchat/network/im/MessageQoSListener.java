/*
 * Receives the IM SDK's QoS callbacks and routes them to the message providers. For lost packets
 * it prompts the user, then passes the same list through the one-to-one handler and then the group
 * handler, each of which removes what it matches. For a receipt fingerprint it tries one-to-one,
 * group and revoke-command matching in that order, stopping at the first hit.
 */
package com.renvovan.rainbowchat.network.im;

import android.content.Context;
import android.util.Log;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.cache.MessagesProvider;
import com.renvovan.rainbowchat.utils.PromtHelper;

import java.util.ArrayList;

import net.x52im.mobileimsdk.android.event.MessageQoSEvent;
import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * MobileIMSDK的QoS事件监听器：处理“消息未送达”的丢包通知和应答包通知.
 */
public class MessageQoSListener implements MessageQoSEvent
{
	/**
	 * Kept from construction and passed to the prompt and to every helper call.
	 */
	private Context context = null;
	private final static String TAG = MessageQoSListener.class.getSimpleName();

	public MessageQoSListener(Context context)
	{
		this.context = context;
	}

	@Override
	public void messagesLost(ArrayList<Protocal> lostMessages)
	{
		Log.d(TAG, "【QoS丢包通知】收到系统的未实时送达消息通知，当前共有" + (lostMessages != null ? lostMessages.size() : 0)
				+ "个包QoS保证机制结束，判定为【无法实时送达】！");
		// 提示一下用户，他/她的消息没能发送出去哦
		PromtHelper.tixintPromt(context);
		
		// Each pass runs only while packets remain: with two lost packets both matched by the
		// one-to-one pass, the group pass is skipped.
		if(lostMessages != null)
		{
			// 先处理普通聊天消息
			if(lostMessages.size()>0)
				MessageQoSHelper.processMessagesLost_forLoverChat(context, lostMessages);
			
			// 再处理群聊消息和BBS消息
			if(lostMessages.size()>0)
				MessageQoSHelper.processMessagesLost_forGroupChat(context, lostMessages);
		}
	}

	@Override
	public void messagesBeReceived(String theFingerPrint)
	{
		if (theFingerPrint != null)
		{
    		// 先处理正式聊天消息
			boolean beRecievedDone = MessageQoSHelper.processMessagesBeReceived_forLoverChat(context, theFingerPrint);
			
    		// 再处理群聊、BBS消息
			if(!beRecievedDone)
				beRecievedDone = MessageQoSHelper.processMessagesBeReceived_forGroupChat(context, theFingerPrint);

			// 最后处理消息撤回应答
			if(!beRecievedDone)
				beRecievedDone = MyApplication.getInstance2().getIMClientManager().getMessageRevokingManager().revokeCmdBeRecieved(theFingerPrint);
			
			// Reached only when none of the three matchers claimed the fingerprint.
			if(!beRecievedDone)
			{
				Log.d(TAG, "【QoS】指纹是"+theFingerPrint+"的应答包没有找到匹配目标，意味着目前应用层不用理会此类应答包，忽略之...");
				// The reply may have come before its message was put in the chat: that message takes it then
				MessagesProvider.receivedBeforePut(theFingerPrint);
			}
		}
	}
}
