/*
 * The talk bar for a voice call inside a friend chat, running its audio through the
 * VoiceAloneProvider base. start and stopNoConfirm toggle the talking flag, and both ignore a
 * repeat call. start prepares and starts the audio, registers this object as the IMClientManager's
 * current call screen, and shows the bar. stopNoConfirm can send the end signal first, then
 * releases the audio, unregisters only if this object is still the registered screen, and hides
 * the bar. The peer's hang-up arrives through finish(), which stops without signalling back.
 */
package com.renvovan.rainbowchat.logic.chat_friend.vv;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.eva.android.NewAsyncTask;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;
import com.renvovan.rainbowchat.utils.PromtHelper;

import java.text.MessageFormat;

/**
 * 好友聊天界面中的实时语音通话条.
 * <p>
 * Shown in the chat layout while talking (peer name and a hang-up button); the audio goes through
 * VoiceAloneProvider. While talking it is IMClientManager's current IVideoActivity, so the peer's
 * hang-up (typeu 35) ends it; a hang-up here sends 35.
 */
public class RealTimeVoiceWrapper extends VoiceAloneProvider implements IRealTimeVoiceWrapper, IVideoActivity
{
	private final static String TAG = RealTimeVoiceWrapper.class.getSimpleName();

	private View layoutOfRealTimeVoiceOpr = null;
	private TextView viewHint = null;

	/** 通话对方的uid（通话中时） */
	private String friendUid = null;
	private boolean talking = false;

	public RealTimeVoiceWrapper(Activity activity)
	{
		super(activity);
		// All three views come from the activity, so its layout must contain them or these calls
		// fail with a null view.
		layoutOfRealTimeVoiceOpr = activity.findViewById(R.id.chatting_list_view_realTimeVoiceOprLL);
		viewHint = activity.findViewById(R.id.chatting_list_view_realTimeVoiceHintView);
		// A local hang-up notifies the peer.
		activity.findViewById(R.id.chatting_list_view_realTimeVoiceEndBtn).setOnClickListener(v -> stopNoConfirm(true));
	}

	@Override
	public View getLayoutOfRealTimeVoiceOpr()
	{
		return layoutOfRealTimeVoiceOpr;
	}

	@Override
	public boolean isTalking()
	{
		return talking;
	}

	@Override
	public void start(boolean asCaller, String friendUid, int reserved)
	{
		// A second start while talking is ignored, so the first peer stays in friendUid.
		if(talking)
			return;
		this.friendUid = friendUid;
		// talking is set before the audio starts. An audio failure is only logged, and the bar
		// still shows.
		this.talking = true;

		init();
		if(!audioStart())
			Log.w(TAG, "音频启动失败！");
		// Registering makes ObserverFactory's busy test true, so other incoming calls are
		// rejected.
		imc().setCurrentVideoChattingActivity(this);

		RosterElementEntity friendInfo = imc().getFriendsListProvider().getFriendInfoByUid2(friendUid);
		viewHint.setText(MessageFormat.format(parentActivity.getString(R.string.real_time_voice_talking)
				, friendInfo != null ? friendInfo.getNickNameWithRemark() : friendUid));
		layoutOfRealTimeVoiceOpr.setVisibility(View.VISIBLE);
		Log.d(TAG, "实时语音通话开始（"+(asCaller ? "主叫" : "被叫")+"），对方："+friendUid);
	}

	@Override
	public void stopNoConfirm(boolean notifyPeer)
	{
		// The guard makes stopping twice harmless, for example a peer hang-up arriving after a
		// local one.
		if(!talking)
			return;
		talking = false;

		// The end signal is sent before friendUid is cleared below.
		if(notifyPeer)
			sendEndChatting(friendUid);
		release();
		IMClientManager imc = imc();
		// The registration is cleared only if no other call screen has replaced this one since.
		if(imc != null && imc.getCurrentVideoChattingActivity() == this)
			imc.setCurrentVideoChattingActivity(null);
		layoutOfRealTimeVoiceOpr.setVisibility(View.GONE);
		friendUid = null;
	}

	/** 发送"结束实时语音通话"指令（typeu 35）. */
	private void sendEndChatting(final String to)
	{
		// The application context is passed to the background send instead of the activity.
		final Context appContext = parentActivity.getApplicationContext();
		RosterElementEntity localRee = (imc() == null ? null : imc().getLocalUserInfo());
		final String localUid = (localRee == null ? null : localRee.getUser_uid());
		// Nothing is sent without a peer or without a logged-in user.
		if(to == null || localUid == null)
			return;

		new NewAsyncTask<Object, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Object... params)
			{
				return RealTimeVoiceMessageHelper.sendRealTimeVoice$EndChatting_from$a(appContext, to, localUid);
			}

			@Override
			protected void onPostExecute(Integer code)
			{
				// A non-zero code is only logged; the local call has already ended.
				if(code != 0)
					Log.w(TAG, "结束实时语音通话的指令发送失败，code="+code);
			}
		}.execute();
	}

	private IMClientManager imc()
	{
		return MyApplication.getInstance2().getIMClientManager();
	}

	/** Toast and (optionally) the end tone: the bar is about to close. */
	@Override
	public void showHint(String hint, boolean playEndPrompt)
	{
		// The end tone plays before the toast when asked.
		if(playEndPrompt)
			PromtHelper.playendPromt(parentActivity);
		WidgetUtils.showToast(parentActivity, hint, WidgetUtils.ToastType.INFO);
	}

	/** The peer ended the call: stop without notifying it. */
	@Override
	public void finish()
	{
		// false keeps this side from sending an end signal back to the peer that already hung up.
		stopNoConfirm(false);
	}

	/** A voice call has no video to switch. */
	@Override
	public void switchToVoiceOnly(boolean fromPeer)
	{
	}

	/**
	 * Also a no-op, like switchToVoiceOnly.
	 */
	@Override
	public void switchToVoiceAndVideo(boolean fromPeer)
	{
	}
}
