/*
 * Wraps one-to-one friend chat content and friend-request or call-control commands for sending,
 * and turns incoming server text into roster entities or hands it back unchanged. Each chat send
 * method gets a fingerprint, either freshly made or supplied by the caller. It wraps the caller's
 * observer in a success observer and passes a numeric message type to the private
 * sendMessageAsync. That method checks that the recipient is in the friends list and sends a
 * MsgBody4Friend through sendChatMessage on an AsyncTask. Back on the UI thread it notifies the
 * observer and adds a local alarm. Friend-request and call-control methods call
 * SendDataHelper.sendMessageImpl directly on the calling thread and return its result code.
 */
package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eva.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.AlarmsProvider;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.CMDBody4AddFriendRequest;
import com.renvovan.rainbowchat.im.dto.CMDBody4ProcessFriendRequest;
import com.renvovan.rainbowchat.im.dto.MsgBody4Friend;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.FileMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.network.im.SendDataHelper;

import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 一对一好友消息发送/数据抽取相关的辅助类。
 * <p>
 * 本类负责对待发数据包进行业务层包装，或者对收到的消息数据进行业务层相关抽取操作，
 * 真正的发送动作由{@link SendDataHelper}完成。
 */
public class MessageHelper {

    /** 与日志相关定义 */
    private static final String TAG = MessageHelper.class.getSimpleName();

     /**
      * Maps the whole message JSON onto a RosterElementEntity with a fresh Gson, so field names in
      * the JSON must match the entity's fields. Malformed JSON makes Gson throw, and a null
      * message yields null.
      */
     public static RosterElementEntity parseProcessAdd$Friend$Req_SERVER$TO$A_REJECT_RESULTMessage(String originalMsg){
        // Prints to standard output, not to the Android log, so this line does not appear under
        // TAG.
        System.out.println("!!!!!!收到服务端发过来的好加友被拒信息："+originalMsg);

        Gson g = new Gson();
        return g.fromJson(originalMsg, RosterElementEntity.class);
    }

     /**
      * Uses the same Gson-to-RosterElementEntity mapping as the reject parser; only the printed
      * text differs.
      */
     public static RosterElementEntity parseProcessAdd$Friend$Req_friend$Info$Server$To$ClientMessage(String originalMsg){

        System.out.println("!!!!!!收到服务端发过来的新好友信息："+originalMsg);
        Gson g = new Gson();
        return g.fromJson(originalMsg, RosterElementEntity.class);
    }

     /**
      * Maps the forwarded request JSON onto a RosterElementEntity, the same way the other
      * friend-event parsers do.
      */
     public static RosterElementEntity parseAddFriendRequestInfo_server$to$b(String originalMsg){
        System.out.println("!!!!!!收到服务端转发的加好友请求："+originalMsg);

        Gson g = new Gson();
        return g.fromJson(originalMsg, RosterElementEntity.class);
    }

     /**
      * The error text is returned as is, with no JSON parsing, so callers receive exactly what the
      * server sent.
      */
     public static String parseAddFriendRequestResponse_for$error_server$to$a(String originalMsg){
        return originalMsg;
    }

     /**
      * The message is used directly as the user identifier in the printed notice and is returned
      * unchanged.
      */
     public static String pareseRecieveOnlineNotivication(String msg){
        System.out.println("!!!!!!!!!!!!》》收到用户"+msg+"的上线通知！");
        return msg;
    }

     /**
      * Mirrors the online notice: prints the raw text as the user identifier and returns it
      * untouched.
      */
     public static String pareseRecieveOfflineNotivication(String msg){
        System.out.println("!!!!!!!!!!!!《《收到用户"+msg+"的下线通知！");
        return msg;
    }

