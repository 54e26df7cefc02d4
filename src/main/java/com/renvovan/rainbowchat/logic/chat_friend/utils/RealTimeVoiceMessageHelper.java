package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.content.Context;

import com.renvovan.rainbowchat.network.im.SendDataHelper;

/**
 * 实时语音聊天的IM信令收发帮助类。
 * <p>
 * Each signal goes to the peer with the sender's own uid as the raw payload: 31 request, 32 the
 * caller aborts, 33 the callee accepts, 34 the callee rejects, 35 either side ends the call. The
 * accept reaches the caller as the audio/video engine's event 2 (see VVP2PProvider).
 */
public class RealTimeVoiceMessageHelper
{
	/** typeu of the callee's accept */
	public final static int TYPEU_ACCEPT = 33;

	/**
	 * 实时语音请求（发起邀请，typeu 31）。
	 *
	 * @param to_user_id 被邀请者的用户ID
	 * @param localUserUid 当前邀请人的用户ID
	 * @param reserved1 not used (callers pass false)
	 * @param reserved2 not used (callers pass -1)
	 * @return 0 表示已发出
	 */
	public static int sendRealTimeVoiceRequest$Requestting_from$a(Context context, String to_user_id, String localUserUid, boolean reserved1, int reserved2)
	{
		return SendDataHelper.sendMessageImpl(context, to_user_id, localUserUid, true, 31);
	}

	public static String pareseRealTimeVoiceRequest$Requestting_from$a(String originalMsg)
	{
		return originalMsg;
	}

	/**
	 * 实时语音请求（邀请人取消邀请，typeu 32）。
	 */
	public static int sendVideoAndVoiceRequest$Abort_from$a(Context context, String to_user_id, String localUserUid)
	{
		return SendDataHelper.sendMessageImpl(context, to_user_id, localUserUid, true, 32);
	}

	public static String pareseRealTimeVoiceRequest$Abort_from$a(String originalMsg)
	{
		return originalMsg;
	}

	/**
	 * 实时语音请求（被邀请人同意邀请，typeu 33）. The caller's VVP2PProvider turns it into the
	 * engine's event 2 (voice call accepted).
	 */
	public static int sendRealTimeVoiceRequest$Accept_to$a(Context context, String to_user_id, String localUserUid)
	{
		return SendDataHelper.sendMessageImpl(context, to_user_id, localUserUid, true, TYPEU_ACCEPT);
	}

	public static String pareseRealTimeVoiceRequest$Accept_to$a(String originalMsg)
	{
		return originalMsg;
	}

	/**
	 * 实时语音请求（被邀请人拒绝邀请，typeu 34）。
	 *
	 * @param reserved1 not used (callers pass false)
	 * @param reserved2 not used (callers pass -1)
	 */
	public static int sendVideoAndVoiceRequest$Reject_to$a(Context context, String to_user_id, String localUserUid, boolean reserved1, int reserved2)
	{
		return SendDataHelper.sendMessageImpl(context, to_user_id, localUserUid, true, 34);
	}

	public static String pareseRealTimeVoiceRequest$Reject_to$a(String originalMsg)
	{
		return originalMsg;
	}

	/**
	 * 实时语音通话结束（typeu 35）。
	 */
	public static int sendRealTimeVoice$EndChatting_from$a(Context context, String to_user_id, String localUserUid)
	{
		return SendDataHelper.sendMessageImpl(context, to_user_id, localUserUid, true, 35);
	}

	public static String pareseRealTimeVoice$EndChatting_from$a(String originalMsg)
	{
		return originalMsg;
	}
}
