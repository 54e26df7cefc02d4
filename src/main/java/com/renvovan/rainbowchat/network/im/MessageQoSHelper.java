/*
 * Applies QoS outcomes reported by the IM SDK to outgoing messages held in memory, looking each
 * one up by fingerprint in a provider's pending (ghost) set. There are two parallel paths: one for
 * the one-to-one messages provider and one for the group/BBS provider. The lost-packet handlers
 * flag each match as not delivered, record it as failed, and remove it from the lost list they
 * were given. The receipt handlers flag a match as delivered and drop it from the pending set.
 * Because the lost list is changed in place, the one-to-one pass can run first and hand only the
 * leftovers to the group pass.
 */
package com.renvovan.rainbowchat.network.im;

import android.content.Context;
import android.util.Log;

import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.cache.MessagesProvider;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;

import java.util.ArrayList;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * Holds no state: every method is static and fetches its provider through the application
 * singleton on each call.
 */
public class MessageQoSHelper
{
	private static final String TAG = MessageQoSHelper.class.getSimpleName();
	
	/**
	 * 处理正式聊天消息的QoS丢包：在待决消息ghost列表里匹配到的丢包会被标记为未送达，
	 * 并从丢包列表中移除。
	 *  
	 * @param context  activity上下文
	 * @param lostMessages 当前回调过来的未实时送达的丢包列表
	 */
	public static void processMessagesLost_forLoverChat(Context context, ArrayList<Protocal> lostMessages)
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();

		// Records whether any packet matched, so observers are notified once after the loop
		// instead of once per packet.
		boolean needUpdateUI = false;
		
		// Walks backwards so that remove(i) only shifts elements already visited: with three
		// packets, removing index 2 leaves indices 0 and 1 pointing at the same packets as before.
		for(int i = lostMessages.size()-1; i >=0; i--)
		{
			Protocal lostP = lostMessages.get(i);
			// Null entries are skipped and stay in the list.
			if(lostP != null)
			{
				boolean beMatched = false;
				
				// 如果是正常聊天消息
				if(lostP.getType() == 2)
				{
					Log.d(TAG, "【QoS】[正式聊天]====当前待决消息ghost列表中共有"+imc.getMessagesProvider().getAllFriendsMessagesGhostForNoReceived().size()+"条未决的消息=====");
					// The fingerprint is the lookup key into the pending set; on a miss the packet
					// stays in the list for the group pass.
					Message cme = imc.getMessagesProvider().getAllFriendsMessagesGhostForNoReceived().get(lostP.getFp());
					if(cme != null)
					{	
						beMatched = true;
					
						// 这里的2为消息未被实时送达对方
						cme.setSendStatus(2);
						needUpdateUI = true;

						Log.d(TAG, "【QoS】[正式聊天]指纹是"+lostP.getFp()+"的丢包在待决消息ghost列表里，本次成功匹配到丢包目标哦.");
					}
					else
					{
						Log.w(TAG, "【QoS】[正式聊天][正式聊天]指纹是"+lostP.getFp()+"的丢包不在AllFriendsMessagesGhostForNoReceived的消息记录里.");
					}
				}
				else
				{
					// Packets of any type other than 2 are never matched here, so they also stay
					// in the list.
					Log.w(TAG, "【QoS】[正式聊天]目前不能支持协议类型="+lostP.getType()+"的丢包处理哦~！！");
				}
				
				// 匹配成功则从丢包列表中删除它
				if(beMatched)
				{
					// Only matched packets are removed; everything else is left for whichever
					// handler runs next.
					lostMessages.remove(i); 
					
					// 一并放入发送失败的消息列表中
					imc.getMessagesProvider().sendToFriendFaild(lostP.getFp());
				}
			}
		}
		
