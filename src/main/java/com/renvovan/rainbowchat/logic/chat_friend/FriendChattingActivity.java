/*
 * Drives a one-to-one chat screen with a single friend, identified by the uid read from the
 * launching Intent. The parent activity's creation hooks are overridden to read that uid, build
 * the message list and its adapter, and register observers for live status, file uploads, received
 * gifts and incoming voice or video requests. The observers set in onResume are cleared in
 * onPause; the message-list and live-status observers and the remark broadcast receiver are
 * released in onDestroy. Input controls toggle the face board, the "more functions" panel and
 * voice recording. Results from the pickers those panels open come back through onActivityResult,
 * dispatched by request code.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.eva.android.ArrayListObservable;
import com.eva.android.ObserverMain;
import com.eva.android.ToolKits;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.gift.GiftsToolsPopupWindow;
import com.renvovan.rainbowchat.logic.chat_friend.impl.MoreUIWrapperX;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ObserverFactory;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ReSendHelper;
import com.renvovan.rainbowchat.logic.chat_friend.vv.IRealTimeVoiceWrapper;
import com.renvovan.rainbowchat.logic.chat_friend.vv.RealTimeVoiceWrapper;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VoiceCallOutDialog;
import com.renvovan.rainbowchat.logic.chat_root.AbstractChattingActivity;
import com.renvovan.rainbowchat.logic.chat_root.AbstractChattingListAdapter;
import com.renvovan.rainbowchat.logic.chat_root.face.FaceBoardView;
import com.renvovan.rainbowchat.logic.chat_root.impl.AbstractMoreUIWrapper;
import com.renvovan.rainbowchat.logic.chat_root.impl.UnreadMessageBallonWrapper;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.sendfile.SendFileHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.SendImageWrapper;
import com.renvovan.rainbowchat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.renvovan.rainbowchat.permission2.PermissionManager;
import com.renvovan.rainbowchat.utils.BroadcastToolKits;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 好友聊天界面。
 */
public class FriendChattingActivity extends AbstractChattingActivity {
	/**
	 * Log tag, also used by the remark-change receiver and the live-status observer.
	 */
	private static final String TAG = FriendChattingActivity.class.getSimpleName();

	/** 语音录制按钮 */
	private Button btnSendVoice = null;
	/** 点击返回键，即回到好友列表界面 */
	private Button btnBackToFriends = null;
	/** 查看好友信息按钮 */
	private Button btnSeeMore = null;
	/** 发送按钮 */
	private Button btnSend;
	/** “更多功能”按钮 */
	private Button btnOpenPlusFunctions;
	/** 语音录制时弹出的动画对话窗口 */
	private SendVoiceDialog sendVoiceDialog = null;
	/** 主界面聊天的那个几个显示消息的控件的列表数据适配器 */
	private FriendChattingListAdapter	listAdapter;
	/** ListView控件，显示消息的那一块 */
	private ListView					listView;
	/** 未读消息气泡的包装对象 */
	private UnreadMessageBallonWrapper unreadMessageBallonWrapper = null;
	/** 聊天消息集合 */
	private ArrayListObservable<Message> chattingDatas = null;
	/** 消息集合的数据观察者（用于接收到新消息时刷新UI用） */
	private ObserverMain chattingDatasObserver = null;
	/** 顶部对方昵称显示的TextView对象 */
	private TextView viewNickName;
	/** 好友在线状态显示的TextView对象 */
	private TextView viewLiveStatus;
	/** 当前好友聊天界面上，好友的uid */
	private String friendUIDForInit = null;
	/** 聊天界面的根布局 */
	private LinearLayout layoutChattingRoot = null;

	/** 静音状态图标View */
	private ImageView viewSilentIco;
	/** 本界面是否因收到实时语音聊天请求而被打开 */
	private boolean startupRealTimeVoiceBeCallingForInit = false;
	/** 收到该实时语音聊天请求时的时间 */
	private long startupRealTimeVoiceBeCallingTimeForInit = 0;

	/**
	 * 好友在线、离线状态实时通知监听器。
	 *
	 * @see RosterElementEntity#addLiveStatusChangeObs(Observer)
	 */
	private final ObserverMain friendsLiveStatusChangeObs = createFriendsLiveStatusChangeObs();
	/**
	 * 好友备注修改的广播接收者。
	 */
	private BroadcastReceiver friendRemarkChangedBR = null;

	/** 展示 更多功能 的布局容器 */
	private FrameLayout layoutbottomContent =  null;

	/**
	 * “更多功能”控件的包装类。
	 */
	private AbstractMoreUIWrapper moreUIWrapper =  null;

	/**
	 * 表情按钮控件对象实例。
	 */
	private Button btnOpenFace = null;
	/**
	 * 输入框控件实例。
	 */
	private EditText 	txtMsg;
	/**
	 * 表情面板控件对象实例。
	 */
	private FaceBoardView faceBoardView;
	
	
	/**
	 * 礼物小窗口实例对象.
	 */
	private GiftsToolsPopupWindow giftsToolsPopupWindow = null;

	/** 发送图片时的UI控制对象 */
	private SendImageWrapper menuWindowForSendPic = null;
	/**
	 * 收到礼物时的UI更新观察者实例.
	 */
	private Observer receivedGiftObserverForCommonUI = new ObserverFactory.ReceivedGiftObserverForCommonUI(this);
	
	/**
	 * 实时语音对话的UI、逻辑控制包装对象.
	 */
	private IRealTimeVoiceWrapper realTimeVoiceWrapper = null;

	/** 实时语音聊天请求通知监听器 */
	private Observer realTimeVoiceChatRequestObserver = null;

	/** 实时视频聊天请求通知监听器 */
	private final Observer viodeoChatRequestObserver = new ObserverFactory. ViodeoChatRequestObserver(this);

	/**
	 * 文件上传状态变化事件监听者.
	 */
	private ObserverMain fileStatusChangedObserver = createFileStatusChangedObserver();

