/*
 * Turns group chat events into stored message entries, sound and notification prompts, and updates
 * to the recent-chat alarm list. Each system notice builder formats a Chinese notice text and
 * passes it to addSystemInfoData. That method wraps the text in a group system message body and
 * hands it to addChatMessageData_incoming like any received message. The incoming path handles a
 * type 91 revoke separately. Otherwise it builds a Message, stores it under the group id, and may
 * play a tone or show a notification. It then bumps the unread count by one only when that group's
 * chat is not in front. Outgoing messages are stored only, without any tone, notification or alarm
 * change.
 */
package com.renvovan.rainbowchat.logic.chat_group.utils;

import android.content.Context;
import android.util.Log;

import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.utils.NotificationPromptHelper;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.renvovan.rainbowchat.utils.PromtHelper;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;

/**
 * 群聊天信息辅助类。
 */

/**
 * 群聊数据辅助类：把服务器/本地产生的群消息转换为列表项数据并写入 IMClientManager 的群消息仓库，同时触发通知与提示音。
 *
 * 关键词：消息历史（putMessage）、通知（NotificationPromptHelper）、提示音（PromtHelper）、系统消息（群角色变更记录）
 */
public class GChatDataHelper {
    /**
     * TAG，仅用于日志输出.
     */
    private static final String TAG = GChatDataHelper.class.getSimpleName();

    /**
     * 当通过扫二维码方式加入群后，通知本地显示的群系统提示消息封装实现。
     *
     * @param ctx
     * @param sharerNickName 分享二维码的用户昵称
     * @param gid
     * @param gname
     * @param memberCount 群成员数
     */
    public static void addSystemInfo_scanQrcodeJoinGroupSucess(Context ctx, String sharerNickName
            , String gid, String gname, int memberCount) {
        // The sharer clause is dropped when CommonUtils.isStringEmpty reports the nickname empty.
        // The head-count clause is dropped when memberCount is 0 or less. For example, nickname N
        // with 5 members gives "你通过扫描"N"分享的二维码加入群聊，当前群聊参与者共5人。".
        String msg = "你通过扫描"
                + (CommonUtils.isStringEmpty(sharerNickName, true)
                ?"":"\""+sharerNickName+"\"分享的")
                +"二维码加入群聊"
                + (memberCount>0?"，当前群聊参与者共"+memberCount+"人":"")
                +"。";

        // 拼接要指示给用户的消息并添加到界面展示
        addSystemInfoData(ctx, gid, gname, msg, 0, false, false);
    }

    /**
     * 当本地用户转让群主权限后，通知本地显示的群系统提示消息封装实现。
     *
     * @param ctx
     * @param beTransferredMemberUid 被转让者的昵称
     * @param gid
     * @param gname
     */
    public static void addSystenInfo_transferSucessForLocalUser(Context ctx, String beTransferredMemberUid
            , String gid, String gname) {
        // When the argument is null no notice is added. Otherwise it is inserted into the text as
        // is.
        if(beTransferredMemberUid != null) {
            String msg = "你已将群主权限转让给\""+ beTransferredMemberUid +"\"";

            // 拼接要指示给用户的消息并添加到界面展示
            addSystemInfoData(ctx, gid, gname, msg, 0, false, false);
        }
    }

    /**
     * 当本地用户移除群员后，通知本地显示的群系统提示消息封装实现。
     *
     * @param ctx
     * @param beRemovedUserUids
     * @param gid
     * @param gname
     */
    public static void addSystenInfo_removeMembersSucessForLocalUser(Context ctx, ArrayList<GroupMemberEntity> beRemovedUserUids
            , String gid, String gname) {
        // A null or empty list adds no notice.
        int count = beRemovedUserUids != null ? beRemovedUserUids.size() : 0;

        if(beRemovedUserUids != null && count > 0) {
            // Only the first member's nickname is shown. Three removed members with the first
            // named N give "\"N 等\" 3人", and one member gives "\"N\"".
            String userInfo = count > 1 ? ("\""+beRemovedUserUids.get(0).getNickname()+" 等\" "+count+"人")
                    : ("\""+beRemovedUserUids.get(0).getNickname()+"\"");
            String msg = "你将"+userInfo+"移出了本群";

            // 拼接要指示给用户的消息并添加到界面展示
            addSystemInfoData(ctx, gid, gname, msg, 0, false, false);
        }
    }