		// 通知观察者刷新UI
		if(needUpdateUI)
			imc.getMessagesProvider().notifyAllObserver();
	}
	
	/**
	 * 处理群聊和BBS消息的QoS丢包：在待决消息ghost列表里匹配到的丢包会被标记为未送达，
	 * 并从丢包列表中移除。
	 *  
	 * @param context  activity上下文
	 * @param lostMessages 当前回调过来的未实时送达的丢包列表
	 */
	public static void processMessagesLost_forGroupChat(Context context, ArrayList<Protocal> lostMessages)
	{
		boolean needUpdateUI = false;
		
		MessagesProvider mp =  MyApplication.getInstance2().getIMClientManager().getGroupsMessagesProvider();
		// Without a group provider the method returns before the loop, so the list is left exactly
		// as it came in.
		if(mp == null)
			return;
		
		for(int i = lostMessages.size()-1; i >=0; i--)
		{
			Protocal lostP = lostMessages.get(i);
			if(lostP != null)
			{
				boolean beMatched = false;
				
				if(lostP.getType() == 2)
				{
					Log.d(TAG, "【QoS】[BBS/群聊]====当前待决消息ghost列表中共有"+mp.getAllFriendsMessagesGhostForNoReceived().size()+"条未决的消息=====");
					Message cme = mp.getAllFriendsMessagesGhostForNoReceived().get(lostP.getFp());
					if(cme != null)
					{	
						beMatched = true;
					
						// 这里的2为消息未被实时送达对方
						cme.setSendStatus(2);
						needUpdateUI = true;

						Log.d(TAG, "【QoS】[BBS/群聊]指纹是"+lostP.getFp()+"的丢包在待决消息ghost列表里，本次成功匹配到丢包目标哦.");
					}
					else
					{
						Log.w(TAG, "【QoS】[BBS/群聊]指纹是"+lostP.getFp()+"的丢包不在AllFriendsMessagesGhostForNoReceived的消息记录里.");
					}
				}
				else
				{
					Log.w(TAG, "【QoS】[BBS/群聊]目前不能支持协议类型="+lostP.getType()+"的丢包处理哦~！！");
				}
				
				// 匹配成功则从丢包列表中删除它
				if(beMatched)
				{
					lostMessages.remove(i);
					// 一并放入发送失败的消息列表中
					mp.sendToFriendFaild(lostP.getFp());
				}
			}
		}
		
		if(needUpdateUI)
			mp.notifyAllObserver();
	}
	
	/**
	 * 处理正式聊天消息的应答包，匹配成功时将消息标记为已送达.
	 * 
	 * @param context 当前activity上下文
	 * @param theFingerPrint 应答包对应的消息指纹
	 * @return true表示本应答包是目标应答包哟，否则表示非目标
	 */
	public static boolean processMessagesBeReceived_forLoverChat(Context context, String theFingerPrint)
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
    	
		boolean beMatched = false;
		
		// The result is returned to the listener, and a match there makes it skip the group and
		// revoke checks.
		Message cme = imc.getMessagesProvider().getAllFriendsMessagesGhostForNoReceived()
				.get(theFingerPrint);
    	if(cme != null)
    	{
    		beMatched = true;
        	
        	// 1 为已送达对方
        	cme.setSendStatus(1);
        	imc.getMessagesProvider().notifyAllObserver();
        	
    		Log.d(TAG, "【QoS】[正式聊天]指纹是"+theFingerPrint+"的应答包在待决聊天消息ghost列表里，本次成功匹配到应答包目标哦.");
    	}
		else
		{
			Log.w(TAG, "【QoS】[正式聊天]指纹是"+theFingerPrint+"的应答包不在待决聊天消息ghost列表里.");
		}
		
		// 从待确认消息中删除之
		if(beMatched)
			imc.getMessagesProvider().friendReceivedMessage(theFingerPrint);	
		
		return beMatched;
	}
	
	/**
	 * 处理群聊和BBS消息的应答包，匹配成功时将消息标记为已送达.
	 * 
	 * @param context 当前activity上下文
	 * @param theFingerPrint 应答包对应的消息指纹
	 * @return true表示本应答包是目标应答包哟，否则表示非目标
	 */
	public static boolean processMessagesBeReceived_forGroupChat(Context context, String theFingerPrint)
	{
		boolean beMatched = false;
		
		// 进行群聊/BBS应答包指纹匹配
		MessagesProvider mp = MyApplication.getInstance2().getIMClientManager().getGroupsMessagesProvider();
		// If the group provider is null, beMatched stays false and the caller moves on to the
		// revoke check.
		if(mp != null)
		{  
			Message cme = mp.getAllFriendsMessagesGhostForNoReceived().get(theFingerPrint);
	    	if(cme != null)
	    	{
	    		beMatched = true;
	        	
	        	// 1 为已送达对方
	    		cme.setSendStatus(1);
	    		mp.notifyAllObserver();
	    		
	    		Log.d(TAG, "【QoS】[BBS/群聊]指纹是"+theFingerPrint+"的应答包在待决聊天消息ghost列表里，本次成功匹配到应答包目标哦.");
	    	}
			else
			{
				Log.w(TAG, "【QoS】[BBS/群聊]指纹是"+theFingerPrint+"的应答包不在待决聊天消息ghost列表里.");
			}
			
			// 从待确认消息中删除之
			if(beMatched)
				mp.friendReceivedMessage(theFingerPrint);
		}
	
		return beMatched;
	}
}