    /**
	 * 【父类方法重写】：添加初始化自己所需的额外事情.
	 *
	 * @see AbstractChattingActivity#onCreate(Bundle)
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// 设置当前聊天类型为好友聊天类型
    	this.chatType = 0;

		// chatType is assigned before super.onCreate so the value is already in place while the
		// parent's creation runs.
		super.onCreate(savedInstanceState);
		
		// 设置新收到礼物时的UI更新观察者
		imc().getTransDataListener().setReceivedGiftObserverForCommonUI(receivedGiftObserverForCommonUI);

		if(giftsToolsPopupWindow != null) 
			giftsToolsPopupWindow.forParentResume();
	}

	/**
	 * 【父类方法重写】：添加初始化自己所需的额外事情.
	 *
	 * @see AbstractChattingActivity#onResume()
	 */
	@Override
    protected void onResume() {
    	// Each listener set below is global to the IM client, so it is re-installed on every
    	// resume and cleared again in onPause. Only the chat screen in front then receives voice,
    	// video and upload events.
    	super.onResume();

		// 静音状态提示修改
		viewSilentIco.setVisibility(!PreferencesToolkits.isChatMsgToneOpen(this,friendUIDForInit)?View.VISIBLE:View.GONE);

    	// 设置当前打开的聊天窗口对象
    	imc().setCurrentFrontChattingUserUID(friendUIDForInit);

		// 设置视频聊天请求通知监听器
		imc().getTransDataListener().setViodeoChatRequestObserver(viodeoChatRequestObserver);
		// 设置实时语音聊天请求通知监听器
		imc().getTransDataListener().setRealTimeVoiceChatRequestObserver(realTimeVoiceChatRequestObserver);
		
		// 添加“好友在线或离线”事件的监听器
		RosterElementEntity.addLiveStatusChangeObs(friendsLiveStatusChangeObs);
		
		// 为文件上传状态变化事件添加监听者
		imc().getBigFileUploadManager().setFileStatusChangedObserver(fileStatusChangedObserver);
		
    	// 清除当前好友聊天界面对应的“未读消息数”
    	imc().getAlarmsProvider().resetFlagNum(4, friendUIDForInit, 0, true);
    	
		// 刷新界面上“好友在线状态”的UI显示
		this.refreshLiveStatusUIAuto();
    }

    /**
     * 【父类方法重写】：添加初始化自己所需的额外事情.
     *
     * @see AbstractChattingActivity#onPause()
     */
	@Override
	protected void onPause() {
		// Clearing the front chatting uid lets incoming messages for this friend be treated as
		// background messages while the screen is not visible.
		super.onPause();

		// 清除当前正在聊天的好友UID
		imc().setCurrentFrontChattingUserUID(null);
		
		// 取消视频聊天请求通知监听器
		imc().getTransDataListener().setViodeoChatRequestObserver(null);
		// 取消实时语音聊天请求通知监听器
		imc().getTransDataListener().setRealTimeVoiceChatRequestObserver(null);
		
		// 取消文件上传状态变化事件监听者
		imc().getBigFileUploadManager().setFileStatusChangedObserver(null);

		// The recording dialog is only hidden here, so it can be shown again later; onDestroy
		// dismisses it for good.
		if (sendVoiceDialog != null)
			sendVoiceDialog.hide();
	}

	/**
	 * 【父类方法重写】：添加初始化自己所需的额外事情.
	 *
	 * @see AbstractChattingActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// 结束可能正在进行的实时语音聊天
		realTimeVoiceWrapper.stopNoConfirm(true);

		// The dialog is created lazily on the first voice-button press, so it may still be null
		// here.
		if (sendVoiceDialog != null)
			sendVoiceDialog.dismiss();

		// The adapter is created in initViews, but the null check keeps teardown from failing if
		// the screen was closed before that ran.
		if(listAdapter != null) {
			listAdapter.forParentDestraoy();
		}

		// Removes the message-list observer and the live-status observer. The live-status observer
		// is added in every onResume but removed only here.
		deInitToFriend(friendUIDForInit);
		
		// Undoes the gift observer installed in onCreate so gift events stop reaching this
		// destroyed screen.
		imc().getTransDataListener().setReceivedGiftObserverForCommonUI(null);
		if(giftsToolsPopupWindow != null) giftsToolsPopupWindow.forParentPause();
		
		// Unregisters the receiver that initBroadCastReciever stored in friendRemarkChangedBR.
		BroadcastToolKits.friendRemarkChanged_UNREGISTER(this, friendRemarkChangedBR);
		
		// The parent teardown runs last so the cleanup above can still use imc() and the views.
		super.onDestroy();
	}

	/**
	 * 实时语音聊天进行中时，需用户确认后才结束聊天并关闭界面.
	 */
	@Override
	public void finish() {
		// Every close path comes through here: the back button, the "not a friend" dialog and a
		// 2002 result from the chat info screen. So while a voice call is active, the user is
		// always asked to confirm before the screen closes.
		if (realTimeVoiceWrapper != null && realTimeVoiceWrapper.isTalking()) {
   			// Closing is deferred to the dialog's positive button; choosing "no" keeps both the
   			// call and the screen.
   			new AlertDialog.Builder(this)
			.setTitle(R.string.general_prompt)
			.setMessage(getString(R.string.real_time_chat_end_chatting))
			.setPositiveButton(R.string.general_yes, (DialogInterface dialog, int which) -> {
				// The call is stopped before the screen finishes, so no call is left running once
				// the activity is gone.
				realTimeVoiceWrapper.stopNoConfirm(true);
				// super.finish is called directly so this override's confirmation check is not run
				// a second time.
				FriendChattingActivity.super.finish();
			})
			.setNegativeButton(getString(R.string.general_no), null)
			.show();
		}
		else {
			// No call is in progress, so the screen closes at once.
			super.finish();
		}
	}