    /**
     * 当本地用户添加群成员成功后的群系统提示消息封装实现。
     *
     * @param ctx
     * @param beInvitedMembers
     * @param gid
     * @param gname
     */
    public static void addSystenInfo_inviteMembersSucessForLocalUser(Context ctx, ArrayList<GroupMemberEntity> beInvitedMembers
            , String gid, String gname) {
        int count = beInvitedMembers != null ? beInvitedMembers.size() : 0;

        if(beInvitedMembers != null && count > 0) {
            // The text follows the same rule as removal: the first nickname alone for one member,
            // or the first nickname plus a total with "等" for more than one.
            String userInfo = count > 1 ? ("\""+beInvitedMembers.get(0).getNickname()+" 等\" "+count+"人")
                    : ("\""+beInvitedMembers.get(0).getNickname()+"\"");
            String msg = "你邀请"+userInfo+"加入了群聊";

            // 拼接要指示给用户的消息并添加到界面展示
            addSystemInfoData(ctx, gid, gname, msg, 0, false, false);
        }
    }

    /**
     * 当本地用户成功修改了群聊天的群名称后，通知本地显示的群系统提示消息封装实现。
     *
     * @param ctx
     * @param gid
     * @param groupName
     */
    public static void addSystemInfo_groupNameChangedForLocalUser(Context ctx, String gid, String groupName) {
        // groupName serves both as the text and as the gname passed on for the alarm entry.
        String msg = "你已将群名修改为\"" + groupName +"\"";

        // 拼接要指示给用户的消息并添加到界面展示
        addSystemInfoData(ctx, gid, groupName, msg, 0, false, false);
    }

    /**
     * 给本地用户添加一条群系统提示消息：构造系统消息体后按收到的消息处理。
     *
     * @param context
     * @param gid
     * @param gname
     * @param sysinfo
     * @param time
     * @param showNotificationIfNeeded 是否在必要时显示系统（侧边）通知
     * @param playVoiceIfNeeded 是否在必要时播放新消息提示音
     */
    public static void addSystemInfoData(Context context, String gid, String gname, String sysinfo
            , long time, boolean showNotificationIfNeeded, boolean playVoiceIfNeeded) {
        // Notices built by this class pass time 0, which becomes the current timestamp only for
        // the stored Message. They also pass false for both prompt flags, so no tone or
        // notification appears, though the unread count can still rise.
        MsgBody4Group m = MsgBody4Group.constructGroupSystenMsgBody(gid, sysinfo);
        addChatMessageData_incoming(context, null, gid, gname, m, time, showNotificationIfNeeded, playVoiceIfNeeded);
    }

