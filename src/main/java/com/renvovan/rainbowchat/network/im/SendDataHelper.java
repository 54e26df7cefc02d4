package com.renvovan.rainbowchat.network.im;

import android.content.Context;
import android.util.Log;

import net.x52im.mobileimsdk.android.core.LocalDataSender;
import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 封装了数据发送的业务逻辑，包括支持QoS的可靠消息传输、及聊天消息的发送.
 */
public class SendDataHelper
{
	private static final String TAG = SendDataHelper.class.getSimpleName();
	
	public static int sendMessageImpl(Context context
			, String user_id, String message, boolean QoS
			, int typeu)
	{
		// A fingerprint is generated only for QoS sends. Without QoS it is passed as null.
		return sendMessageImpl(context
				, user_id, message, QoS
				, QoS?Protocal.genFingerPrint():null , typeu);
	}
	
	public static int sendMessageImpl(Context context
			, String user_id, String message, boolean QoS, String fingerPrint
			, int typeu)
	{
		// Stays -1 (not sent) when the message is null or empty or there is no sender instance.
		// Otherwise it holds whatever sendCommonData returns.
		int code = -1;
		
		if (message != null && message.length() > 0)
		{
			LocalDataSender ls = LocalDataSender.getInstance();
			if(ls != null)
			{
				code = ls.sendCommonData(message, user_id
						, QoS, fingerPrint, typeu);
			}
		}
		else
			Log.w(TAG, "message为null或length<=0，请检查参数.");

		return code;
	}
}