    /**
     * 【父类方法重写】：根据Intent参数初始化.
     *
     * @see AbstractChattingActivity#initDataFromIntent()
     */
	@Override
	protected void initDataFromIntent() {
		// Index 0 is the friend uid, 1 a Boolean saying the screen was opened by an incoming voice
		// request, and 2 the Long time that request arrived. Unboxing throws NullPointerException
		// if either of the last two is null.
		super.initDataFromIntent();
		
		// 解析Intent已传过来的参数
		ArrayList intentDatas = IntentFactory.parseChatIntent(this.getIntent());
		// 从传过来的参数中得到聊天时传过来的聊天好友Uid
		this.friendUIDForInit = (String)intentDatas.get(0);
		// Read by initViews to decide whether to show the incoming voice request window straight
		// away.
		this.startupRealTimeVoiceBeCallingForInit = (Boolean)intentDatas.get(1);
		// Compared against the current time in initViews to detect a request that has already
		// timed out.
		this.startupRealTimeVoiceBeCallingTimeForInit = (Long)intentDatas.get(2);
		// toId is set to the friend uid; toName stays null, and the title is filled later from the
		// roster in initToFriend.
		this.toId = this.friendUIDForInit;
		this.toName = null;
	}

	/**
	 * 【父类方法重写】：初始化界面组件.
	 *
	 * @see AbstractChattingActivity#initViews(Bundle)
	 */
 	@Override
	protected void initViews(Bundle savedInstanceState) {
    	// The views must be found before the helper initializers below run, because they read
    	// listView, viewNickName and viewLiveStatus.
    	super.initViews(savedInstanceState);

		// 初始化布局
		this.setContentView(R.layout.chatting_list_view);
		// The text input is shared by the send button, the face board and the panel toggles.
		this.txtMsg = this.findViewById(R.id.chatting_list_view_msgEdit);
		this.btnSendVoice = this.findViewById(R.id.chatting_list_view_voiceRecordBtn);
		this.btnSend = this.findViewById(R.id.chatting_list_view_sendBtn);
		this.btnOpenPlusFunctions = this.findViewById(R.id.chatting_list_view_plusBtn);
		viewNickName = this.findViewById(R.id.chatting_list_view_nickNameView);
		viewSilentIco = this.findViewById(R.id.chatting_list_view_silentIconView);
		viewLiveStatus = this.findViewById(R.id.chatting_list_view_liveStatusView);
		this.btnBackToFriends = this.findViewById(R.id.chatting_list_view_backToFriendsBtn);
		this.btnSeeMore = this.findViewById(R.id.chatting_list_view_seeMoreBtn);
		// The root layout is passed to SendImageWrapper below.
		this.layoutChattingRoot = this.findViewById(R.id.chatting_list_view_rootLL);
		// Container into which the "more functions" panel is placed.
		this.layoutbottomContent = this.findViewById(R.id.chatting_list_view_bottomContentFL);

		// The adapter created next is bound to this list, so it must be found first.
		this.listView = this.findViewById(R.id.chatting_list_view_listView);

		// 初始化一些组件
		this.initListViewAndAdapter();
		// Must follow initListViewAndAdapter, because initToFriend hands the loaded messages to
		// listAdapter.
		this.initToFriend();
		////////////////////////////////////////////////////////////////
		// 初始化实时语音聊天监听器
		realTimeVoiceWrapper = new RealTimeVoiceWrapper(this);
		// The wrapper is created first because this observer is built from its voice-operation
		// layout and the wrapper itself.
		realTimeVoiceChatRequestObserver = new ObserverFactory.RealTimeVoiceChatRequestObserver(this, realTimeVoiceWrapper.getLayoutOfRealTimeVoiceOpr(), realTimeVoiceWrapper);
		// 本聊天界面打开后，根据需要来直接调用此监听器以自动显示语音聊天请求窗口
		if(this.startupRealTimeVoiceBeCallingForInit) {
			// 收到请求已超过26秒，则认为该语音聊天请求已超时
			if((System.currentTimeMillis() - this.startupRealTimeVoiceBeCallingTimeForInit) > 26000) {
				// The request is treated as timed out when more than 26000 ms have passed. For
				// example, a request at time T opened at T+30000 gives 30000 > 26000, so this
				// dialog is shown instead of the call window.
				new AlertDialog.Builder(this.self())
				.setTitle($$(R.string.general_prompt))
				.setMessage($$(R.string.real_time_chat_be_request_from_notification_timeout_hint))
				.setPositiveButton($$(R.string.real_time_chat_be_request_from_notification_timeout_hint_btn), (DialogInterface dialog, int whichButton) -> {
					// The fixed reply text is sent with the String overload, so the input box is
					// neither read nor cleared.
					FriendChattingActivity.this.sendPlainTextMessageImpl($$(R.string.real_time_chat_be_request_from_notification_timeout_hint_message), null);
				})
				.setNegativeButton($$(R.string.general_cancel), null)
				.show();
			}
			else {
				// 没超时就直接显示出语音通话请求界面
				if(realTimeVoiceChatRequestObserver != null)
					realTimeVoiceChatRequestObserver.update(null, this.friendUIDForInit);
			}
		}
		////////////////////////////////////////////////////////////////
		// 初始化用于发送图片功能的包装对象
		menuWindowForSendPic = new SendImageWrapper(this, layoutChattingRoot, friendUIDForInit, Const.CHAT_TYPE_FREIDN$CHAT);
		
		////////////////////////////////////////////////////////////////
		// “更多功能”UI
		initChatFunctionsUI();
		
		////////////////////////////////////////////////////////////////
		// 初始化表情功能
		this.initFaceUI();
	}

