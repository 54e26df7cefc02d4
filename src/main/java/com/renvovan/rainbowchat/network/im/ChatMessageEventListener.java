/*
 * Receives incoming data from the chat connection and the audio/video SDK and routes it to
 * handlers. onRecieveMessage picks a handler by the integer message type and mostly delegates to
 * static ChatMessageEventProcessor methods, passing along whichever call or gift observers the UI
 * has registered through the setters. onReceiveEvent instead packs each audio/video event into a
 * Message for vvEventHandler, which turns "accepted" events into observer notifications on the
 * handler's looper thread. Every observer field stays null until its setter is called, so each
 * notification path first checks for null or hands the possibly-null value to the processor.
 */
package com.renvovan.rainbowchat.network.im;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.utils.NotificationPromptHelper;

import java.util.Observer;

import net.x52im.mobileimsdk.android.event.ChatMessageEvent;
import net.x52im.rainbowav.sdk.iface.IReceiveEventListener;

/**
 * 收到来自聊天服务器的消息及相关通知的回调监听（调用前提是myself已登录成功）.
 *
 */
public class ChatMessageEventListener implements ChatMessageEvent, IReceiveEventListener {
	private final static String TAG = ChatMessageEventListener.class.getSimpleName(); 

	/**
	 * 视频聊天请求（双方无论谁动谁受）观察者（用于判断当前是否已经打开已界面或者各种窗口/dialog的显示）.
	 */
	private Observer viodeoChatRequestObserver = null;
	/**
	 * 实时语音聊天请求（双方无论谁动谁受）观察者（用于判断当前是否已经打开已界面或者各种窗口/dialog的显示）.
	 */
	private Observer realTimeVoiceChatRequestObserver = null;
	/**
	 * 实时语音聊天请求（双方无论谁动谁受）观察者（用于判断当前是否已经打开ChatingActivity界面）.
	 */
	private Observer realTimeVoiceChatRequestForNotIntChatUIObserver = null;
	/**
	 * 主动发起实时视频对象用到的视频通话刚刚打开的通知观察者（即本方已请你对方）.
	 */
	private Observer videoCallOutObserver = null;

	
	/**
	 * 用于实时视频通话UI的：本方收到对方的视频通话请求的通知观察者（即对方已请求你本方）.
	 */
	private Observer videoCallComeObserver = null;
	/**
	 * 用于实时语音通话UI的：本方发起实时语音邀请的通知观察者.
	 */
	private Observer realTimeVoiceCallOutObserver = null;
	/**
	 * 用于实时语音通话UI的：本方收到对方的实时语音请求的通知观察者（即对方已请求你本方）.
	 */
	private Observer realTimeVoiceCallComeObserver = null;

	/**
	 * 礼物图片飞的动画及UI效果展示观察者.
	 */
	private Observer receivedGiftObserverForGiftToolsUI = null;

	/**
	 * 收到礼物时的共用全局常规UI元素处理者.
	 */
	private Observer receivedGiftObserverForCommonUI = null;

	/**
	 * Passed to nearly every processor call and used for notifications; it is the constructor
	 * argument.
	 */
	private Context context;
	
	/**
	 * 音视频服务器回调事件处理Handler.
	 */
	private Handler vvEventHandler = new Handler(Looper.myLooper()) {
		// Bound to the looper of the thread that constructs this listener, so handleMessage runs
		// on that thread rather than on the thread that calls onReceiveEvent.
		@Override
		public void handleMessage(Message msg) {
			// msg.what carries the raw event code from onReceiveEvent; only 1 (video accepted) and
			// 2 (voice accepted) do anything, and any other code is dropped silently.
			switch (msg.what) {
				// 对方同意了实时视频聊天
				case 1: {
					// A missing "fromAccount" key reads as 0, which the check below treats as
					// invalid, the same as a real sender id of 0.
					long fromAccount = msg.getData().getLong("fromAccount", 0);
					System.out.println("NTMD:2同意了！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！");
					Log.d(TAG, "《VV》《VEDEO》收到来自" + fromAccount + "的实时视频聊天\"同意\"指令。。。");
					if (fromAccount != 0) {
						String from = String.valueOf(fromAccount);
						processVideoChatRequest_forAccept(from);
					} else {
						Log.e(TAG, "《VV》《VEDEO》收到来自" + fromAccount + "的实时视频聊天\"同意\"指令，可是fromAccount=0！");
					}
					break;
				}
				// 对方同意了实时语音聊天
				case 2: {
					long fromAccount = msg.getData().getLong("fromAccount", 0);
					Log.d(TAG, "《VV》《VOICE》收到来自" + fromAccount + "的实时语音聊天\"同意\"指令。。。");
					if (fromAccount != 0) {
						String from = String.valueOf(fromAccount);
						processRealTimeVoiceInteractProtocal_forAccept(from);
					} else {
						Log.e(TAG, "《VV》《VOICE》收到来自" + fromAccount + "的实时语音聊天\"同意\"指令，可是fromAccount=0！");
					}
					break;
				}
				default:
					break;
			}
		}
	};
	
