/*
 * Drives a record-then-upload flow for a profile voice clip. A VoiceRecorder writes to a temporary
 * file while the bound views show volume, elapsed time and a rotating light animation, and the
 * finished clip goes to an UploadPVoiceProcessor whose upload step calls the subclass's
 * processUploadImpl. start() ends any earlier take, shows the recording UI and arms a max-time
 * timer before the recorder starts on a background thread. A take ends in one of three ways: the
 * send view, the cancel button (which deletes the file), or the timer firing, which stops
 * recording and asks whether to send. Subclasses supply the view lookup, closeUI and the upload
 * itself.
 */
package com.renvovan.rainbowchat.logic.profile.voice;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eva.android.DelayedHandler;
import com.eva.android.VoiceRecorder;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.file.FileHelper;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_root.sendvoice.SendVoiceHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendvoice.SendVoiceWrapper;
import com.renvovan.rainbowchat.utils.PromtHelper;

public abstract class UploadPVoiceWrapper {

    private final static String TAG = UploadPVoiceWrapper.class.getSimpleName();

    private Activity parentActivity = null;

    private ViewGroup layoutOfRecording = null;
    private Animation animLightEfect = null;
    private ImageView viewVolumn = null;
    private ImageView viewLightEfect = null;
    private TextView viewDuration = null;

    private View layoutSend = null;

    private Button btnCancel = null;


    private VoiceRecorder voiceRecorderWrapper = null;
    private DelayedHandler delayedHandler = null;

    /**
     * Order matters here: the views must exist before initListeners attaches click handlers to
     * them. Because the abstract findViewById is called from this constructor, the subclass
     * implementation runs before the subclass's own field initializers, so it must not rely on
     * them. The cleanup call uses the same "temp_" prefix that start() puts on recorded file
     * names.
     */
    public UploadPVoiceWrapper(final Activity parentActivity) {
        this.parentActivity = parentActivity;
        this.initVoiceRecorderWrapper();
        this.initViews();
        this.initListeners();

        SendVoiceWrapper.tryClearOldFilesAsync(parentActivity, 3600000L, "temp_");
    }

    protected abstract View findViewById(int id);

    public abstract void closeUI();

    /**
     * The recorder callbacks push each captured volume level to viewVolumn and each elapsed-time
     * change to viewDuration. These fields are read when a callback fires, so initViews must have
     * run before recording starts.
     */
    protected void initVoiceRecorderWrapper() {
        this.voiceRecorderWrapper = new VoiceRecorder(this.parentActivity) {
            @Override
            protected void volumnCaptured(double volumn) {
                SendVoiceWrapper.refreshVolumnAnimationToUI(viewVolumn, volumn);
            }
            @Override
            protected void durationChanged(long currentTime) {
                SendVoiceWrapper.refreshDurationToUI(SendVoiceWrapper.duraionFormatter, viewDuration, currentTime);
            }
        };
    }

    protected void initViews() {
        this.layoutOfRecording = (ViewGroup) findViewById(R.id.main_more_profile_pvoice_recording_popup_llRecording);
        this.animLightEfect  = AnimationUtils.loadAnimation(this.parentActivity, R.anim.chatting_list_view_voice_recording_light_rotate);

        this.layoutSend = findViewById(R.id.main_more_profile_pvoice_recording_popup_llSend);
        this.viewVolumn = (ImageView) findViewById(R.id.main_more_profile_pvoice_recording_popup_viewVolumn);
        this.viewLightEfect = (ImageView) findViewById(R.id.main_more_profile_pvoice_recording_popup_viewLightEfect);
        this.viewDuration = (TextView) findViewById(R.id.main_more_profile_pvoice_recording_popup_viewDuration);

        this.btnCancel = (Button) findViewById(R.id.main_more_profile_pvoice_recording_popup_btnCalcel);
    }