 	/**
      * 【父类方法重写】：初始化监听器.
      *
      * @see AbstractChattingActivity#initListeners()
      */
	@Override
    protected void initListeners()	{
		// 当用户点击顶部的好友昵称，也可以转到好友信息界面，二者效果相同
		android.view.View.OnClickListener lisToSeeFriendInfo = (v) ->
				gotoChatInfoActivity(self(), friendUIDForInit, viewNickName.getText().toString());
		// 当用户点击在线状态、好友昵称或“查看更多”按钮，会使用户转到好友信息界面
		viewLiveStatus.setOnClickListener(lisToSeeFriendInfo);
		// The nickname, the live status and the "see more" button all share one listener, which
		// opens the chat info screen with request code 1015.
		viewNickName.setOnClickListener(lisToSeeFriendInfo);
		// onActivityResult handles that request; a 2002 result closes this chat.
		btnSeeMore.setOnClickListener(lisToSeeFriendInfo);

    	// 绑定底部的发送按钮事件，一经点击马上进行消息发送哦
        btnSend.setOnClickListener((v) ->
				doSendTextMessage());

		// 绑定底部的回到好友界面
		btnBackToFriends.setOnClickListener((v) -> finish());

		// 绑定底部的“语音”按钮事件，点击能转至“按住说话”状态
		btnSendVoice.setOnClickListener((v) -> PermissionManager.requestPermission_RECORD_AUDIO(self(), (o, arg) -> {
				// to show real ListView
				listAdapter.showLastItem();

				// Voice recording starts only after the record-audio permission is granted, and
				// the dialog is built once and then reused.
				if (sendVoiceDialog == null)
					sendVoiceDialog = new SendVoiceDialog(FriendChattingActivity.this, friendUIDForInit, Const.CHAT_TYPE_FREIDN$CHAT);
				// The list is scrolled to its last item first, so the newest messages stay in view
				// behind the dialog.
				sendVoiceDialog.show();
			}, null));

		// Binds the panel toggles, the input box and the list-touch handling.
		initChatFunctionsLisnter();
		
    	// The parent's shared list listeners are attached after the local ones.
    	super.initListViewListenersImpl(this, this.listView, this.listAdapter);
	}

	/**
	 * 初始化主消息列表 （List）及其适配器.
	 */
	private void initListViewAndAdapter() {
		// data.
		if (chattingDatas == null)
			chattingDatas = new ArrayListObservable<>();

		// Tapping the unread balloon jumps to the newest message. The adapter's onScrollToBottom
		// then resets the balloon count.
		unreadMessageBallonWrapper = new UnreadMessageBallonWrapper(this, R.id.chatting_list_view_unreadBallonBtn) {
			@Override
			protected void fireOnClickBallon() {
				// Guards the short window before listAdapter is assigned on the next lines.
				if(listAdapter !=null)
					listAdapter.showLastItem();
			}
		};

		// data adapter
		this.listAdapter = new FriendChattingListAdapter(this, listView, friendUIDForInit);
		// Until initToFriend replaces chattingDatas, the adapter's getChattingDatas returns the
		// empty placeholder created above, because that method reads the field at call time.
		listView.setAdapter(listAdapter);
	}

	/**
	 * 初始化表情控件，给表情按钮绑定监听器等.
	 */
	private void initFaceUI() {
		// Both views come from the content view set in initViews, so this must run after
		// setContentView.
		btnOpenFace = this.findViewById(R.id.chatting_list_view_openFaceBtn);

		faceBoardView = this.findViewById(R.id.i_faceboard);

		// The face board inserts the chosen emoticons into the same input box used by the send
		// button.
		faceBoardView.setInputEt(txtMsg);

    	// The parent's face handling is bound before the show and hide callbacks below are
    	// attached.
    	super.initFaceListenersImpl(this, faceBoardView, txtMsg);
    	
		// The face board and the "more functions" panel share the bottom area, so showing faces
		// hides that panel.
		faceBoardView.setOnToolBoxListener(new FaceBoardView.OnToolBoxListener() {
			@Override
			public void onShowFace() {
				// 隐藏“更多功能”界面
				moreUIWrapper.hide();
				// to show real ListView
				listAdapter.showLastItem();
				// While faces are shown, the face button switches to a keyboard icon and switches
				// back in onHideFace.
				btnOpenFace.setBackgroundResource(R.drawable.chat_keyboard_btn);
			}
			@Override
			public void onHideFace() {
				// to show real ListView
				listAdapter.showLastItem();
				// The icon goes back to the face symbol once the board closes.
				btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
			}
		});
		

		// One listener from the face board toggles the face layout on each press.
		btnOpenFace.setOnClickListener(faceBoardView.getFunctionBtnListener(FaceBoardView.LAYOUT_TYPE_FACE));
	}

	/**
	 * 初始化“更多功能”切换面板UI的效果，将点击事件告诉用户.
	 */
	private void initChatFunctionsUI() {
		// Each action id runs its feature and then hides the panel; an id not listed does nothing
		// and leaves the panel open.
		this.moreUIWrapper = new MoreUIWrapperX(this, layoutbottomContent) {
			@Override
			protected void fireChatFunctionsAction(int actionId) {
				switch (actionId)
				{
					// 相册
					case 1:
						// The chosen photo is returned through
						// menuWindowForSendPic.onParantActivityResult.
						menuWindowForSendPic.doChoosePhoto();
						// The panel is hidden right away, even if the picker has not opened yet.
						hide();
						break;
					// 拍照
					case 2:
						// Both photo paths go through the same wrapper.
						menuWindowForSendPic.doTakePhoto();
						hide();
						break;
					// 实时语音聊天
					case 3:
						// The call starts only in the permission callback, while the panel is
						// hidden at once.
						PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(FriendChattingActivity.this, (o, arg) -> doRealtimeVoiceChat(), null);
						hide();
						break;
					// 视频聊天
					case 4:
						// The call is gated on camera and record-audio permission together.
						PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(FriendChattingActivity.this, (o, arg) -> doRealtimeVideoChat(), null);
						hide();
						break;
					// 礼物功能
					case 5:
						// The gift window is created on first use.
						doShowGiftsToolsPopupWindow();
						hide();
						break;
					// 文件
					case 6:
						// The chosen file comes back under request code 1004, which
						// onActivityResult passes to SendFileHelper.
						SendFileHelper.openFileChooser(FriendChattingActivity.this);

						hide();
						break;
					// 短视频
					case 7:
						// Request code 1006 is matched in onActivityResult, which passes the
						// recording to onActivityResult_shortVideoRecordComplete.
						PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(FriendChattingActivity.this, (o, arg) -> ActivityCompat.startActivityForResult(self(), IntentFactory.createShortVideoRecordActivityIntent(FriendChattingActivity.this), 1006, null)
								, null);
						hide();
						break;
					// 名片
					case 8:
						// Request code 1011 brings the selected contact back to
						// onActivityResult_contactSelectedComplete.
						ActivityCompat.startActivityForResult(self(), IntentFactory.createUserChooseActivityIntent(FriendChattingActivity.this, 0, Const.CHAT_TYPE_FREIDN$CHAT, friendUIDForInit), 1011, null);
						hide();
						break;
					// 位置
					case 9:
						// Request code 1013 below brings the chosen location back to
						// onActivityResult_locationSelectedComplete.
						Intent intent = IntentFactory.createGetLocationActivityIntent(FriendChattingActivity.this);

						ActivityCompat.startActivityForResult(self(), intent, 1013, null);
						hide();
						break;
				}
			}
		};
	}