	/**
	 * The observers are not passed in here; they are attached later through the setters below.
	 */
	public ChatMessageEventListener(Context context) {
		this.context = context;
	}
	
	/**
	 * fingerPrintOfProtocal is forwarded only to the type 43, 45 and 3 processors, and userid only
	 * to types 47 to 50 and 3; the other branches use just the message body.
	 */
	@Override
	public void onRecieveMessage(String fingerPrintOfProtocal, String userid, String dataContent, int typeu)
	{
		// Any exception thrown while parsing or processing is caught and logged as a warning
		// below, so it never reaches the SDK that called this method.
		try
        {
            Log.d(TAG, "[typeu="+typeu+"] IM通道收到来自对象"+userid+"的数据dataContent="+dataContent+"，fingerPrintOfProtocal="+fingerPrintOfProtocal);

			String msg = dataContent;
            if (typeu == 1)
            {
				ChatMessageEventProcessor.processMT01(context, msg);
            }
			else if (typeu == 2)
			{
				ChatMessageEventProcessor.processMT02(msg);
			}
            else if (typeu == 43)
			{
				ChatMessageEventProcessor.processMT43(context, fingerPrintOfProtocal, msg);
			}
			else if (typeu == 45)
			{
				ChatMessageEventProcessor.processMT45(context, fingerPrintOfProtocal, msg);
			}
			else if (typeu == 46)
			{
				ChatMessageEventProcessor.processMT46(context, msg);
			}
			else if (typeu == 47)
			{
				ChatMessageEventProcessor.processMT47(context, userid, msg);
			}
			else if (typeu == 48)
			{
				ChatMessageEventProcessor.processMT48_OF_GROUP$SYSCMD_DISMISSED_FROM$SERVER(context, userid, msg);
			}
			else if (typeu == 49)
			{
				ChatMessageEventProcessor.processMT49(context, userid, msg);
			}
			else if (typeu == 50)
			{
				ChatMessageEventProcessor.processMT50(context, userid, msg);
			}
			else if (typeu == 51)
			{
				ChatMessageEventProcessor.processMT51(context, msg);
			}
			else if (typeu == 6)
			{
				// The response is parsed twice, once for the log line and once for the
				// notification text.
				Log.e(TAG, MessageHelper.parseAddFriendRequestResponse_for$error_server$to$a(msg));
				NotificationPromptHelper.showAddFriendRequest_RESPONSE$FOR$ERROR_SERVER$TO$ANotivication(context, MessageHelper.parseAddFriendRequestResponse_for$error_server$to$a(msg));
			}
			else if (typeu == 7)
			{
				ChatMessageEventProcessor.processMT07(context, msg);
			}
			else if (typeu == 10)
			{
				ChatMessageEventProcessor.processMT10(context, msg);
			}
			else if (typeu == 12)
			{
				ChatMessageEventProcessor.processMT12(context, msg);
			}
			else if (typeu == 14)
			{
				ChatMessageEventProcessor.processMT14(context, msg);
			}
			else if (typeu == 15)
			{
				ChatMessageEventProcessor.processMT15(context, msg);
			}
			else if (typeu == 16)
			{
				ChatMessageEventProcessor.processMT16(context, msg);
			}
			else if (typeu == 19)
			{
				// Type 19 takes the same path as handler event 1 but reads the sender from the
				// message body; if parsing yields null, processVideoChatRequest_forAccept returns
				// without doing anything.
				String from = MessageHelper.pareseVideoAndVoiceRequest$Accept_to$a(msg);
				processVideoChatRequest_forAccept(from);
			}
			else if (typeu == 20)
			{
				// Observers are read at dispatch time, so one registered after a packet has
				// arrived does not see that packet; a null observer is passed on as is.
				ChatMessageEventProcessor.processMT20(context, msg, videoCallOutObserver);
			}
			else if (typeu == 17)
			{
				ChatMessageEventProcessor.processMT17(context, msg, viodeoChatRequestObserver);
			}
			else if (typeu == 18)
			{
				ChatMessageEventProcessor.processMT18(context, msg, videoCallComeObserver);
			}
			else if (typeu == 35)
			{
				ChatMessageEventProcessor.processMT35(context, msg);
			}
			else if (typeu == 34)
			{
				ChatMessageEventProcessor.processMT34(context, msg, realTimeVoiceCallOutObserver);
			}
			else if (typeu == 31)
			{
				// Type 31 is the only branch that receives two observers, both for voice chat
				// requests.
				ChatMessageEventProcessor.processMT31(context, msg, realTimeVoiceChatRequestObserver, realTimeVoiceChatRequestForNotIntChatUIObserver);
			}
			else if (typeu == 32)
			{
				ChatMessageEventProcessor.processMT32(context, msg, realTimeVoiceCallComeObserver);
			}
			else if (typeu == 3)
			{
				// Gift packets (type 3) reach both the gift-animation observer and the common UI
				// observer in a single call.
				ChatMessageEventProcessor.processMT03(context, userid, fingerPrintOfProtocal, msg, receivedGiftObserverForGiftToolsUI, receivedGiftObserverForCommonUI);
			}
            else
            {
                // Unknown types are only logged; nothing is thrown and no reply is sent.
                Log.e(TAG, "【非法】来自"+userid+"的未定义typeu="+typeu+"数据包，无法继续处理，请核实协议定义！！！");
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, e);
        }
	}

