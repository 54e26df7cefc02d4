package com.renvovan.rainbowchat.logic.chat_friend.vv;

import android.view.View;

/**
 * 好友聊天界面中的实时语音通话（通话条）的UI及逻辑控制。
 */
public interface IRealTimeVoiceWrapper
{
	/** 通话条（通话中显示）的布局 */
	View getLayoutOfRealTimeVoiceOpr();

	/** 是否正在通话中 */
	boolean isTalking();

	/**
	 * 开始通话。
	 *
	 * @param asCaller true on the side that placed the call
	 * @param friendUid 通话对方的uid
	 * @param reserved not used (callers pass -1)
	 */
	void start(boolean asCaller, String friendUid, int reserved);

	/**
	 * 不经确认直接结束通话。
	 *
	 * @param notifyPeer true sends the end-call signal to the peer
	 */
	void stopNoConfirm(boolean notifyPeer);
}
