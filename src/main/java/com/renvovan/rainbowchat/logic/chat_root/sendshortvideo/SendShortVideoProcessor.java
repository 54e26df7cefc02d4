/*
 * Sends a recorded short video to a friend, guest or group chat. doSend shows a confirm dialog;
 * cancelling deletes the recording, while confirming runs doSendImpl. doSendImpl calls beforeSend,
 * hashes the file off the UI thread, renames it to a duration-plus-MD5 name, stops if that MD5 is
 * already uploading, saves a scaled first-frame preview, then calls doSendLogic. doSendLogic
 * stores an outgoing message for the chat type and hands the file to SendShortVideoHelper with an
 * observer that sends the chat message after upload. The instance methods read state set once by
 * the constructor, while the static methods take everything as parameters.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendshortvideo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.eva.android.BitmapHelper;
import com.eva.android.ToolKits;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.WidgetUtils.ToastType;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.file.FileHelper;
import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rainbowchat.logic.chat_root.model.FileMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadManager;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 短视频录制完成后的发送逻辑封装等处理类。<br>
 */
public class SendShortVideoProcessor {
    private final static String TAG = SendShortVideoProcessor.class.getSimpleName();

    /** UI展现的依附Context */
    private Context context = null;
    /** 短视频接收人（目前的值可以是单聊的uid、临时聊天的uid、群聊的gid）。 */
    private String toId = null;
    /** 短视频接名字（目前专用于游客临时聊天的对方用户名）（*I 请确保正确）。 */
    private String toName = null;
    /** 短视频此次发送用途（目前取值有单聊-{@link Const#CHAT_TYPE_FREIDN$CHAT}、临时聊天-{@link Const#CHAT_TYPE_GUEST$CHAT}、群聊-{@link Const#CHAT_TYPE_GROUP$CHAT}）。 */
    private String usedFor = "";
    /** 要发送的短视频文件保存于本机的路径 */
    private String originalPath = null;
    /** 要发送的短视频长度*/
    private long originalDuration = 0L;
    /** 当前录像时间是否已到了设置允许的最大录制时长*/
    private boolean reachedMaxRecordTime = false;




    /**
     * Only stores its arguments with no checks. doSend handles a null originalPath, and a usedFor
     * that matches none of the three chat-type constants makes doSendLogic store no message and
     * send nothing.
     */
    public SendShortVideoProcessor(Context context, String usedFor, String toId, String toName, String originalPath, long originalDuration, boolean reachedMaxRecordTime)
    {
        this.context = context;
        this.usedFor = usedFor;
        this.toId = toId;
        this.toName = toName;
        this.originalPath = originalPath;
        this.originalDuration = originalDuration;
        this.reachedMaxRecordTime = reachedMaxRecordTime;
    }

    /**
     * 实做短视频的执行发送逻辑。
     */
    public void doSend() {
        // A null path never reaches the dialog or the send chain; the user gets an explanatory
        // dialog instead.
        if(originalPath != null){
            // 注意：file可能并未真正指向一个文件
            File f = new File(originalPath);
            // Only an existing regular file gets the confirm dialog. beforeSend checks the file
            // again after the user confirms.
            if(f.exists() && !f.isDirectory())
            {
                // Formats the byte count with 2 decimals for display in the hint text.
                final String fsizeHuman = CommonUtils.getConvenientFileSize(f.length(), 2);
                String hint = null;
                // The recorder's max-time flag only changes the wording of the prompt, not what
                // happens next.
                if(reachedMaxRecordTime) {
                    hint = "当前录制已达最大允许的10秒时长（视频文件大小为：" + fsizeHuman + "），是否发送该短视频消息？";
                }
                else {
                    hint = "视频文件大小为：" + fsizeHuman + "，是否发送该短视频消息？";
                }
                // The dialog is not cancelable, so the user must pick OK (runs doSendImpl) or
                // Cancel (deletes the recorded file).
                new AlertDialog.Builder(context)
                        .setTitle(context.getResources().getString(R.string.short_video_recording_complete_alert_title))
                        .setMessage(hint)
                        .setPositiveButton(context.getResources().getString(R.string.general_ok),
                                (dialog, which) -> doSendImpl())
                        .setNeutralButton(context.getResources().getString(R.string.general_cancel),
                                (dialog, which) ->{
                                    // 点了取消发送就同时删除掉视频文件
                                    FileHelper.deleteFile(originalPath);
                                })
                        .setCancelable(false)
                        .show();
            }
            else {
                WidgetUtils.showWithDialog(context, "友情提示", "要发送的短视频不存在，请稍后再试！");
            }
        }
        else {
            WidgetUtils.showWithDialog(context, "友情提示", "无效的参数，短视频发送没有继续！");
        }
    }