    /**
     * 发送<font color="blue"> <b>普通</b></font>文本聊天消息。
     * <p>
     * 发送成功后会将该消息插入到本地消息展示列表中。
     *
     * @param activity 用上下文去拿共享对象
     * @param friendUID 消息的接收者id
     * @param message 待发送的聊天内容
     * @param sucessObsExtra 附加的观察者，用于消息真正发送成功后被 Notify
     */
    public static void sendPlainTextMessageAsync(final Activity activity, final String friendUID
            , final String message, final Observer sucessObsExtra)
    {
        // The fingerprint is made before sending because the same value goes both into the packet
        // and into the local outgoing entity built in the observer, tying the two together.
        final String fingerPring = Protocal.genFingerPrint();

        // This observer runs only when sendMessageAsync sees result code 0, from onPostExecute on
        // the UI thread. It inserts the outgoing text into the chat list first, then forwards to
        // the caller's observer.
        Observer sendSucessObs = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // 插入消息数据到消息展示列表中
                ChatDataHelper.addChatMessageData_outgoing(activity, friendUID
                        , MessageExt.createChatMsgEntity_OUTGO_TEXT(message, fingerPring));

                // The caller's observer always receives null for both the Observable and the
                // argument, so it cannot tell which message succeeded from the call alone.
                if (sucessObsExtra != null)
                    sucessObsExtra.update(null, null);

            }
        };

        // Type 0 marks plain text. An empty or null message makes sendMessageAsync return
        // silently, so neither the list insertion nor the caller's observer happens.
        MessageHelper.sendMessageAsync(activity, 0, friendUID, message, fingerPring, sendSucessObs);
    }

    /**
     * 发送一条图片消息。
     *
     * @param activity 上下文
     * @param friendUID 消息接收者的id
     * @param imagePath 待发送的图片文件名
     * @param fingerPring 消息的指纹（调用此方法时这个指纹就应已经存在了）
     * @param sucessObsExtra 附加的观察者，用于消息真正发送成功后被 Notify（一般用于刷新界面的发送中的显示）
     */
    public static void sendImageMessageAsync(final Activity activity, final String friendUID
            , final String imagePath, final String fingerPring, final Observer sucessObsExtra)
    {
        // Only forwards to the caller's observer; this method adds nothing to the message list
        // itself, unlike the text, gift, contact and location senders.
        Observer sendSucessObs = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // 在发送完成时通知调用者（如用于刷新ListView消息列表状态）
                if(sucessObsExtra != null)
                    sucessObsExtra.update(null, null);

            }
        };

        // Type 1, with the image path string itself as the content. The caller's fingerprint is
        // reused, not regenerated.
        MessageHelper.sendMessageAsync(activity, 1, friendUID, imagePath, fingerPring, sendSucessObs);
    }

    /**
     * 发送一条语音消息。
     *
     * @param activity 上下文
     * @param to_user_id 消息接收者的id
     * @param voice_filepath 待发送的语音文件名
     * @param fingerPring 消息的指纹
     * @param sucessObsExtra 附加的观察者，用于消息真正发送成功后被 Notify（一般用于刷新界面的发送中的显示）
     */
    public static void sendVoiceMessageAsync(final Activity activity, final String to_user_id
            , final String voice_filepath, final String fingerPring, final Observer sucessObsExtra)
    {
        // Same pass-through observer as the image sender; the fingerprint and any list entry come
        // from the caller.
        Observer sendSucessObs = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // 在发送完成时通知调用者（如用于刷新ListView消息列表状态）
                if(sucessObsExtra != null)
                    sucessObsExtra.update(null, null);
            }
        };

        // Type 2, with the voice file path as the content.
        MessageHelper.sendMessageAsync(activity, 2, to_user_id, voice_filepath, fingerPring, sendSucessObs);
    }

    /**
     * 发送一条礼物消息（此礼物属于"送"的礼物）。
     *
     * @param activity 上下文
     * @param friendUID 礼物的接收者的id
     * @param giftIdent 此礼物的全局id
     * @param sucessObsExtra 附加的观察者，用于消息真正发送成功后被 Notify
     */
    public static void sendGift$For$SendMessageAsync(final Activity activity, final String friendUID, final String giftIdent, final Observer sucessObsExtra)
    {
        // A fresh fingerprint here, as in the text sender, because this method creates the
        // outgoing entity itself once sending succeeds.
        final String fingerPring = Protocal.genFingerPrint();

        Observer sendSucessObs = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // 插入消息数据到消息展示列表中
                ChatDataHelper.addChatMessageData_outgoing(activity, friendUID
                        , MessageExt.createChatMsgEntity_OUTGO_GIFT$FOR$SEND(giftIdent, fingerPring));

                // 在发送完成时通知调用者（如用于刷新ListView消息列表状态）
                if(sucessObsExtra != null)
                    sucessObsExtra.update(null, null);
            }
        };

        // Type 3, with the gift identifier string sent as the content.
        MessageHelper.sendMessageAsync(activity, 3, friendUID, giftIdent, fingerPring, sendSucessObs);
    }

    /**
     * 发送一条礼物消息（此礼物属于"收"的礼物）。
     *
     * @param activity 上下文
     * @param friendUID 礼物的接收者的id
     * @param giftIdent 此礼物的全局id
     * @param sucessObsExtra 附加的观察者，用于消息真正发送成功后被 Notify
     */
    public static void sendGift$For$GetMessageAsync(final Activity activity, final String friendUID, final String giftIdent, final Observer sucessObsExtra)
    {
        // The fingerprint is generated here for the same reason as in the "send" gift method.
        final String fingerPring = Protocal.genFingerPrint();

        Observer sendSucessObs = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // 插入消息数据到消息展示列表中
                ChatDataHelper.addChatMessageData_outgoing(activity, friendUID
                        , MessageExt.createChatMsgEntity_OUTGO_GIFT$FOR$GET(giftIdent, fingerPring));

                // 在发送完成时通知调用者（如用于刷新ListView消息列表状态）
                if(sucessObsExtra != null)
                    sucessObsExtra.update(null, null);
            }
        };

        // Type 4; it differs from the "send" gift only in this type and in the entity factory used
        // above.
        MessageHelper.sendMessageAsync(activity, 4, friendUID, giftIdent, fingerPring, sendSucessObs);
    }

    /**
     * 发送文件消息，文件信息以json形式发出。
     *
     * @param activity 上下文
     * @param to_user_id 消息接收者的id
     * @param content 待发送的文件信息
     * @param fingerPring 消息的指纹（由外部调用者生成）
     * @param sucessObsExtra 附加的观察者，用于消息真正发送成功后被 Notify（一般用于刷新界面的发送中的显示）
     */
    public static void sendFileMessageAsync(final Activity activity, final String to_user_id
            , final FileMeta content, final String fingerPring, final Observer sucessObsExtra)
    {
        // Forwards only; the caller supplies the fingerprint and handles any list entry.
        Observer sendSucessObs = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // 在发送完成时通知调用者（如用于刷新ListView消息列表状态）
                if(sucessObsExtra != null)
                    sucessObsExtra.update(null, null);
            }
        };

        // Type 5, with the FileMeta serialised to JSON. Gson turns a null FileMeta into the text
        // "null", which has length 4, so it passes the empty check and is sent.
        MessageHelper.sendMessageAsync(activity, 5, to_user_id, new Gson().toJson(content), fingerPring, sendSucessObs);
    }

    /**
     * 发送一条短视频消息，短视频文件信息以json形式发出。
     *
     * @param activity 上下文
     * @param to_user_id 消息接收者的id
     * @param content 待发送的短视频文件信息
     * @param fingerPring 消息的指纹（由外部调用者生成）
     * @param sucessObsExtra 附加的观察者，用于消息真正发送成功后被 Notify（一般用于刷新界面的发送中的显示）
     */
    public static void sendShortVideoMessageAsync(final Activity activity, final String to_user_id
            , final FileMeta content, final String fingerPring, final Observer sucessObsExtra)
    {
        Observer sendSucessObs = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // 在发送完成时通知调用者（如用于刷新ListView消息列表状态）
                if(sucessObsExtra != null)
                    sucessObsExtra.update(null, null);
            }
        };

        // Type 6, with the same FileMeta-to-JSON encoding as file messages, so only the type tells
        // the two apart.
        MessageHelper.sendMessageAsync(activity, 6, to_user_id, new Gson().toJson(content), fingerPring, sendSucessObs);
    }

    /**
     * 发送名片消息，名片信息以json形式发出。
     *
     * @param activity 上下文
     * @param to_user_id 消息接收者的id
     * @param content 名片信息
     * @param sucessObsExtra 附加的观察者，用于消息真正发送成功后被 Notify（一般用于刷新界面的发送中的显示）
     */
    public static void sendContactMessageAsync(final Activity activity, final String to_user_id
            , final ContactMeta content, final Observer sucessObsExtra)
    {
        // Fingerprint created here because the success observer builds the local contact entity
        // with it.
        final String fingerPring = Protocal.genFingerPrint();

        Observer sendSucessObs = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // 插入消息数据到消息展示列表中
                ChatDataHelper.addChatMessageData_outgoing(activity, to_user_id
                        , MessageExt.createChatMsgEntity_OUTGO_CONTACT(content, fingerPring));

                // 在发送完成时通知调用者（如用于刷新ListView消息列表状态）
                if(sucessObsExtra != null)
                    sucessObsExtra.update(null, null);
            }
        };

        // Type 7, with the contact card serialised to JSON.
        MessageHelper.sendMessageAsync(activity, 7, to_user_id, new Gson().toJson(content), fingerPring, sendSucessObs);
    }

    /**
     * 发送位置消息，位置信息以json形式发出。
     *
     * @param activity 上下文
     * @param to_user_id 消息接收者的id
     * @param content 位置信息
     * @param sucessObsExtra 附加的观察者，用于消息真正发送成功后被 Notify（一般用于刷新界面的发送中的显示）
     */
    public static void sendLocationMessageAsync(final Activity activity, final String to_user_id
            , final LocationMeta content, final Observer sucessObsExtra)
    {
        // Generated locally, like the contact sender, for use by both the packet and the local
        // entity.
        final String fingerPring = Protocal.genFingerPrint();

        Observer sendSucessObs = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // insert the data into ListView
                ChatDataHelper.addChatMessageData_outgoing(activity, to_user_id
                        , MessageExt.createChatMsgEntity_OUTGO_LOCATION(content, fingerPring));

                // 在发送完成时通知调用者（如用于刷新ListView消息列表状态）
                if(sucessObsExtra != null)
                    sucessObsExtra.update(null, null);
            }
        };

        // Type 8, with the location serialised to JSON.
        MessageHelper.sendMessageAsync(activity, 8, to_user_id, new Gson().toJson(content), fingerPring, sendSucessObs);
    }

    /**
     * 发送一条 <b><font color="red">“撤回消息” </font></b>的消息。
     *
     * @param activity 上下文
     * @param fingerPrint 本条撤回消息的指纹码
     * @param to_user_id 消息撤回操作的接收对象id
     * @param content 被撤回消息的相关信息
     * @param sucessObsExtra 附加的观察者，用于消息真正发送成功后被 Notify（一般用于刷新界面的发送中的显示）
     */
    public static void sendRevokeMessageAsync(final Activity activity, final String fingerPrint
            , final String to_user_id, final RevokedMeta content, final Observer sucessObsExtra)
    {
        Observer sendSucessObs = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // 在发送完成时通知调用者（如用于刷新ListView消息列表状态）
                if(sucessObsExtra != null)
                    sucessObsExtra.update(null, null);
            }
        };

        // Type 91, with the caller's fingerprint and the RevokedMeta as JSON. No local entity is
        // created here.
        MessageHelper.sendMessageAsync(activity, 91, to_user_id, new Gson().toJson(content), fingerPrint, sendSucessObs);
    }

    /**
     * 各类聊天消息的通用异步发送实现。
     * <p>
     * 消息内容为空时不发送；接收者不在好友列表中时给出提示并放弃发送。发送成功后通知观察者
     * 并新增一条本地聊天消息提醒，失败时给出错误提示。
     */
    private static void sendMessageAsync(final Activity activity, final int messageType
            , final String friendUID, final String message
            , final String fingerPring, final Observer sucessObs)
   {
        // A null or empty message ends the call with no toast, no send and no observer callback.
        // JSON-encoded content is never empty, because Gson always produces at least "null".
        if(message != null && message.length() > 0)
        {
            // 从好友列表中获得聊天对象的信息
            final RosterElementEntity currentChattingUser = MyApplication.getInstance(activity).getIMClientManager().getFriendsListProvider().getFriendInfoByUid(friendUID);
            if(currentChattingUser == null)
            {
                // Warns and returns before any background work starts, so the success observer is
                // never called for non-friends.
                WidgetUtils.showToastLong(activity, "ID:"+friendUID+" is not your lover, please check it!", WidgetUtils.ToastType.WARN);
                return;
            }

            // doInBackground runs the blocking send off the UI thread, and onPostExecute handles
            // the result back on the UI thread, where toasts and list updates happen.
            new AsyncTask<Object, Integer, Integer>()
            {
                // Filled from params[0] in doInBackground and read in onPostExecute. execute below
                // always passes exactly one argument, the success observer, which may be null.
                private Observer sucessObs = null;

                @Override
                protected Integer doInBackground(Object... params) {
                    if (params != null)
                        this.sucessObs = (Observer) params[0];

                    // 封装聊天内容
                    MsgBody4Friend msgBody = MsgBody4Friend.constructFriendChatMsgBody(
                            MyApplication.getInstance(activity).getIMClientManager().getLocalUserInfo().getUser_uid()
                            , friendUID, message, messageType);
                    // 发送消息

                    return sendChatMessage(activity, currentChattingUser.getUser_uid(), msgBody, fingerPring);
                }

                @Override
                protected void onPostExecute(Integer code) {
                    // code is an Integer unboxed for the comparison. Only 0 counts as success; any
                    // other value takes the error branch.
                    if (code == 0) //0 表示成功
                    {
                        // The observer fires before the alarm is added, so list insertion in the
                        // observer happens first.
                        if (sucessObs != null)
                            sucessObs.update(null, null);

                        // 本地新增一条聊天消息提醒
                        AlarmsProvider.addChatMsgAlarmForLocal(activity, messageType, currentChattingUser.getUser_uid(), currentChattingUser.getNickNameWithRemark(), message);
                    }
                    else {
                        // On failure the code is logged and an error toast shown. The observer is
                        // not called, so senders that insert in the observer leave no outgoing
                        // entry.
                        Log.e(TAG, "网络发送数据失败，错误码：code="+code);
                        WidgetUtils.showToast(activity, activity.getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
                    }
                }

            }.execute(sucessObs);
        }
    }

    /**
     * 聊天类型的消息具体发送实现动作。
     * @param context 上下文
     * @param user_id 接收方uid
     * @param message 聊天消息内容（将以json格式发出）
     * @param fingerPrint 指纹
     * @return 发送结果码，0 表示成功
     */
    public static int sendChatMessage(Context context, String user_id, MsgBody4Friend message, String fingerPrint) {
        // Serialises the body to JSON and passes the caller's fingerprint through. It runs on the
        // calling thread and returns SendDataHelper's code unchanged; sendMessageAsync calls it
        // from doInBackground.
        return SendDataHelper.sendMessageImpl(context, user_id, new Gson().toJson(message)
                , true, fingerPrint, 3);
    }

    /**
     * 向服务器发送一条加好友请求消息。
     * @param context 上下文
     * @param arm 加好友请求消息内容
     * @return 发送结果码，0 表示成功
     * @see CMDBody4AddFriendRequest
     */
    public static int sendAddFriendRequestToServerMessage(Context context, CMDBody4AddFriendRequest arm) {
        // Addressed to "0" and sent without a fingerprint. The trailing argument is 5 here, while
        // the agree and reject commands use 8 and 9.
        return SendDataHelper.sendMessageImpl(context, "0", new Gson().toJson(arm), true, 5);
    }
    /***
     * 便捷方法：组装加好友请求内容后调用另一个sendAddFriendRequestToServerMessage方法发送。
     */
    public static int sendAddFriendRequestToServerMessage(Context context, String friendUid, String saySomethingToHim){
        // Builds the request from the current local user's uid, the target uid and the greeting
        // text, with no checks on either argument.
        CMDBody4AddFriendRequest arm = new CMDBody4AddFriendRequest();
        arm.setLocalUserUid(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid());
        arm.setFriendUserUid(friendUid);
        arm.setDesc(saySomethingToHim);

        return sendAddFriendRequestToServerMessage(context, arm);
    }

    /**
     * 向服务器发送同意加好友请求的消息。
     * @param context 上下文
     * @param pfrm 封装了同意消息所需的请求消息内容
     * @return 发送结果码，0 表示成功
     * @see CMDBody4ProcessFriendRequest
     */
    public static int sendProcessAdd$Friend$Req_B$To$Server_AGREEMessage(Context context, CMDBody4ProcessFriendRequest pfrm) {
        // Same "0" address and JSON encoding as the add-friend request; only the trailing 8
        // differs from the reject command's 9.
        return SendDataHelper.sendMessageImpl(context, "0", new Gson().toJson(pfrm), true, 8);
    }

    /**
     * 向服务器发送拒绝加好友请求的消息。
     *
     * @param context 上下文
     * @param pfrm 封装了此消息所需的请求消息内容
     * @return 发送结果码，0 表示成功
     * @see CMDBody4ProcessFriendRequest
     */
    public static int sendProcessAdd$Friend$Req_B$To$Server_REJECTMessage(Context context, CMDBody4ProcessFriendRequest pfrm) {
        // Uses the same request object type as the agree command, told apart only by the trailing
        // 9.
        return SendDataHelper.sendMessageImpl(context, "0", new Gson().toJson(pfrm), true, 9);
    }

    /**
     * 音视频通话操作 => 通话结束
     */
    public static int sendVideoAndVoice$EndChatting_from$a(Context context, String to_user_id, String localUserUid) {
        // The content is the caller's localUserUid as plain text, not JSON. The call runs
        // synchronously and returns the send code.
        return SendDataHelper.sendMessageImpl(context, to_user_id, localUserUid, true, 14);
    }
    /**
     * The content is only a uid string, so it is returned as received.
     */
    public static String pareseVideoAndVoice$EndChatting_from$a(String originalMsg){
        return originalMsg;
    }
    /**
     * 音视频通话操作 => 将音视频通话切换为纯音频通话
     */
    public static int sendVideoAndVoice$SwitchToVoiceOnly_from$a(Context context, String to_user_id) {
        // Reads the local uid itself instead of taking it as a parameter, unlike the end-call and
        // invitation methods.
        String localUid = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid();
        // Code 15 switches to voice only; the next method sends the same uid content with 16 to
        // switch back.
        return SendDataHelper.sendMessageImpl(context, to_user_id, localUid, true, 15);
    }
    /**
     * Returns the received uid text unchanged.
     */
    public static String pareseVideoAndVoice$SwitchToVoiceOnly_from$a(String originalMsg){
        return originalMsg;
    }
    /**
     * 音视频通话操作 => 将纯音频通话切换为音视频通话
     */
    public static int sendVideoAndVoice$SwitchToVoiceAndVideo_from$a(Context context, String to_user_id) {
        // Same local-uid lookup as the voice-only switch; only the trailing 16 differs.
        String localUid = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid();
        return SendDataHelper.sendMessageImpl(context, to_user_id, localUid, true, 16);
    }
    /**
     * Returns the received uid text unchanged.
     */
    public static String pareseVideoAndVoice$SwitchToVoiceAndVideo_from$a(String originalMsg){
        return originalMsg;
    }


    /**
     * 音视频通话请求(发起邀请)
     *
     * @param context 上下文
     * @param to_user_id 被邀请者的用户ID
     * @param localUserUid 当前邀请人的用户ID
     */
    public static int sendVideoAndVoiceRequest$Requestting_from$a(Context context, String to_user_id, String localUserUid) {
        // Invitation content is the inviter's uid, sent as plain text with code 17. Abort, accept
        // and reject use 18, 19 and 20 with the same content shape.
        return SendDataHelper.sendMessageImpl(context, to_user_id, localUserUid, true, 17);
    }

    /**
     * Pass-through: the invitation's content is already the uid string.
     */
    public static String pareseVideoAndVoiceRequest$Requestting_from$a(String originalMsg){
        return originalMsg;
    }

    /**
     * 音视频通话请求(邀请人取消邀请)
     *
     * @param to_user_id 被邀请者的用户ID
     * @param localUserUid 当前邀请人的用户ID
     */
    public static int sendVideoAndVoiceRequest$Abort_from$a(Context context, String to_user_id, String localUserUid) {
        // Code 18, sent by the inviter with its own uid as the content.
        return SendDataHelper.sendMessageImpl(context, to_user_id, localUserUid, true, 18);
    }

    /**
     * Returns the abort notice text as received.
     */
    public static String pareseVideoAndVoiceRequest$Abort_from$a(String originalMsg){
        return originalMsg;
    }

    /**
     * 音视频通话请求(同意邀请)
     * @param to_user_id 邀请人的用户ID
     * @param localUserUid 当前用户的用户ID
     */
    public static int sendVideoAndVoiceRequest$Accept_to$a(Context context, String to_user_id, String localUserUid) {
        // Code 19, addressed to the inviter and carrying the current user's uid.
        return SendDataHelper.sendMessageImpl(context, to_user_id, localUserUid, true, 19);
    }

    /**
     * Returns the accept notice text as received.
     */
    public static String pareseVideoAndVoiceRequest$Accept_to$a(String originalMsg){
        return originalMsg;
    }

    /**
     * 音视频通话请求(拒绝邀请)
     * @param to_user_id 邀请人的用户ID
     * @param localUserUid 当前用户的用户ID
     */
    public static int sendVideoAndVoiceRequest$Reject_to$a(Context context, String to_user_id, String localUserUid) {
        // Code 20, with the same addressing and content as the accept call.
        return SendDataHelper.sendMessageImpl(context, to_user_id, localUserUid, true, 20);
    }

    /**
     * Returns the reject notice text as received.
     */
    public static String pareseVideoAndVoiceRequest$Reject_to$a(String originalMsg){
        return originalMsg;
    }
}