	/**
	 * Server error responses are only logged; they are not forwarded to any observer.
	 */
	@Override
	public void onErrorResponse(int errorCode, String errorMsg) {
		Log.e(TAG, "收到了服务端返回的错误信息：errorCode="+errorCode+", errorMsg="+errorMsg);
	}
	
	/**
	 * Each setter replaces the previous observer outright, and passing null switches that
	 * notification off.
	 */
	public void setViodeoChatRequestObserver(Observer viodeoChatRequestObserver) {
		this.viodeoChatRequestObserver = viodeoChatRequestObserver;
	}
	public void setRealTimeVoiceChatRequestForNotIntChatUIObserver(Observer realTimeVoiceChatRequestForNotIntChatUIObserver) {
		this.realTimeVoiceChatRequestForNotIntChatUIObserver = realTimeVoiceChatRequestForNotIntChatUIObserver;
	}
	public void setRealTimeVoiceChatRequestObserver(Observer realTimeVoiceChatRequestObserver) {
		this.realTimeVoiceChatRequestObserver = realTimeVoiceChatRequestObserver;
	}
	public void setVideoCallOutObserver(Observer videoCallOutObserver) {
		this.videoCallOutObserver = videoCallOutObserver;
	}
	public void setVideoCallComeObserver(Observer videoCallComeObserver) {
		this.videoCallComeObserver = videoCallComeObserver;
	}
	public void setRealTimeVoiceCallOutObserver(Observer realTimeVoiceCallOutObserver) {
		this.realTimeVoiceCallOutObserver = realTimeVoiceCallOutObserver;
	}
	public void setRealTimeVoiceCallComeObserver(Observer realTimeVoiceCallComeObserver) {
		this.realTimeVoiceCallComeObserver = realTimeVoiceCallComeObserver;
	}

	public void setReceivedGiftObserverForGiftToolsUI(Observer receivedGiftObserver) {
		this.receivedGiftObserverForGiftToolsUI = receivedGiftObserver;
	}

	public void setReceivedGiftObserverForCommonUI(Observer receivedGiftObserverForCommonUI) {
		this.receivedGiftObserverForCommonUI = receivedGiftObserverForCommonUI;
	}

	/**
	 * 收到对方接受实时语音聊天请求的UI提醒方法.
	 *  
	 * @param from 对方的id
	 */
	private void processRealTimeVoiceInteractProtocal_forAccept(String from)
	{
		// A null sender, such as from a failed parse, ends processing silently without logging.
		if (from == null) {
			return;
		}
		
		// The observable argument is null and the payload is the constant 1, so the observer can
		// tell it was notified but not who accepted.
		if(this.realTimeVoiceCallOutObserver != null){
			this.realTimeVoiceCallOutObserver.update(null, 1);
		}
		else
		{
			Log.d(TAG, "收到了来自"+from+"的同意实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!");
		}
	}

	/**
	 * 视频请求同意（来自对方的同意）的UI提醒方法.
	 *  
	 * @param from 对方的id
	 */
	private void processVideoChatRequest_forAccept(String from)
	{
		if (from == null) {
			return;
		}
		
		// With no outgoing-video observer registered, the acceptance is only logged and no video
		// UI opens.
		if(this.videoCallOutObserver != null){
			this.videoCallOutObserver.update(null, 1);
		}else {
			Log.d(TAG, "收到了来自"+from+"的同意视频聊天请求，但videoCallOutObserver==null，无法进入视频聊天!");
		}
	}

	/**
	 * Can be called from the SDK's own thread; posting through vvEventHandler moves the work onto
	 * the looper thread.
	 */
	@Override
	public void onReceiveEvent(int event, long fromAccount, byte[] detail) {
		// Example: event 1 from account 10086 becomes what=1 with fromAccount=10086, which handler
		// case 1 sends to processVideoChatRequest_forAccept("10086").
		Message msg = new Message();
		msg.what = event;
		Bundle bundle = new Bundle();
		bundle.putLong("fromAccount", fromAccount);
		bundle.putByteArray("detail", detail);
		msg.setData(bundle);
		// Messages are handled one at a time in the order they were posted.
		vvEventHandler.sendMessage(msg);
	}
}
