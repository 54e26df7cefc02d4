/*
 * Runs the shared voice preprocessing step on a freshly recorded clip. When that step succeeds, it
 * plays the send prompt and hands the preprocessed file name to the subclass's processUpload. The
 * name comes back through an Observer callback and is held in a field until the upload call.
 */
package com.renvovan.rainbowchat.logic.profile.voice;

import android.content.Context;

import com.renvovan.rainbowchat.logic.chat_root.sendvoice.SendVoiceProcessor;
import com.renvovan.rainbowchat.utils.PromtHelper;

import java.util.Observable;
import java.util.Observer;

public abstract class UploadPVoiceProcessor {
    private final static String TAG = UploadPVoiceProcessor.class.getSimpleName();

    private Context context = null;
    private String tempVoicePath = null;
    private long duration = 0;


    /**
     * Only the Observer passed to beforeSend sets this. It stays null if that callback has not run
     * by the time processUpload is called.
     */
    private String processedFileName = null;

    public UploadPVoiceProcessor(Context context, String tempVoicePath, long duration) {
        this.context = context;
        this.tempVoicePath = tempVoicePath;
        this.duration = duration;
    }

    public void doSend() {
        boolean beforeSendOK = SendVoiceProcessor.beforeSend(this.context, this.tempVoicePath, this.duration, 1
                , new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        processedFileName = (String)data;
                    }
                });

        if(beforeSendOK) {
            PromtHelper.voiceSendPromt(context);

            processUpload(processedFileName);
        }
    }

    protected abstract void processUpload(String voiceFileNameAfterPreprocess);

}