	/**
	 * 初始化”更多功能“、输入框、消息列表等组件的监听器.
	 */
	private void initChatFunctionsLisnter() {
		// The keyboard is hidden before the panel toggles, so the list measures its final height
		// once and does not jump.
		btnOpenPlusFunctions.setOnClickListener((v) -> {
			// 先隐藏掉输入法（有利于判断list的最终高度，防止跳闪）
			ToolKits.hideInputMethod(FriendChattingActivity.this, txtMsg);

			// 切换更多功能面板的显示
			moreUIWrapper.auto();

			// 折叠“表情”面板
			faceBoardView.hideLayout();

			// to show real ListView
			listAdapter.showLastItem();
		});
		
		// 消息编辑框的点击事件
		txtMsg.setOnClickListener((v) -> {
			// auto show bottom one item
			listAdapter.showLastItem();

			// 如果“更多功能”面板此时是展开状态，则收起它
			moreUIWrapper.hide();
		});
		// 消息编辑框的焦点变化事件
		txtMsg.setOnFocusChangeListener((v, hasFocus) -> {
			// 当输入框获得焦点后，如果是“更多功能”面板此时是展开状态，则收起它
			if(hasFocus)
				moreUIWrapper.hide();
		});
		// The send and plus buttons occupy the same spot; this watcher keeps exactly one of them
		// visible.
		txtMsg.addTextChangedListener(new TextWatcher() {
			// beforeTextChanged still sees the old text, but afterTextChanged runs last, so the
			// buttons end up matching the new text.
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count)
			{
				// 自动判断并切换“发送”、“更多”两个按钮
				autoSwitchSendAndPlusBtn();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				// 自动判断并切换“发送”、“更多”两个按钮
				autoSwitchSendAndPlusBtn();
			}
			@Override
			public void afterTextChanged(Editable s)
			{
				// 自动判断并切换“发送”、“更多”两个按钮
				autoSwitchSendAndPlusBtn();
			}

			/**
			 * 自动判断并切换“发送”、“更多”两个按钮.
			 */
			private void autoSwitchSendAndPlusBtn()
			{
				// Typing "a" shows send and hides plus. Clearing the box, as the send success
				// callback does, shows plus again.
				String txt = txtMsg.getText().toString();
				if(txt != null && txt.length() >0){
					btnSend.setVisibility(View.VISIBLE);
					btnOpenPlusFunctions.setVisibility(View.GONE);
				}
				else
				{
					btnSend.setVisibility(View.GONE);
					btnOpenPlusFunctions.setVisibility(View.VISIBLE);
				}
			}
		});

