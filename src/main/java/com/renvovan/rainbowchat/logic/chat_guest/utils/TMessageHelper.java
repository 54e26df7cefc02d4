/*
 * Sends temporary (non-friend) chat messages and parses incoming ones. Each typed send method
 * wraps the caller's optional observer in a success observer and calls sendMessageAsync with a
 * fixed type number. That method refuses empty content and peers already in the friend roster,
 * then runs sendChatMessage on an AsyncTask, which builds a MsgBody4Guest from the local user's
 * uid and nickname, serializes it with Gson and hands it to SendDataHelper with QoS on. On result
 * 0 the success observer runs and a message-list entry is added on the main thread. Text, contact
 * and location sends also store the outgoing message locally inside their success observer.
 */
package com.renvovan.rainbowchat.logic.chat_guest.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eva.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.AlarmsProvider;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.FileMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.network.im.SendDataHelper;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 临时聊天的消息处理辅助类。
 *
 */
public class TMessageHelper {
	private static final String TAG = TMessageHelper.class.getSimpleName();

	/**
	 * 解析服务端转发过来的临时聊天消息字符串
	 *
	 * @param SERVER$TO$B_Message 服务端转发过来的json格式消息体
	 * @return 解析后的临时聊天消息对象
	 */
	public static MsgBody4Guest parseTempChatMsg_SERVER$TO$B_Message(String SERVER$TO$B_Message) {
		System.out.println("!!!!!!收到服务端发过来的临时聊天信息：" + SERVER$TO$B_Message);

		// Malformed JSON makes Gson throw JsonSyntaxException; fields absent from the JSON are
		// left unset by Gson in the returned object.
		return new Gson().fromJson(SERVER$TO$B_Message, MsgBody4Guest.class);
	}

	/**
	 * 异步发送文本消息，发送成功后将消息存入本地并回调sucessObsExtra（可为null）。
	 *
	 * @param context
	 * @param tempChatUIDForInit
	 * @param tempChatFriendName
	 * @param message
	 * @param sucessObsExtra
	 */
	public static void sendPlainTextMessageAsync(Activity context, String tempChatUIDForInit,
												 String tempChatFriendName, String message,
												 final Observer sucessObsExtra) {
		// One fingerprint serves both the outgoing packet and the locally stored entity, so the
		// stored message can later be matched to the packet it was sent as.
		final String fingerPring = Protocal.genFingerPrint();
		// Runs only after a send result of 0, so a failed send leaves no local copy of the text
		// message.
		final Observer sendSucessObs = (o, arg) -> {
			// 将发送的聊天消息存入本地
			TChatDataHelper.addChatMessageData_outgoing(context, tempChatUIDForInit, MessageExt.createChatMsgEntity_OUTGO_TEXT(message, fingerPring));

			if (sucessObsExtra != null) {
				sucessObsExtra.update(null, null);
			}
		};

		// Type 0 is text; the raw string itself is the content sent.
		sendMessageAsync(context, 0, tempChatUIDForInit, tempChatFriendName, message, fingerPring, sendSucessObs);
	}

