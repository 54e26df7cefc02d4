/*
 * Manages call audio for an Activity. init gets the AudioManager and the VcController from
 * VVP2PProvider, initialises the controller with the application context and listens for headset
 * plug broadcasts. audioStart then initialises and starts audio, and release undoes init. The
 * expected order is init, audioStart, release.
 */
package com.renvovan.rainbowchat.logic.chat_friend.vv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import com.vc.core.VcController;

public class VoiceAloneProvider {

    private static final String TAG = VoiceAloneProvider.class.getSimpleName();

    private BroadcastsHandler mBoardcaseHandler = null;     //广播接收器
    protected AudioManager mAudioManager = null;
    protected VcController myController;

    protected Activity parentActivity = null;

    public VoiceAloneProvider(Activity activity)
    {
        this.parentActivity = activity;
    }

    protected void init()
    {
        mAudioManager = (AudioManager) parentActivity.getSystemService(Context.AUDIO_SERVICE);

        //VisualClientSDK 实例
        myController = VVP2PProvider.getInstance(parentActivity).getVcController();
        myController.init(parentActivity.getApplicationContext());

        /////注册广播监听
        mBoardcaseHandler = new BroadcastsHandler();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current headset
        // state at once and the speaker routing is set right away.
        parentActivity.registerReceiver(mBoardcaseHandler, filter);
    }

    protected void release()
    {
        Log.i(TAG, "RealTimeVoiceProvider.release begin...");
        // The receiver is unregistered before mAudioManager is nulled, so onReceive cannot reach a
        // null manager afterwards; the null checks let release run without init or more than once.
        if(mBoardcaseHandler != null){
            parentActivity.unregisterReceiver(mBoardcaseHandler);   //注销广播监听
            mBoardcaseHandler = null;
        }
        if(myController != null)
            myController.uninit();
        if(mAudioManager != null){
            // Speakerphone is turned back on before the manager reference is dropped.
            mAudioManager.setSpeakerphoneOn(true);
            mAudioManager = null;
        }

        Log.i(TAG, "RealTimeVoiceProvider.release end...");
    }

    protected boolean audioStart()
    {
        boolean ret = false;
        if(myController != null)
        {
            // startAudio runs only when initAudio returns true; false is also returned when init
            // has not run and myController is null.
            ret = myController.initAudio(parentActivity.getApplicationContext(),0);
            if(ret)
                myController.startAudio();
        }
        else
            Log.e(TAG, "audioStart fail,myController is null");
        return ret;
    }

    /////////////音频设备插拔事件/////////////////
    private class BroadcastsHandler extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG))
            {
                // state 1 means a headset is plugged in, so audio moves off the speaker; 0 or a
                // missing extra (default 0) turns the speaker back on.
                int state = intent.getIntExtra("state", 0);
                if (state == 1) {
                    Log.d(TAG, "broadcasts speakerphone off");
                    mAudioManager.setSpeakerphoneOn(false);
                }else {
                    Log.d(TAG, "broadcasts speakerphone on");
                    mAudioManager.setSpeakerphoneOn(true);
                }
            }
        }
    }

}
