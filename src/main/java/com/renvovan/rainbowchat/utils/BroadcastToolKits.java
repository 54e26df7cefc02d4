/*
 * Keeps one process-wide map from action string to registered receivers. REGISTER and UNREGISTER
 * edit that map under a lock on it. Each SEND method builds an intent with its extras and hands it
 * to send, which posts delivery to the main looper, so the sender returns before any receiver
 * runs, whatever thread it is on. Receivers are called directly by this class and not through the
 * system broadcast mechanism.
 */
package com.renvovan.rainbowchat.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * In-app notifications between screens, delivered only inside this process (like a local
 * broadcast): receivers register per action and get the intent on the main thread.
 */
public class BroadcastToolKits
{
	/** 好友备注修改了（extras: friend_uid, friend_nickname_with_remark） */
	public final static String BROADCAST_FRIEND_REMARK_CHANGED = "com.renvovan.rainbowchat.friend_remark_changed";
	/** 位置消息的地图预览图已保存（extra: fname） */
	public final static String BROADCAST_LOCATION_MSG_PREVIEW_IMG_UPLOADED = "com.renvovan.rainbowchat.location_msg_preview_img_uploaded";
	/** 撤回指令已送达并处理（extras: fp_for_revoke_cmd, fp_for_message） */
	public final static String BROADCAST_REVOKE_CMD_RECIEVED = "com.renvovan.rainbowchat.revoke_cmd_recieved";

	/** action -> registered receivers */
	private final static HashMap<String, List<BroadcastReceiver>> receivers = new HashMap<>();

	//-------------------------------------------------------------------- 好友备注修改
	public static void friendRemarkChanged_REGISTER(Context context, BroadcastReceiver br)
	{
		// The context is not kept; the registration lives only in the static map, so the receiver
		// stays registered until the matching UNREGISTER call.
		register(BROADCAST_FRIEND_REMARK_CHANGED, br);
	}

	public static void friendRemarkChanged_UNREGISTER(Context context, BroadcastReceiver br)
	{
		unregister(BROADCAST_FRIEND_REMARK_CHANGED, br);
	}

	public static void friendRemarkChanged_SEND(Context context, String friendUid, String friendNicknameWithRemark)
	{
		// Both extras are put as given, null included; a receiver reads them back under these same
		// two keys.
		Intent intent = new Intent(BROADCAST_FRIEND_REMARK_CHANGED);
		intent.putExtra("friend_uid", friendUid);
		intent.putExtra("friend_nickname_with_remark", friendNicknameWithRemark);
		send(context, intent);
	}

	//-------------------------------------------------------------------- 位置消息预览图已保存
	public static void locationMsgPreviewImgUploaded_REGISTER(Context context, BroadcastReceiver br)
	{
		register(BROADCAST_LOCATION_MSG_PREVIEW_IMG_UPLOADED, br);
	}

	public static void locationMsgPreviewImgUploaded_UNREGISTER(Context context, BroadcastReceiver br)
	{
		unregister(BROADCAST_LOCATION_MSG_PREVIEW_IMG_UPLOADED, br);
	}

	//-------------------------------------------------------------------- 撤回指令已送达
	public static void revokeCMDRecieved_REGISTER(Context context, BroadcastReceiver br)
	{
		register(BROADCAST_REVOKE_CMD_RECIEVED, br);
	}

	public static void revokeCMDRecieved_UNREGISTER(Context context, BroadcastReceiver br)
	{
		unregister(BROADCAST_REVOKE_CMD_RECIEVED, br);
	}

	public static void revokeCMDRecieved_SEND(Context context, String fpForRevokeCMD, String fpForMessage)
	{
		// The two values travel as separate extras, so a receiver can tell which fingerprint
		// belongs to the revoke command and which to the revoked message.
		Intent intent = new Intent(BROADCAST_REVOKE_CMD_RECIEVED);
		intent.putExtra("fp_for_revoke_cmd", fpForRevokeCMD);
		intent.putExtra("fp_for_message", fpForMessage);
		send(context, intent);
	}

	//-------------------------------------------------------------------- 实现
	private static void register(String action, BroadcastReceiver br)
	{
		// A null receiver returns before the lock is taken, so no list ever holds null.
		if(br == null)
			return;
		synchronized (receivers)
		{
			List<BroadcastReceiver> list = receivers.get(action);
			// The list for an action is created on first registration and is never removed from
			// the map afterwards, even when emptied; the lookup inside send's loop relies on this.
			if(list == null)
				receivers.put(action, list = new ArrayList<>());
			// Registering one receiver twice for the same action keeps one entry, so it gets each
			// intent once and a single UNREGISTER removes it.
			if(!list.contains(br))
				list.add(br);
		}
	}

	/** A null or unknown receiver is ignored. */
	private static void unregister(String action, BroadcastReceiver br)
	{
		if(br == null)
			return;
		synchronized (receivers)
		{
			// With no list for the action yet, nothing happens; remove on a list without the
			// receiver is a no-op as well.
			List<BroadcastReceiver> list = receivers.get(action);
			if(list != null)
				list.remove(br);
		}
	}

	/**
	 * Delivers the intent to the receivers registered for its action, later on the main thread
	 * (a receiver unregistered meanwhile gets nothing).
	 */
	private static void send(final Context context, final Intent intent)
	{
		// Receivers are handed the application context when there is one, so the delivered context
		// is not the sender's screen.
		final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		new Handler(Looper.getMainLooper()).post(() -> {
			List<BroadcastReceiver> targets;
			synchronized (receivers)
			{
				List<BroadcastReceiver> list = receivers.get(intent.getAction());
				if(list == null)
					return;
				// Copying under the lock lets a receiver register or unregister while delivery is
				// running without changing the list being iterated.
				targets = new ArrayList<>(list);
			}
			for(BroadcastReceiver br : targets)
			{
				boolean stillRegistered;
				synchronized (receivers)
				{
					// Checked again for each receiver, so one unregistered by an earlier receiver
					// of this same delivery is skipped; get cannot return null here because lists,
					// once created, stay in the map.
					stillRegistered = receivers.get(intent.getAction()).contains(br);
				}
				// onReceive runs on the main thread outside the lock, so a receiver may itself
				// register or unregister without blocking.
				if(stillRegistered)
					br.onReceive(appContext, intent);
			}
		});
	}
}