	/**
	 * 异步发送图片消息，发送成功后回调sucessObsExtra（可为null）。
	 *
	 * @param context
	 * @param tempChatUIDForInit
	 * @param tempChatFriendName
	 * @param imageFilePath
	 * @param fingerPring
	 * @param sucessObsExtra
	 */
	public static void sendImageMessageAsync(Activity context, String tempChatUIDForInit,
											 String tempChatFriendName, String imageFilePath,
											 String fingerPring, final Observer sucessObsExtra) {
		// Unlike the text case, image sends store nothing here; the caller supplies the
		// fingerprint, and this observer only forwards success to the caller's observer.
		final Observer sendSucessObs = new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				if (sucessObsExtra != null) {
					sucessObsExtra.update(null, null);
				}
			}
		};
		// Type 1, with the image file path as the content.
		sendMessageAsync(context, 1, tempChatUIDForInit, tempChatFriendName, imageFilePath, fingerPring, sendSucessObs);
	}

	/**
	 * 异步发送语音消息，发送成功后回调sucessObsExtra（可为null）。
	 *
	 * @param context
	 * @param tempChatUIDForInit
	 * @param tempChatFriendName
	 * @param voiceFileName
	 * @param fingerPring
	 * @param sucessObsExtra
	 */
	public static void sendVoiceMessageAsync(Activity context, String tempChatUIDForInit,
											 String tempChatFriendName, String voiceFileName,
											 String fingerPring, final Observer sucessObsExtra) {
		// Same shape as the image case: no local storage and a caller-provided fingerprint.
		final Observer sendSucessObs = new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				if (sucessObsExtra != null) {
					sucessObsExtra.update(null, null);
				}
			}
		};
		// Type 2, with the voice file name as the content.
		sendMessageAsync(context, 2, tempChatUIDForInit, tempChatFriendName, voiceFileName, fingerPring, sendSucessObs);
	}

	/**
	 * 异步发送文件消息，发送成功后回调sucessObsExtra（可为null）。
	 *
	 * @param context
	 * @param tempChatUIDForInit
	 * @param tempChatFriendName
	 * @param content
	 * @param fingerPring
	 * @param sucessObsExtra
	 */
	public static void sendFileMessageAsync(Activity context, String tempChatUIDForInit
			, String tempChatFriendName, FileMeta content, String fingerPring, Observer sucessObsExtra) {
		// Only forwards success; storing the file message is not done here.
		final Observer sendSucessObs = new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				if (sucessObsExtra != null) {
					sucessObsExtra.update(null, null);
				}
			}
		};

		// Type 5; the FileMeta is JSON-encoded with Gson, which yields a non-empty string even for
		// null fields, so the emptiness check in sendMessageAsync passes.
		sendMessageAsync(context, 5, tempChatUIDForInit, tempChatFriendName, new Gson().toJson(content), fingerPring, sendSucessObs);
	}

	/**
	 * 异步发送短视频消息，发送成功后回调sucessObsExtra（可为null）。
	 *
	 * @param context
	 * @param tempChatUIDForInit
	 * @param tempChatFriendName
	 * @param content
	 * @param fingerPring
	 * @param sucessObsExtra
	 */
	public static void sendShortVideoMessageAsync(Activity context, String tempChatUIDForInit
			, String tempChatFriendName, FileMeta content, String fingerPring, Observer sucessObsExtra) {
		// Only forwards success, like the file case.
		final Observer sendSucessObs = new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				if (sucessObsExtra != null) {
					sucessObsExtra.update(null, null);
				}
			}
		};
		// Type 6, with the short-video FileMeta JSON-encoded as the content.
		sendMessageAsync(context, 6, tempChatUIDForInit, tempChatFriendName, new Gson().toJson(content), fingerPring, sendSucessObs);
	}

	/**
	 * 异步发送名片消息，发送成功后将消息存入本地并回调sucessObsExtra（可为null）。
	 *
	 * @param context
	 * @param tempChatUIDForInit
	 * @param tempChatFriendName
	 * @param content
	 * @param sucessObsExtra
	 */
	public static void sendContactMessageAsync(Activity context, String tempChatUIDForInit
			, String tempChatFriendName, ContactMeta content, Observer sucessObsExtra) {
		// The fingerprint is generated here rather than by the caller and is reused for the stored
		// contact entity.
		String fingerPring = Protocal.genFingerPrint();
		final Observer sendSucessObs = new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				// 将发送的聊天消息存入本地
				TChatDataHelper.addChatMessageData_outgoing(context, tempChatUIDForInit, MessageExt.createChatMsgEntity_OUTGO_CONTACT(content, fingerPring));

				if (sucessObsExtra != null) {
					sucessObsExtra.update(null, null);
				}
			}
		};
		// Type 7, with the ContactMeta JSON-encoded as the content.
		sendMessageAsync(context, 7, tempChatUIDForInit, tempChatFriendName, new Gson().toJson(content), fingerPring, sendSucessObs);
	}

	/**
	 * 异步发送定位分享消息，发送成功后将消息存入本地并回调sucessObsExtra（可为null）。
	 *
	 * @param context
	 * @param tempChatUIDForInit
	 * @param tempChatFriendName
	 * @param content
	 * @param sucessObsExtra
	 */
	public static void sendLocationMessageAsync(Activity context, String tempChatUIDForInit
			, String tempChatFriendName, LocationMeta content, Observer sucessObsExtra) {
		// The fingerprint is generated here and reused for the stored location entity.
		String fingerPring = Protocal.genFingerPrint();
		final Observer sendSucessObs = new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				// 将发送的聊天消息存入本地
				TChatDataHelper.addChatMessageData_outgoing(context, tempChatUIDForInit, MessageExt.createChatMsgEntity_OUTGO_LOCATION(content, fingerPring));

				if (sucessObsExtra != null) {
					sucessObsExtra.update(null, null);
				}
			}
		};
		// Type 8, with the LocationMeta JSON-encoded as the content.
		sendMessageAsync(context, 8, tempChatUIDForInit, tempChatFriendName, new Gson().toJson(content), fingerPring, sendSucessObs);
	}

	/**
	 * 异步发送撤回消息，发送成功后回调sucessObsExtra（可为null）。
	 *
	 * @param context
	 * @param fingerPrint 要撤回的消息指纹
	 * @param tempChatUIDForInit
	 * @param tempChatFriendName
	 * @param content
	 * @param sucessObsExtra
	 */
	public static void sendRevokeMessageAsync(Activity context, String fingerPrint, String tempChatUIDForInit
			, String tempChatFriendName, RevokedMeta content, Observer sucessObsExtra) {
		// The caller's fingerprint belongs to the message being revoked and is sent as this
		// packet's own fingerprint, matching how the incoming side passes the packet fingerprint
		// to its revoke routine.
		final Observer sendSucessObs = new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				if (sucessObsExtra != null) {
					sucessObsExtra.update(null, null);
				}
			}
		};
		// Type 91 with the RevokedMeta as JSON; nothing is stored locally for a revoke.
		sendMessageAsync(context, 91, tempChatUIDForInit, tempChatFriendName, new Gson().toJson(content), fingerPrint, sendSucessObs);
	}

	/**
	 * 异步发送临时聊天消息。
	 *
	 * @param context
	 * @param messageType
	 * @param tempChatFriendUID
	 * @param tempChatFriendName
	 * @param message
	 * @param fingerPring
	 * @param sucessObs
	 */
	private static void sendMessageAsync(final Activity context, final int messageType
			, final String tempChatFriendUID, final String tempChatFriendName, final String message, String fingerPring, final Observer sucessObs) {
		// 不能发送内容为空的消息
		if (message != null && message.length() > 0) {
			// 对方已经是好友了则提示并不再发送
			if (MyApplication.getInstance(context).getIMClientManager().getFriendsListProvider().isUserInRoster(tempChatFriendUID)) {
				// "He/She" fills the placeholder when no nickname was given.
				WidgetUtils.showToastLong(context, MessageFormat.format(context.getString(R.string.temp_chat_has_already_be_friend), tempChatFriendName == null ? "He/She" : tempChatFriendName), WidgetUtils.ToastType.WARN);
				// Returns without calling any observer, so the caller gets no callback here; null
				// or empty content likewise ends silently.
				return;
			}
			// The network send runs on the AsyncTask's background thread; onPostExecute then runs
			// on the main thread, where the toasts and observer callbacks happen.
			new AsyncTask<Object, Integer, Integer>() {
				// Set from execute's argument in doInBackground and read in onPostExecute; it
				// shadows the sucessObs parameter with the same value.
				private Observer sucessObs = null;

				@Override
				protected Integer doInBackground(Object... params) {
					if (params != null) {
						// params[0] is the sucessObs passed to execute below.
						sucessObs = (Observer) params[0];
					}
					// Blocks this background thread until sendMessageImpl returns its code.
					return TMessageHelper.sendChatMessage(context, messageType,
							tempChatFriendUID, message, fingerPring);
				}

				@Override
				protected void onPostExecute(Integer code) {
					// Only code 0 counts as success; any other value is logged and shown as a
					// generic send-error toast.
					if (code == 0) {
						if (sucessObs != null) {
							// The observer runs before the message-list entry is added, so for
							// text, contact and location the local copy is stored first.
							sucessObs.update(null, null);
						}

						// 将临时聊天消息加到消息列表中
						AlarmsProvider.addATempChatMsgAlarmForLocal(context, messageType, tempChatFriendUID, tempChatFriendName, message);
					} else {
						Log.e(TAG, "网络发送数据失败，错误码：code=" + code);
						WidgetUtils.showToast(context, context.getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
					}
				}
			}.execute(sucessObs);
		}
	}

	/**
	 * 向服务器发送临时（非好友聊天）聊天消息（客户端发向服务器），采用QoS机制。
	 * <p>
	 *
	 * @param messageType      消息类型
	 * @param friendUid        对方uid
	 * @param sendMessage      要发送的聊天消息（内容）
	 * @param fingerPring      消息指纹
	 * @return 0 表示发送数据成功，否则发送失败
	 */
	public static int sendChatMessage(Context context, int messageType, String friendUid, String sendMessage, String fingerPring) {
		// QoS is always on for this public entry point; the code from SendDataHelper is returned
		// unchanged.
		return sendTempChatMsg_A$TO$SERVER_Message(context, messageType, friendUid, sendMessage, true, fingerPring);
	}

	/**
	 * 发送临时聊天消息。
	 *
	 * @param messageType 数据包消息类型
	 * @param friendUid 对方的用户ID
	 * @param msg 消息内容
	 * @param QoS 是否采用QoS机制来发送
	 */
	private static int sendTempChatMsg_A$TO$SERVER_Message(Context context, int messageType, String friendUid, String msg, boolean QoS, String fingerPrint) {
		// 构造消息DTO对象
		MsgBody4Guest tcmd = constructTempChatMsgDTOForSend(context, messageType, friendUid, msg);

		// 发送到服务端
		return sendTempChatMsg_A$TO$SERVER_Message(context, tcmd, QoS, fingerPrint);
	}

	/**
	 * 发送临时聊天消息。
	 *
	 * @param tcmd 临时聊天消息对象
	 * @param QoS 是否采用QoS机制来发送
	 * @param fingerPrint 消息指纹
	 * @return 0 表示发送数据成功，否则发送失败
	 */
	private static int sendTempChatMsg_A$TO$SERVER_Message(Context context, MsgBody4Guest tcmd, boolean QoS, String fingerPrint) {
		// 因为要发送到服务器的“消息体”是json格式的，所以先转成json
		String message = new Gson().toJson(tcmd);
		// Passes "0" as the receiver argument and 42 as the last argument; the peer uid reaches
		// this call only inside the JSON body built by constructGuestChatMsgBody.
		return SendDataHelper.sendMessageImpl(context, "0",
				message, QoS, fingerPrint, 42);
	}

	/**
	 * 构造一个用于发送的临时聊天（非好友聊天）数据对象(MsgBody4Guest)。
	 *
	 * @param context 上下文对象
	 * @param messageType 消息类型
	 * @param friendUid 对方uid
	 * @param sendMessage 聊天内容
	 * @return 构造好的临时消息对象
	 */
	private static MsgBody4Guest constructTempChatMsgDTOForSend(Context context, int messageType,
																String friendUid, String sendMessage) {
		// Reads the local user's uid and nickname on each call; getLocalUserInfo() must be
		// non-null here, since its getters are called directly.
		return constructTempChatMsgDTO(messageType, MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid()
				, MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getNickname(), friendUid, sendMessage);
	}

	/**
	 * 构造一个临时聊天数据对象(MsgBody4Guest)。
	 *
	 * @param messageType
	 * @param srcUserUid
	 * @param srcNickName
	 * @param friendUid
	 * @param sendMessage
	 * @return
	 */
	public static MsgBody4Guest constructTempChatMsgDTO(int messageType, String srcUserUid,
														String srcNickName, String friendUid, String sendMessage) {
		// Takes the sender explicitly, unlike the private variant above, and passes all arguments
		// straight to MsgBody4Guest.constructGuestChatMsgBody.
		return MsgBody4Guest.constructGuestChatMsgBody(messageType, srcUserUid, srcNickName, friendUid, sendMessage);
	}

}