    private void doSendImpl() {
        // beforeSend shows its own toast or dialog on each failure, so a false result here just
        // ends the flow silently.
        boolean beforeSendOK = beforeSend();

        if(beforeSendOK) {
            // 本异步任务：用于读取短视频文件的MD5码以及对该短视频文件进行必要的处理（目前的处理是先将其文件的重名化）
            new DataLoadingAsyncTask<String, Integer, String>(context, "视频准备中，请稍候..") {
                @Override
                protected String doInBackground(String... params) {
                    // Runs on a background thread because hashing a large file takes time; a null
                    // return is treated as failure in onPostExecuteImpl.
                    String fileMd5 = null;
                    try{
                        fileMd5 = ToolKits.getFileMD5(originalPath);// 注意：大文件这里会很耗时
                    } catch (Exception e) {
                        Log.w(TAG, e);
                        return null;
                    }

                    return fileMd5;
                }

                @Override
                protected void onPostExecuteImpl(Object result) {
                    // Covers both a thrown exception in doInBackground (null) and any unexpected
                    // result type.
                    if(result == null || (result instanceof String == false)){
                        WidgetUtils.showToast(context, "短视频的MD5码计算失败，发送已被取消！", ToastType.WARN);
                    }
                    else{
                        String fileMD5 = (String)result;

                        // 重新命名短视频文件（新文件名为时长和MD5值的组合格式）
                        File fileAfterRename = renameUseMD5(new File(originalPath), fileMD5, originalDuration);
                        // A null here means renameUseMD5 failed, and in most failure paths it has
                        // also deleted the original recording.
                        if(fileAfterRename != null)
                        {
                            Log.d(TAG, "【SendShortVideo】要发送的短视频文件重命名完成.");

                            // 开始发送短视频
                            final String fileName = fileAfterRename.getName();
                            final long fileLength = fileAfterRename.length();
                            final String filePath = fileAfterRename.getAbsolutePath();

                            // 【确保】正在上传中的文件不要重复发送
                            BigFileUploadManager um = MyApplication.getInstance(context).getIMClientManager().getBigFileUploadManager();
                            // Upload tasks are keyed by MD5, so identical content is refused even
                            // under another file name; if the manager is null the duplicate check
                            // is skipped.
                            if(um != null && um.isUploading(fileMD5)) {
                                Log.d(TAG, "【短视频上传】要上传的短视频："+filePath+"， 已存在相同的上传任务，本次任务没有继续！");
                                WidgetUtils.showToast(context, "文件"+fileName+"已经在发送中，无需重复发送！", ToastType.INFO);
                                return;
                            }

                            // * 这里就是预生成短视频首帧预览图
                            // 提取此文件的第一帧图片
                            try{
                                // Preview generation is best effort: null results, exceptions and
                                // OutOfMemoryError are only logged, and sending continues either
                                // way.
                                Bitmap firstFrame = ToolKits.getFirstFrameForVideo(filePath);
                                if(firstFrame != null) {
                                    // 按0.6的缩放系数压缩首帧图尺寸
                                    firstFrame = BitmapHelper.decreaseBitmapSize(firstFrame, 0.6F, true);
                                    if(firstFrame != null) {
                                        // The preview name is derived from the renamed video's
                                        // file name, so the preview can be found again from the
                                        // video name alone.
                                        String imgtLocalSavedName = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(fileName);
                                        File imgFile = new File(ReceivedShortVideoHelper.getReceivedShortVideoPreviewSavedDirHasSlash()
                                                + imgtLocalSavedName);
                                        // 为防止存放目录不存在导致异常，这里加了以下判断
                                        if(!imgFile.getParentFile().exists())
                                            imgFile.getParentFile().mkdirs();

                                        // Saves the scaled frame at quality 75; a false result is
                                        // not logged and does not stop the send.
                                        boolean imgSaveSucess = BitmapHelper.saveBitmapToFile(firstFrame, 75, imgFile);
                                        if(imgSaveSucess) {
                                            Log.i(TAG, "【短视频上传-首帧预览图生成】首帧保存文件成功【OK】（位置："+imgFile.getAbsolutePath()+"）");
                                        }
                                    }
                                    else {
                                        Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+filePath+"的首帧图片尺寸压缩失败了，结果为null，本次首帧处理提前结束！");
                                    }
                                }
                                else{
                                    Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+filePath+"的首帧预览图保存失败！");
                                }
                            }
                            catch (OutOfMemoryError oom){
                                Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+filePath+"的首帧图片尺寸压缩时OOM了", oom);
                            }
                            catch (Exception e) {
                                Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+filePath+"的首帧生成过程中出错了，原因："+e.getMessage(), e);
                            }

                            // Reached whether or not the preview was saved; the UI-thread context
                            // from the task is passed on.
                            doSendLogic(context, toId, toName, usedFor, filePath, fileMD5);
                        }
                        else {
                            Log.e(TAG, "【SendShortVideo】要发送的短视频重命名失败！");
                            WidgetUtils.showToast(context, "短视频文件重命名失败，请检查SD卡，发送已被取消！", ToastType.INFO);
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * 实做短视频的执行发送逻辑。
     *
     * @param context 上下文
     * @param toId 消息发送目标id
     * @param toName 消息发送目标名称（目前专用于游客临时聊天的对方用户名）（*I 请确保正确）
     * @param usedFor 本次消息发送用途
     * @param filePath 要发送的短视频的全路径
     * @param fileMD5 文件的md5码
     */
    public static void doSendLogic(Context context, String toId, String toName, String usedFor, String filePath, String fileMD5) {
        // Reads the name and length from the renamed file on disk; fileLength is captured here so
        // the observer can reuse it after upload.
        File f = new File(filePath);
        final String fileName = f.getName();
        final long fileLength = f.length();

        Message cme = null;
        // One fingerprint is shared by the locally stored message and the message sent after
        // upload, tying the two together.
        String fingerPring = Protocal.genFingerPrint();
        // The local FileMeta keeps the file path for display; the one built in the observer passes
        // null for the path.
        FileMeta fileMeta = new FileMeta(fileName, fileMD5, fileLength, filePath);

        // Picks the data helper by chat type; if usedFor matches none of them, cme stays null and
        // is passed on as null.
        if(Const.CHAT_TYPE_FREIDN$CHAT.equals(usedFor)){
            cme = ChatDataHelper.addChatMessageData_outgoing(context, toId, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(fileMeta, fingerPring));
        }
        else if(Const.CHAT_TYPE_GUEST$CHAT.equals(usedFor)){
            cme = TChatDataHelper.addChatMessageData_outgoing(context, toId, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(fileMeta, fingerPring));
        }
        else if(Const.CHAT_TYPE_GROUP$CHAT.equals(usedFor)){
            cme = GChatDataHelper.addChatMessageData_outgoing(context, toId, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(fileMeta, fingerPring));
        }

        // Called from SendShortVideoHelper once upload handling succeeds; it mirrors the same
        // three-way chat-type choice to send the network message.
        Observer observerForFileUploadProcessOK = new Observer() {
            public void update(Observable o, Object arg) {
                // 文件上传完成后，发出短视频消息
                FileMeta fm = new FileMeta(fileName, fileMD5, fileLength, null);

                if(Const.CHAT_TYPE_FREIDN$CHAT.equals(usedFor)){
                    // Casts context to Activity, so callers must pass an Activity or this throws
                    // ClassCastException.
                    MessageHelper.sendShortVideoMessageAsync((Activity) context, toId, fm, fingerPring, null);
                }
                else if(Const.CHAT_TYPE_GUEST$CHAT.equals(usedFor)){
                    // Only the guest path also passes toName, which identifies the other party in
                    // a temporary chat.
                    TMessageHelper.sendShortVideoMessageAsync((Activity) context, toId, toName, fm, fingerPring, null);
                }
                else if(Const.CHAT_TYPE_GROUP$CHAT.equals(usedFor)){
                    GMessageHelper.sendShortVideoMessageAsync((Activity) context, toId, fm, fingerPring, null);
                }
            }
        };
        // 实现短视频文件的剩余处理（验重，上传等）
        SendShortVideoHelper.processShortVideoUpload(context, fileName, filePath, fileMD5, cme, observerForFileUploadProcessOK);
    }

    /**
     * 本地发送前的检查等处理。
     *
     * @return true表示本处理完成可以进入下一乘处理了，否则表示本地发送应该就此终止。
     */
    public boolean beforeSend() {
        // Stays false unless every check passes, so an exception caught below also yields false.
        boolean sucess = false;
        try {
            // Any exception from building or inspecting the file falls to the catch block and
            // shows a generic retry toast.
            File f = new File(originalPath);
            if(originalPath == null || !f.exists())
            {
                Log.w(TAG, "【SendShortVideo】要发送的短视频文件"+originalPath+"不存在，本地发送没有继续！");
                WidgetUtils.showToast(context, "短视频文件不存在，发送已被取消！", ToastType.WARN);
                return false;
            }
            else if(f.isDirectory())
            {
                Log.w(TAG, "【SendShortVideo】要发送的"+originalPath+"不是文件，本地发送没有继续！");
                WidgetUtils.showToast(context, "不是文件，发送已被取消！", ToastType.WARN);
                return false;
            }
            else if(f.length() > 52428800L || f.length() <= 0)
            {
                // Reached both for files over 52428800 bytes (50 × 1024 × 1024) and for
                // zero-length files, and the same "file too large" dialog is shown in both cases.
                Log.w(TAG, "【SendShortVideo】要发送的短视频文件"+originalPath+"大小非法，(MAX=52428800字节)，本地发送没有继续！");
                WidgetUtils.showWithDialog(context, "文件超限提示", "文件过大，当前允许最大发送"+ CommonUtils.getConvenientFileSize(52428800d, 0)+"的短视频，本次发送已取消！");
                return false;
            }
            // 该短视频的时长必须不小于1秒
            else if(originalDuration/1000<1) {
                // Duration is in milliseconds and uses integer division: 999 ms gives 0 and is
                // rejected, while 1000 ms gives 1 and passes.
                Log.w(TAG, "【SendShortVideo】要发送的短视频文件"+originalPath+"时长太短duration="+originalDuration+"毫秒(MIN=1秒)，本地发送没有继续！");
                WidgetUtils.showToast(context, "视频时间太短，发送已被取消！", ToastType.INFO);
                return false;
            }
            else
                sucess = true;
        }
        catch (Exception e) {
            Log.e(TAG, "【SendShortVideo】短视频文件发送前的检查过程中出错了！", e);
            WidgetUtils.showToast(context, "短视频文件发送失败，请重试！", ToastType.INFO);
        }
        return sucess;
    }

    /**
     * 将原始的文件用指定的MD5码重命名之。<br>
     * <p>
     * 说明：本方法的目的是根据文件的MD5值为其命起一个唯一的名字。
     *
     * @param tempFileSavedPath 原始文件的全路径
     * @param fileMd5 原始文件的MD5码
     * @param durationOfVideo 录制好的短视频文件时长
     * @return 重命名后的文件对象，逻辑出错时返回null
     */
    public static File renameUseMD5(File tempFileSavedPath, String fileMd5, long durationOfVideo)
    {
        // 要发送的文件的新名字（使用MD5码来命名）
        File fileAfterRename = null;
        // A null MD5 skips everything and returns null without deleting any file.
        if(fileMd5 != null)
        {
            try
            {
                // The new name combines the duration and the MD5, e.g. the same 5000 ms clip
                // always maps to the same name.
                String fileNameUsedMd5 = ReceivedShortVideoHelper.constructShortVideoFileName(durationOfVideo, fileMd5);
                try
                {
                    // Builds the target path in the same directory as the original, so the rename
                    // is not a move across directories.
                    fileAfterRename = new File(tempFileSavedPath.getParent() + "/" + fileNameUsedMd5);
                    // File.renameTo reports failure by returning false rather than throwing, and
                    // that case falls through to the cleanup below.
                    if(tempFileSavedPath.renameTo(fileAfterRename)) // 实施重命名
                        return fileAfterRename;
                }
                catch (Exception e)
                {
                    Log.e(TAG, "【SendShortVideo】将临时文件"+tempFileSavedPath+"重命名失败了，上传将不能继续！", e);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "【SendShortVideo】重命名短视频文临时文件的逻辑中出错了，"+e.getMessage()+"，上传将不能继续！", e);
                // fileAfterRename is still null at this point, so this returns null without
                // running the cleanup.
                return fileAfterRename;
            }
            // 以下代码是先删除最终的目标文件，再删除初始的文件
            try
            {
                // After a failed rename, both the target path and the original recording are
                // deleted so the send cannot retry with a stale file; errors here are ignored.
                fileAfterRename.delete();
                tempFileSavedPath.delete();
            }
            catch (Exception e){}
        }
        // Null signals failure to the caller, which shows a rename-failed toast and stops sending.
        return null;
    }
}