		// 触摸消息列表时收起软键盘及各面板
		this.listView.setOnTouchListener((v, event) -> {
			// Down, up and move all collapse the keyboard and both panels; other actions are
			// ignored.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
					// 当用户点击了聊天记录列表的部分时自动隐藏掉软键盘
					ToolKits.hideInputMethod(FriendChattingActivity.this, txtMsg);

					// 当用户点击聊天记录列表时自动隐藏掉“更多功能”面板
					moreUIWrapper.hide();

					// 折叠“表情”面板
					faceBoardView.hideLayout();
					break;
			}
			return false;
		});
	}

	/**
	 * 初始化广播接收者.
	 *
	 * @see #friendRemarkChangedBR
	 */
	@Override
	protected void initBroadCastReciever() {
		// The receiver is kept in friendRemarkChangedBR so onDestroy can unregister that same
		// instance.
		super.initBroadCastReciever();
		
		BroadcastToolKits.friendRemarkChanged_REGISTER(this, (friendRemarkChangedBR = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
            	// 好友的user_uid
            	String friendUid = intent.getStringExtra("friend_uid");
            	// 好友的昵称（有备注就使用备注）
            	String friendNicknameWithRemark = intent.getStringExtra("friend_nickname_with_remark");
            	
            	// The broadcast is sent for remark changes on any friend; only a matching uid
            	// updates this title.
            	Log.i(TAG, "【好友备注更新】收到 (friendUid=" + friendUid + "，friendNicknameWithRemark=" + friendNicknameWithRemark +") 已修改完成的广播通知！");
            	
            	// 是当前好友聊天窗口中的好友备注被修改，对应的好友聊天窗口昵称更新显示起来
            	if(friendUid != null && friendUid.equals(FriendChattingActivity.this.friendUIDForInit)) {
            		// When a friend has a remark, the broadcast carries that remark in place of
            		// the nickname, so the title follows it.
            		FriendChattingActivity.this.updateTitle(friendNicknameWithRemark);
            		Log.i(TAG, "【好友备注更新】当前聊天界面标题更新成功！");
            	}
            }
        }));
	}

	/**
	 * 好友在线和离线状态变化时的监听器实例.
	 *
	 * @return a friends live status change obs
	 * @see #friendsLiveStatusChangeObs
	 */
	private ObserverMain createFriendsLiveStatusChangeObs() {
		// Built during field initialization, before onCreate. This is allowed because it only
		// creates the object; the views it touches are used only once events arrive after
		// registration in onResume.
		return new ObserverFactory.FriendLiveStatusChangeObs() {
			@Override
			protected void fireOnline(String nickName, String friendUid) {
				// The observer is registered through RosterElementEntity's static list, so it
				// hears about every friend. refreshLiveStatusUI drops the other uids.
				refreshLiveStatusUI(friendUid, true);
				Log.i(TAG, MessageFormat.format($$(R.string.chat_friend_on_line), nickName));
			}

			@Override
			protected void fireOffline(String nickName, String friendUid) {
				// Going offline only changes the status text and icon; the chat stays usable.
				refreshLiveStatusUI(friendUid, false);
				Log.d(TAG, MessageFormat.format($$(R.string.chat_friend_off_line), nickName));
			}};
	}

	/**
	 * 文件上传状态变化事件监听者的创建.
	 *
	 * @return
	 * @see #fileStatusChangedObserver
	 */
	private ObserverMain createFileStatusChangedObserver() {
		// Also created at field initialization. listAdapter is read only when an upload event
		// arrives, which happens after registration in onResume.
		return new ObserverMain() {
			@Override
			public void updateInMain(Observable observable, Object data) {
				// 文件上传状态变化时更新界面
				listAdapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * 进行实时音频对话控制的对话框创建与显示.
	 */
	private void doRealtimeVoiceChat()
	{
		// The roster lookup may return null when the uid is no longer a friend; that case falls
		// through to the offline toast.
		RosterElementEntity friendRee = imc().getFriendsListProvider().getFriendInfoByUid2(friendUIDForInit);
		// 正在实时语音聊天中，不能再发起
		if(this.realTimeVoiceWrapper != null && this.realTimeVoiceWrapper.isTalking()) {
			// A second call is refused while one is active, as in doRealtimeVideoChat.
			new AlertDialog.Builder(self())
			.setTitle($$(R.string.general_faild))
			.setMessage($$(R.string.real_time_chat_request_at_real_time_voice_chating_for_source))
			.setPositiveButton($$(R.string.general_got_it), null)
			.show();
		}
		// 好友在线，则发起语音聊天请求
		else if(friendRee != null && friendRee.isOnline())	{
			// 好友同意后再开始实时语音聊天
			new VoiceCallOutDialog(self(), friendUIDForInit){
				@Override
				protected void fireWhenFriendAccept() {
					// The call wrapper starts only after the friend accepts in the outgoing call
					// dialog.
					realTimeVoiceWrapper.start(true, friendUIDForInit, -1);
				}

				@Override
				protected void fireEndExtra() {
				}
			}.show();
		}
		else{
			// The toast takes the friend's name from the title view, so it shows the remark when
			// one is set.
			WidgetUtils.showToast(self(), MessageFormat.format($$(R.string.general_lover_offline), String.valueOf(viewNickName.getText())), WidgetUtils.ToastType.WARN);
		}

	}

	/**
	 * 进行视频聊天控制的对话框创建与显示.
	 */
	private void doRealtimeVideoChat()
	{
		// The online check for video happens in gotoRealtimeVideoChatCall, which is also usable
		// without an instance.
		if(this.realTimeVoiceWrapper != null && this.realTimeVoiceWrapper.isTalking()) {
			new AlertDialog.Builder(self())
			.setTitle($$(R.string.general_faild))
			.setMessage($$(R.string.real_time_chat_request_at_real_time_voice_chating_for_source))
			.setPositiveButton($$(R.string.general_got_it), null)
			.show();
		}
		else {
			// The title text is passed as the display name for the offline toast.
			gotoRealtimeVideoChatCall(this, friendUIDForInit, String.valueOf(viewNickName.getText()));
		}
	}

    /**
     * 进行和好友的文本消息聊天消息发送.
     */
	private void doSendTextMessage() {
		// The input is cleared only when sending succeeds. Clearing it also fires the text
		// watcher, which brings the plus button back.
		this.sendPlainTextMessageImpl((o, arg) -> txtMsg.setText(""));
	}

	/**
	 * 显示礼物UI窗口.
	 */
	public void doShowGiftsToolsPopupWindow() {
		// 1，初始化礼物UI
		if(giftsToolsPopupWindow == null) {
			// The window is built once per screen. Later calls reuse it, so the gift data is
			// loaded only on the first display.
			giftsToolsPopupWindow = new GiftsToolsPopupWindow(false, this, friendUIDForInit);
			
			// The window is prepared before its data is loaded.
			giftsToolsPopupWindow.forParentResume();
			giftsToolsPopupWindow.loadGiftsData();
		}
		// 2，显示礼物UI
		int showOffX = 0;
		// Zero offsets place the window at the bottom centre. btnOpenPlusFunctions only supplies
		// the window token.
		int showOffY = 0;
		giftsToolsPopupWindow.showAtLocation(btnOpenPlusFunctions, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, showOffX, showOffY);
	}


	/**
	 * 发送输入框中的文本消息.
	 */
	protected void sendPlainTextMessageImpl(Observer sucessObs)
	{
		// Reads the current input text; an empty box is still handed to the sender.
		this.sendPlainTextMessageImpl(txtMsg.getText().toString(), sucessObs);
	}
	
	/**
	 * 发送文本消息.
	 */
	public void sendPlainTextMessageImpl(String message, Observer sucessObs)
	{
		// Sending is asynchronous; sucessObs runs only on success and may be null, as in the
		// timeout reply.
		MessageHelper.sendPlainTextMessageAsync(this,this.friendUIDForInit, message, sucessObs);
	}

	/**
	 * 初始化聊天界面中，跟对方有关的东西.
	 */
	private void initToFriend() {
		// A null entry means the uid is no longer in the friends list.
		RosterElementEntity friendRee = imc().getFriendsListProvider().getFriendInfoByUid2(friendUIDForInit);
		// Not a friend: the dialog closes the screen, and no messages or observers are set up.
		if(friendRee == null) {
			// 对方已不是好友
			new AlertDialog.Builder(self())
					.setTitle($$(R.string.general_prompt))
					.setMessage(ToolKits.i18n(this, R.string.chat_has_been_not_lover_hint, friendUIDForInit))
					.setPositiveButton($$(R.string.general_got_it), (DialogInterface dialog, int which) -> finish())
					.show();
		}
		else {
			// 标题
			updateTitle(friendRee.getNickNameWithRemark());

			// 在线、离线状态提示
			this.refreshLiveStatusUI(friendUIDForInit, friendRee.isOnline());

			// 聊天记录数据的观察者
			chattingDatasObserver = this.createChattingDatasObserver();
			// 取得聊天记录数据
			chattingDatas = imc().getMessagesProvider().getMessages(this, friendRee.getUser_uid());

			// Registered only for the list loaded here, which is the same provider list
			// deInitToFriend fetches again to remove it.
			chattingDatas.addObserver(chattingDatasObserver);

			// The adapter gets the list's backing data; later changes arrive through
			// chattingDatasObserver.
			listAdapter.setListData(chattingDatas.getDataList());
			// When an @ message is highlighted, the list stays at that message instead of jumping
			// to the bottom.
			listAdapter.notifyDataSetChanged();

			// "@"消息高亮
			boolean isHighlighted = doHighlightOnceMessage(listView);
			// “@”消息不用滑到底部
			if(!isHighlighted) {
				// 刷新后自动滚动到底部
				listAdapter.showLastItem();
			}

		}
	}

	/**
	 * 聊天记录数据的注册观察者的创建工厂方法.
	 *
	 * @return
	 */
	private ObserverMain createChattingDatasObserver()
	{
		// updateInMain runs on the main thread, so the list can be refreshed directly.
		return new ObserverMain()
		{
			// A null update only refreshes the list; scrolling and the balloon are left alone.
			@Override
			protected void updateInMain(Observable observable, Object data)
			{
				// 强制刷新
				listAdapter.notifyDataSetChanged();

				// 刷新列表成功后，根据情况滚动到底部
				if(data != null)
				{
					// Outgoing: always scroll to the end. Incoming while scrolled up: the balloon
					// grows by one for adds only. Incoming while the last row is visible: scroll
					// to keep following.
					ArrayListObservable.UpdateDataToObserver<Message> udto = (ArrayListObservable.UpdateDataToObserver<Message>)data;
					// 传过来的时候已说明该消息是本人发的，则刷新列表后不显示“未读消息提醒”，而是直接滑到底部
					if(udto.getExtraData() != null && udto.getExtraData().isOutgoing())
					{
						// auto scroll to end(bottom) when refresh complete
						if(listAdapter != null)
							listAdapter.showLastItem();
					}
					// 对方再发消息过来时
					else
					{
						// 并且如果此时列表的最后一行没有显示，就显示“未读消息”气泡
						if (!listAdapter.isLastItemVisible())
						{
							// Removals or other updates made while scrolled up do not change the
							// balloon count.
							if (udto != null &&
									udto.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add &&
									unreadMessageBallonWrapper != null)
								unreadMessageBallonWrapper.addUnreadCount(1);
						}
						// 否则（当前列表已自动滑到底了），则滚动到最后一行
						else
						{
							// auto scroll to end(bottom) when refresh complete
							if(listAdapter != null)
								listAdapter.showLastItem();
						}
					}
				}
			}
		};
	}

	/**
	 * 更新界面标题的显示.
	 *
	 * @param nicknameWithRemark 好友昵称
	 */
	private void updateTitle(String nicknameWithRemark){
		// Called at start-up with the roster name and later by the remark-change receiver.
		viewNickName.setText(nicknameWithRemark);
	}

	/**
	 * 退出和好友的聊天界面时的最后处理
	 *
	 * @param friendUIDForInit
	 */
	private void deInitToFriend(String friendUIDForInit) {
		// 取消对该好友聊天记录数据的观察
		chattingDatas = imc().getMessagesProvider().getMessages(this, friendUIDForInit);
		// The list is fetched again by uid, so the observer is removed from whichever list the
		// provider now holds for this friend.
		if (chattingDatas != null)
		{
			// The observer is null when initToFriend took the "not a friend" path.
			if (chattingDatasObserver != null)
				chattingDatas.removeObserver(chattingDatasObserver);
		}

		// 取消对“好友在线、离线状态变化”的监听
		RosterElementEntity.removeLiveStatusChangeObs(friendsLiveStatusChangeObs);
	}

	/**
	 * 根据好友列表中的数据刷新界面上好友的在线状态显示.
	 */
	private void refreshLiveStatusUIAuto()
	{
		// Run on every resume, so a status change missed while paused is still shown.
		RosterElementEntity friendRee = imc().getFriendsListProvider().getFriendInfoByUid2(friendUIDForInit);
		// An unknown uid is shown as offline.
		if(friendRee != null)
			this.refreshLiveStatusUI(friendUIDForInit, friendRee.isOnline());
		else
			this.refreshLiveStatusUI(friendUIDForInit, false);

	}

	/**
	 * 刷新界面上好友在线与否的状态显示.
	 *
	 * @param uid
	 * @param online
	 */
	private void refreshLiveStatusUI(String uid, boolean online)
	{
		// 当前界面的“好友在线状态”被修改时
		if(uid != null && uid.equals(friendUIDForInit))
		{
			// The text and the left icon change together, so they never disagree.
			if(online) {
				viewLiveStatus.setText(R.string.chat_activity_livestatus_onlie_desc);
				WidgetUtils.setDrawLeft(self(), R.drawable.sns_friend_list_form_item_status_online_ico2, viewLiveStatus);
			}
			else
			{
				viewLiveStatus.setText(R.string.chat_activity_livestatus_offline_desc);
				WidgetUtils.setDrawLeft(self(), R.drawable.sns_friend_list_form_item_status_offline_ico2, viewLiveStatus);
			}
		}
	}


	/**
	 * 各子界面返回结果的处理.
	 */
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data)
	{
		// The parent's handling runs first; the branches below then route each request code to the
		// helper that started it.
		super.onActivityResult(requestCode, resultCode, data);

		// 相册或拍照
		if (requestCode == 1001 || requestCode == 1002) {
			// Photo and camera results both go back to the image wrapper that launched them.
			menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, data);
		}
		// 礼物功能界面返回
		else if (requestCode == 1003){
			// The result data is not used; the gift window only refreshes.
			if(giftsToolsPopupWindow != null) giftsToolsPopupWindow.forParentAvtivityResult();
		}
		// 大文件
		else if (requestCode == 1004){
			// Both this branch and the short-video branch send to this friend as a friend chat.
			SendFileHelper.onParantActivityResult(this, requestCode, resultCode, data, Const.CHAT_TYPE_FREIDN$CHAT, friendUIDForInit, null);
		}
		// 短视频
		else if (requestCode == 1006){
			super.onActivityResult_shortVideoRecordComplete(data);
		}
		// 用户选择回调
		else if (requestCode == 1011) {
			onActivityResult_contactSelectedComplete(this, listAdapter, data);
		}
		// 位置选择
		else if (requestCode == 1013) {
			super.onActivityResult_locationSelectedComplete(this, data);
		}
		// 聊天信息界面返回
		else if (requestCode == 1015) {
			// Result 2002 from the chat info screen closes the chat through finish, so the call
			// confirmation still applies.
			if(resultCode == 2002) {
				finish();
			}
		}
	}
    
    /**
     * Lets the parent refresh the list without knowing this adapter's concrete type.
     */
    @Override
    protected void notifyListDataSetChanged()
    {
    	listAdapter.notifyDataSetChanged();
    }

	/**
	 * 好友聊天消息处理适配类.
	 * 本类是{@link AbstractChattingListAdapter}的实现类，针对单聊
	 * 跟有关的业务做了适配处理！
	 */
    private class FriendChattingListAdapter extends AbstractChattingListAdapter
    {
    	/**
    	 * The last constructor argument is passed to the parent adapter as true.
    	 */
    	public FriendChattingListAdapter(Activity context, ListView theListViewBtContact, String tempChatUIDForInit)
    	{
    		// Being an inner class, the adapter reads the activity's chattingDatas and
    		// friendUIDForInit directly.
    		super(context, theListViewBtContact, tempChatUIDForInit, true);
    	}

		/**
		 * Returns the field at call time, so it follows the replacement made in initToFriend.
		 */
		@Override
		protected ArrayListObservable<Message> getChattingDatas()
		{
			return chattingDatas;
		}

		/**
		 * Only outgoing messages are sent. Type 1 is sent as an image and type 2 as voice; any
		 * other type is ignored.
		 */
		@Override
		protected void sendImageOrVoiceMessageAsyncImpl(int msgType, boolean isOutgoing, String imageOrVoiceFileName, String fingerPring)
		{
			// Incoming messages are not sent again.
			if (isOutgoing)
			{
				// 图片消息
				if (msgType == 1)
				{
					// Both branches pass a null callback, so there is no success handling here.
					MessageHelper.sendImageMessageAsync((Activity) context,friendUIDForInit, imageOrVoiceFileName, fingerPring, null);

				} 
				// 语音消息
				else if (msgType == 2)
				{
					// Voice files go through the same MessageHelper path as images.
					MessageHelper.sendVoiceMessageAsync((Activity) context,friendUIDForInit, imageOrVoiceFileName, fingerPring, null);
				}
			}
		}
		
		/**
		 * Reaching the bottom means every message has been seen, so the unread balloon resets.
		 */
		@Override
		protected void onScrollToBottom()
		{
			// Guards against a scroll event arriving before the balloon wrapper is assigned.
			if(unreadMessageBallonWrapper != null) {
				unreadMessageBallonWrapper.resetUnreadCount();
			}
		}

		/**
		 * Re-sending uses the parent adapter's friendUID field rather than the activity's uid.
		 */
		@Override
		protected void reSendImpl(Message entity) {
			// The adapter's context is cast to Activity for ReSendHelper.
			ReSendHelper.reSend((Activity) context, entity, this.friendUID);
		}

    }// end FriendChattingListAdapter

	// ---------------------------------------------------------------------------------------------------------
	// 页面跳转
	// ---------------------------------------------------------------------------------------------------------

	public static void gotoChatInfoActivity(final Activity activity, String theChatForFriendUid, String theChatForFriendNickName) {
		// Request code 1015 is matched by this activity's onActivityResult when called from here;
		// a 2002 result then closes the chat.
		activity.startActivityForResult(IntentFactory.createChatInfoIntent(activity, theChatForFriendUid,theChatForFriendNickName), 1015);
	}

	/**
	 * 转至视频通话界面
	 */
	public static void gotoRealtimeVideoChatCall(final Activity context, String friendUid, String friendNickName) {
		// Being static, this uses the application instance instead of imc() to look up the friend.
		RosterElementEntity friendRee = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(friendUid);
		// 好友在线，则发起视频聊天请求
		if(friendRee != null && friendRee.isOnline()) {
			// Offline or unknown friends get a warning toast instead of the call screen.
			context.startActivity(IntentFactory.createVideoCallOutIntent(context, friendUid));
		}
		else {
			// The toast text is formatted with the supplied nickname.
			WidgetUtils.showToast(context, ToolKits.i18n(context, R.string.general_lover_offline, friendNickName), WidgetUtils.ToastType.WARN);
		}
	}
}