    protected void initListeners() {
        this.layoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVoice();
            }
        });
        this.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRecording(true);
            }
        });
    }

    /**
     * Stops without deleting, so the file survives. The path is null when nothing was recording,
     * and sendVoiceImpl turns that into a warning toast.
     */
    public void sendVoice() {
        String tempVoicePath = stop(false);

        this.closeUI();

        sendVoiceImpl(tempVoicePath);
    }

    /**
     * The duration is read after the recorder has stopped, so it reflects the finished take. The
     * processor's upload step is routed to processUploadImpl.
     */
    private void sendVoiceImpl(String tempVoicePath) {
        if(tempVoicePath != null) {
            UploadPVoiceProcessor processor = new UploadPVoiceProcessor(this.parentActivity, tempVoicePath
                    , this.voiceRecorderWrapper.getDuration()) {
                @Override
                protected void processUpload(String voiceFileNameAfterPreprocess) {
                    processUploadImpl(voiceFileNameAfterPreprocess);
                }
            };
            processor.doSend();
        }
        else {
            WidgetUtils.showToast(this.parentActivity
                , this.parentActivity.getString(R.string.main_more_profile_pvoice_upload_validpath)
                , WidgetUtils.ToastType.WARN);
        }
    }

    protected abstract void processUploadImpl(String voiceFileNameAfterPreprocess);

    /**
     * needStop is false when the recording was already stopped elsewhere, as in the time-limit
     * dialog. In that case stop(true) and its file deletion are skipped.
     */
    private void cancelRecording(boolean needStop) {
        if(needStop)
            stop(true);

        closeUI();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and touch views. Only the recorder
     * start, which builds the temp path and begins writing, runs in doInBackground.
     */
    public void start() {
        new AsyncTask<Object, Boolean, Boolean>(){
            @Override
            protected void onPreExecute() {
                // Uses stopImpl rather than stop, so any earlier take is ended and its timer
                // cleared without first hiding the UI that is about to be shown. The file from
                // that earlier take is kept.
                stopImpl(false);

                voiceRecorderWrapper.resetDuration();
                SendVoiceWrapper.refreshDurationToUI(SendVoiceWrapper.duraionFormatter, viewDuration, voiceRecorderWrapper.getDuration());
                showRecordingUI(true);

                PromtHelper.voiceRecordingPromt(parentActivity);

                // The timer is armed before the recorder starts in the background; if starting
                // fails, onPostExecute disarms it again.
                startupMaxTimeDelayer();            }

            @Override
            protected Boolean doInBackground(Object... urls) {
                try {
                    // The file name is "temp_" plus the current millisecond time, turned into a
                    // voice file name under the profile voice directory. This prefix is what the
                    // constructor's cleanup targets.
                    String tempSavedPath = UploadPVoiceHelper.getSendVoiceSavedDirHasSlash(UploadPVoiceWrapper.this.parentActivity)
                            + SendVoiceHelper.constructVoiceFileName("temp_" + System.currentTimeMillis());
                    voiceRecorderWrapper.start(tempSavedPath);
                }
                catch (Exception e){
                    Log.e(TAG, "开启录音时出错了：" + e.getMessage(), e);
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(final Boolean inOK) {
                // A null result counts as success; only an explicit false shows the failure
                // dialog. That dialog's confirm button stops with deletion and closes the UI.
                if(inOK != null && !inOK){
                    stopMaxTimeDelayer();
                    showRecordingUI(false);
                    new AlertDialog.Builder(parentActivity)
                            .setTitle(R.string.general_prompt)
                            .setMessage(parentActivity.getString(R.string.main_more_profile_pvoice_upload_startfaild))
                            .setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    stop(true);
                                    closeUI();
                                }
                            })
                            .show();
                }
            }

        }.execute();
    }

    /**
     * Returns the recorded path, or null if nothing was recording or stopping threw. With
     * deleteFile true, the returned path names a file that has already been deleted.
     */
    public String stop(boolean deleteFile) {
        String savedPath = stopImpl(deleteFile);

        showRecordingUI(false);
        SendVoiceWrapper.refreshDurationToUI(SendVoiceWrapper.duraionFormatter, viewDuration, 0);

        return savedPath;
    }
    private String stopImpl(boolean deleteFile) {
        stopMaxTimeDelayer();

        // When nothing is recording, this only clears the timer, so repeated calls simply return
        // null.
        if (this.voiceRecorderWrapper.isRecording()) {
            try
            {
                String savedPath = this.voiceRecorderWrapper.stop();
                if (deleteFile) {
                    try {
                        // A failed delete is only logged, and the path is still returned.
                        FileHelper.deleteFile(savedPath);
                    }
                    catch (Exception e){
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
                return savedPath;
            }
            catch (Exception e){
                Log.e(TAG, "停止录音时出错了：" + e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * The interpolator is set on each show and cleared on hide. The animation is also cleared, so
     * the light stops rotating while the layout is gone.
     */
    private void showRecordingUI( boolean showFlag) {
        if (showFlag) {
            this.viewLightEfect.startAnimation(this.animLightEfect);
            this.animLightEfect.setInterpolator(new LinearInterpolator());

            this.layoutOfRecording.setVisibility(View.VISIBLE);
        } else {
            this.layoutOfRecording.setVisibility(View.GONE);

            this.viewLightEfect.clearAnimation();
            this.animLightEfect.setInterpolator(null);
        }
    }

    /**
     * Any pending timer is cancelled first, so at most one is armed at a time.
     */
    private void startupMaxTimeDelayer() {
        this.stopMaxTimeDelayer();
        // Stops recording automatically once the maximum recording time has elapsed
        this.delayedHandler = new DelayedHandler(60000)
        {
            @Override
            protected void fireRun() {
                // Stops recording and hides the recording UI but keeps the file. The path is
                // captured so the dialog's send button can still use it after the user decides.
                final String tempVoicePath = UploadPVoiceWrapper.this.stop(false);

                new AlertDialog.Builder(parentActivity)
                        .setTitle(R.string.general_prompt)
                        .setMessage(parentActivity.getString(R.string.main_more_profile_pvoice_upload_timesolong_hint))
                        .setPositiveButton(parentActivity.getString(R.string.main_more_profile_pvoice_upload_timesolong_send)
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        closeUI();
                                        sendVoiceImpl(tempVoicePath);
                                    }
                                })
                        .setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                closeUI();
                                cancelRecording(false);
                            }
                        })
                        .show();
            }
        };
    }

    /**
     * Nulling the field lets later calls see that no timer is pending, so calling this twice does
     * nothing the second time.
     */
    private void stopMaxTimeDelayer() {
        if (this.delayedHandler != null) {
            this.delayedHandler.stop();
            this.delayedHandler = null;
        }
    }
}
