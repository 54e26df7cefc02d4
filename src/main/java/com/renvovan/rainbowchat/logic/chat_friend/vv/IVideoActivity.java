package com.renvovan.rainbowchat.logic.chat_friend.vv;

/**
 * 当前正在进行的音视频（或实时语音）聊天界面，由对方发来的通话指令驱动
 * （见IMClientManager.setCurrentVideoChattingActivity）。
 */
public interface IVideoActivity
{
	/**
	 * UI提示。
	 *
	 * @param hint 提示文本
	 * @param playEndPrompt true plays the call-end tone too
	 */
	void showHint(String hint, boolean playEndPrompt);

	/** 关闭通话界面（对方已结束通话）。 */
	void finish();

	/**
	 * 切换到纯语音通话。
	 *
	 * @param fromPeer true when the peer asked for it (no signal is sent back)
	 */
	void switchToVoiceOnly(boolean fromPeer);

	/**
	 * 切换回音视频通话。
	 *
	 * @param fromPeer true when the peer asked for it (no signal is sent back)
	 */
	void switchToVoiceAndVideo(boolean fromPeer);
}
