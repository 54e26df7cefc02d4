/*
 * Resends a failed outgoing group chat message by choosing the sender that matches its stored
 * type. Text, contact and location messages go back through GMessageHelper, which generates a
 * fresh fingerprint for each send. Image, voice, file and short-video resends are handed to their
 * shared send processors tagged with the group chat type.
 */
package com.renvovan.rainbowchat.logic.chat_group.utils;

import android.app.Activity;
import android.content.Context;

import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.FileMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.sendfile.SendFileProcessor;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.renvovan.rainbowchat.logic.chat_root.sendshortvideo.SendShortVideoProcessor;
import com.renvovan.rainbowchat.logic.chat_root.sendvoice.SendVoiceProcessor;

/**
 * 群聊消息重发帮助类.
 * 
 */
public class GReSendHelper {
    public static void reSend(final Activity activity, final Message cme, final String to) {
        // The message must be non-null and outgoing; otherwise a prompt dialog is shown and
        // nothing is sent.
        if(cme == null || !cme.isOutgoing()) {
            WidgetUtils.showWithDialog(activity, activity.getResources().getString(R.string.general_prompt)
                    , "数据不完整，无法进行消息重发！");
            return;
        }

        // Types 5 to 8 require getTextObject to hold the matching FileMeta, ContactMeta or
        // LocationMeta, non-null; a different object fails the cast. Any other type, such as 3,
        // gets a dialog naming that type.
        switch (cme.getMsgType()) {
            case 0:
                // The text resend passes no observer, so on success only the local entry is added;
                // an empty text is dropped silently.
                reSendTextMessage(activity, to, cme.getText());
                break;
            case 1:
                reSendImageMessage(activity, to, cme.getText());
                break;
            case 2:
                reSendVoiceMessage(activity, to, cme.getText());
                break;
            case 5: {
                FileMeta fm = (FileMeta) cme.getTextObject();
                // File and short-video resends reuse the stored local path and MD5 from the
                // FileMeta.
                reSendFileMessage(activity, to, fm.getFilePath(), fm.getFileMd5());
                break;
            }
            case 6: {
                FileMeta fm = (FileMeta) cme.getTextObject();
                reSendShortVideoMessage(activity, to, fm.getFilePath(), fm.getFileMd5());
                break;
            }
            case 7: {
                ContactMeta cm = (ContactMeta) cme.getTextObject();
                reSendContactMessage(activity, to, cm);
                break;
            }
            case 8: {
                LocationMeta lm = (LocationMeta) cme.getTextObject();
                reSendLocationMessage(activity, to, lm);
                break;
            }
            default:
                WidgetUtils.showWithDialog(activity, activity.getResources().getString(R.string.general_prompt)
                        , "暂时不支持重发类型为" + cme.getMsgType() + "的消息！");
                break;
        }
    }

    private static void reSendTextMessage(Activity context, String to, String text) {
        GMessageHelper.sendPlainTextMessageAsync(context, to, text, null);
    }

    private static void reSendImageMessage(Context context, String to, String imageFileName) {
        // Image and voice resends pass the stored text, used here as the file name, to the shared
        // processors.
        PreviewAndSendActivity.doSendLogic(context, to, Const.CHAT_TYPE_GROUP$CHAT, imageFileName);
    }

    private static void reSendVoiceMessage(Context context, String to, String voiceFileName) {
        SendVoiceProcessor.doSendLogic(context, to, Const.CHAT_TYPE_GROUP$CHAT, voiceFileName);
    }

    private static void reSendFileMessage(Context context, String to, String filePath, String fileMD5) {
        // File and short-video processors receive null as their third argument on this group
        // resend path.
        SendFileProcessor.doSendLogic(context, to, null, Const.CHAT_TYPE_GROUP$CHAT, filePath, fileMD5);
    }

    private static void reSendShortVideoMessage(Context context, String to, String filePath, String fileMD5) {
        SendShortVideoProcessor.doSendLogic(context, to, null, Const.CHAT_TYPE_GROUP$CHAT, filePath, fileMD5);
    }

    private static void reSendContactMessage(Activity context, String to, ContactMeta cm) {
        // Resent contacts and locations get new fingerprints and new local entries from
        // GMessageHelper, not the original ones.
        GMessageHelper.sendContactMessageAsync(context, to
                , cm, null);
    }

    private static void reSendLocationMessage(Activity context, String to, LocationMeta lm) {
        GMessageHelper.sendLocationMessageAsync(context, to
                , lm, null);
    }
}