    /**
     * 收到群消息时添加历史记录的公共方法封装实现。
     *
     * <p>
     * 本方法将完成：添加消息历史、按需播放提示音、显示通知以及更新最近会话提醒等操作。
     *
     * @param context
     * @param fingerPrint 指纹，可能为null
     * @param gid
     * @param gname
     * @param msgBody
     * @param time
     * @param showNotificationIfNeeded 是否在必要时显示系统（侧边）通知
     * @param playVoiceIfNeeded 是否在必要时播放新消息提示音
     */
    public static void addChatMessageData_incoming(Context context, String fingerPrint, String gid, String gname
            , MsgBody4Group msgBody, long time, boolean showNotificationIfNeeded, boolean playVoiceIfNeeded) {
        // msgBody must not be null, since its type is read at once.
        int msgType = msgBody.getTy();
        // 消息撤回指令（消息类型91）
        if(msgType == 91) {
            // A revoke is handed to ChatDataHelper with 2 as the chat kind. The alarm entry is
            // refreshed with an unread increment of 0, and the early return skips storing, tone
            // and notification.
            Log.i(TAG,"【这是消息撤回指令，马上处理撤回逻辑】 ==> msgType="+msgType+"，fingerPrint = "+fingerPrint+"，messageContent="+msgBody.getM());

            // 撤回处理（2表示群聊）
            ChatDataHelper.processRevokeMessage_incoming(2, fingerPrint, gid, msgBody.getM());

            // 更新最近会话提醒
            if(GroupEntity.isWorldChat(gid))
                MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().setBBSMsgAlarm(msgBody, 0);
            else
                MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addAGroupChatMsgAlarm(msgBody.getTy(), gid, gname,  msgBody.getNickName(), msgBody.getM(), time, 0);
            return;
        }

        // A time of 0 or less is replaced by the current timestamp for the stored message only.
        // The alarm calls below receive the original time value.
        Message cme = MessageExt.prepareChatMessageData_incoming(msgBody.getF(), msgBody.getNickName(), msgBody.getM(),
                context, time<=0?ToolKits.getTimeStamp():time, msgBody.getTy());
        // 加入到聊天记录列表并显示消息到聊天界面的聊天消息列表上
        if(cme != null) {
            // The fingerprint can be null, for example for local system notices.
            cme.setFingerPrintOfProtocal(fingerPrint);
            cme.setFingerPrintOfParent(msgBody.getParentFp());
            // Messages are stored per group id. When cme is null nothing is stored, but the tone,
            // notification and alarm steps still run.
            MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider().putMessage(context, gid, cme);
        }

        // 是否需要播放新消息提示音
        if(playVoiceIfNeeded) {
            // The tone needs both the caller's flag and the group's tone preference. The same
            // preference also gates the notification below.
            if(PreferencesToolkits.isChatMsgToneOpen(context, gid))
                PromtHelper.messagePromt(context);
        }

        // This is the unread increment passed to the world-chat alarm or the normal group alarm,
        // depending on isWorldChat. It becomes 1 when no group chat is in front, or when the front
        // group differs from gid. For example, with front group g1 and a message for g2, the
        // increment is 1.
        int flagNumToAdd = 0;
        // 当前不在与该群聊天时，才计入未读数并按需显示通知
        if (MyApplication.getInstance(context).getIMClientManager().getCurrentFrontGroupChattingGroupID() == null
                || !MyApplication.getInstance(context).getIMClientManager().getCurrentFrontGroupChattingGroupID().equals(gid))
        {
            flagNumToAdd = 1;

            // A notification can appear only when the group's chat is not in front.
            if(showNotificationIfNeeded) {
                // 仅在该群的消息提醒开关打开时
                if(PreferencesToolkits.isChatMsgToneOpen(context, gid))
                    // 在通知栏上显示新消息通知
                    NotificationPromptHelper.showAGroupChatMsgNotivication(context, GroupEntity.isWorldChat(gid), msgBody.getTy(), msgBody.getM(), msgBody.getNickName(), gid, gname);
            }
        }

        // 更新最近会话提醒
        if(GroupEntity.isWorldChat(gid))
            MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().setBBSMsgAlarm(msgBody,flagNumToAdd);
        else
            MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addAGroupChatMsgAlarm(msgBody.getTy(), gid, gname,  msgBody.getNickName(), msgBody.getM(), time, flagNumToAdd);
    }

    /**
     * cme must not be null. The same instance is returned after its parent fingerprint is set to
     * its own protocol fingerprint and it is stored under gid.
     */
    public static Message addChatMessageData_outgoing(Context context, String gid, Message cme) {

        // 父指纹设为本消息自身的指纹
        cme.setFingerPrintOfParent(cme.getFingerPrintOfProtocal());

        MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider().putMessage(context, gid, cme);

        return cme;
    }
}
