/*
 * Shows and sends messages for one group whose gid and name come from the intent. The message list
 * belongs to the groups message provider: initToGroup attaches an observer that refreshes the list
 * and either follows new messages to the bottom or counts them in an unread bubble, and onDestroy
 * removes it. onResume binds, and onPause unbinds, the state that only the screen in front should
 * hold: the front group id in the IM client manager, the file upload observer and the speech-ban
 * observer; onResume also clears this group's unread count. Text is refused while the per-group
 * ProhibitSpeechChecker reports a ban, and each send that reaches the callback is counted by it.
 * Panel actions start other screens with request codes that onActivityResult routes back to the
 * matching send helper.
 */
package com.renvovan.rainbowchat.logic.chat_group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.logic.chat_group.impl.GMoreUIWrapperX;
import com.renvovan.rainbowchat.logic.chat_group.impl.ProhibitSpeechChecker;
import com.renvovan.rainbowchat.logic.chat_group.impl.ProhibitSpeechCheckerProvider;
import com.renvovan.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GReSendHelper;
import com.renvovan.rainbowchat.logic.chat_root.AbstractChattingActivity;
import com.renvovan.rainbowchat.logic.chat_root.AbstractChattingListAdapter;
import com.renvovan.rainbowchat.logic.chat_root.face.FaceBoardView;
import com.renvovan.rainbowchat.logic.chat_root.impl.AbstractMoreUIWrapper;
import com.renvovan.rainbowchat.logic.chat_root.impl.UnreadMessageBallonWrapper;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.sendfile.SendFileHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.SendImageWrapper;
import com.renvovan.rainbowchat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.renvovan.rainbowchat.network.http.async.QueryGroupInfo;
import com.renvovan.rainbowchat.permission2.PermissionManager;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 群聊天界面（也用于世界频道，其gid为"-1"）。
 */
public class GroupChattingActivity extends AbstractChattingActivity
{
	private Button btnBack = null;
	private Button btnMore = null;
	private TextView viewGroupName = null;
	private ImageView viewSilentIco = null;
	/** 禁言中时显示的提示（含倒计时） */
	private TextView viewProhibitHint = null;
	/**
	 * Counts incoming messages that arrive while the list is scrolled up; the adapter's
	 * onScrollToBottom resets it and a tap on the bubble scrolls down.
	 */
	private UnreadMessageBallonWrapper unreadMessageBallonWrapper = null;

	private ListView listView = null;
	private GroupChattingListAdapter listAdapter = null;

	private Button btnSendVoice = null;
	private EditText txtMsg = null;
	private Button btnSend = null;
	private Button btnOpenFace = null;
	private FaceBoardView faceBoardView = null;
	private Button btnOpenPlusFunctions = null;
	private LinearLayout layoutChattingRoot = null;
	private FrameLayout layoutbottomContent = null;
	private AbstractMoreUIWrapper moreUIWrapper = null;

	private SendImageWrapper menuWindowForSendPic = null;
	private SendVoiceDialog sendVoiceDialog = null;

	/** 本群的聊天消息（来自GroupsMessagesProvider） */
	private ArrayListObservable<Message> chattingDatas = null;
	private ObserverMain chattingDatasObserver = null;

	/**
	 * The gid also serves as toId and as the key for the tone setting, alarms, ban checker and
	 * message list; the name is replaced by refreshTitle when the group cache has a newer one.
	 */
	private String gidForInit = null;
	private String gnameForInit = null;

	/** 本群的防刷屏检查器（由Provider持有，界面关闭后状态依然保留） */
	private ProhibitSpeechChecker prohibitSpeechChecker = null;
	/** 禁言状态变化时更新界面的观察者 */
	private final Observer prohibitObserver = createProhibitObserver();

	/** 文件上传状态变化时刷新列表 */
	private final ObserverMain fileStatusChangedObserver = createFileStatusChangedObserver();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// 聊天类型：群聊（须在父类onCreate前设置）
		this.chatType = 2;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// 群名可能已在群信息界面或经系统通知改变
		refreshTitle();
		// The silent icon shows only when the message tone for this gid is turned off.
		viewSilentIco.setVisibility(PreferencesToolkits.isChatMsgToneOpen(this, gidForInit) ? View.GONE : View.VISIBLE);

		// 记住当前正在前台聊天的群
		imc().setCurrentFrontGroupChattingGroupID(gidForInit);
		// Registered only while in front and cleared in onPause, so the observer, which uses
		// listAdapter without a check, only runs after initViews.
		imc().getBigFileUploadManager().setFileStatusChangedObserver(fileStatusChangedObserver);

		// 清除未读数
		if(isWorldChat())
			imc().getAlarmsProvider().getBBSAlarmData().resetFlagNum(true);
		else
			imc().getAlarmsProvider().resetFlagNum(9, gidForInit, 0, true);

		// While paused no ban notices arrive, so the next line shows the current state on resume;
		// a countdown shows its seconds again only on its next tick.
		prohibitSpeechChecker.setProhibitObserver(prohibitObserver);
		refreshProhibitHint(prohibitSpeechChecker.isProhibit() ? "您发言过于频繁，暂时被禁言！" : null);

		// "显示群成员昵称"设置可能已改变
		listAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Undoes each binding made in onResume, in the same order.
		imc().setCurrentFrontGroupChattingGroupID(null);
		imc().getBigFileUploadManager().setFileStatusChangedObserver(null);
		prohibitSpeechChecker.setProhibitObserver(null);

		// Only hidden, not dismissed, because the dialog object is kept and reused by the voice
		// button; onDestroy dismisses it.
		if(sendVoiceDialog != null)
			sendVoiceDialog.hide();
	}

	@Override
	protected void onDestroy()
	{
		// The dialog outlives pauses, so it is dismissed here when the screen goes away.
		if(sendVoiceDialog != null)
			sendVoiceDialog.dismiss();
		if(listAdapter != null)
			listAdapter.forParentDestraoy();

		// 消息列表由Provider持有，须去掉本界面的观察者
		if(chattingDatas != null && chattingDatasObserver != null)
			chattingDatas.removeObserver(chattingDatasObserver);

		super.onDestroy();
	}

	@Override
	protected void initDataFromIntent()
	{
		super.initDataFromIntent();

		// Index 0 is the gid and index 1 the group name.
		ArrayList<String> datas = IntentFactory.parseGroupChatIntent(getIntent());
		this.gidForInit = datas.get(0);
		this.gnameForInit = datas.get(1);
		this.toId = this.gidForInit;
		// Group messages have a target id but no target name.
		this.toName = null;

		// onResume and sendPlainTextMessage use the checker without a null check, so it is fetched
		// here from the gid.
		this.prohibitSpeechChecker = ProhibitSpeechCheckerProvider.getInstance().getProhibitSpeechChecker(gidForInit);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		super.initViews(savedInstanceState);

		setContentView(R.layout.groupchat_chatting_list_view);

		this.btnBack = findViewById(R.id.groupchat_chatting_list_view_backBtn);
		this.btnMore = findViewById(R.id.groupchat_chatting_list_view_seeMoreBtn);
		this.viewGroupName = findViewById(R.id.groupchat_chatting_list_view_groupNameView);
		this.viewSilentIco = findViewById(R.id.groupchat_chatting_list_view_silentIconView);
		this.viewProhibitHint = findViewById(R.id.groupchat_chatting_list_view_prohibitHintView);
		this.txtMsg = findViewById(R.id.groupchat_chatting_list_view_msgEdit);
		this.btnSendVoice = findViewById(R.id.groupchat_chatting_list_view_sendVoiceBtn);
		this.btnSend = findViewById(R.id.groupchat_chatting_list_view_sendBtn);
		this.btnOpenPlusFunctions = findViewById(R.id.groupchat_chatting_list_view_plusBtn);
		this.listView = findViewById(R.id.groupchat_chatting_list_view_listView);
		this.layoutChattingRoot = findViewById(R.id.chatting_list_view_rootLL);
		this.layoutbottomContent = findViewById(R.id.groupchat_chatting_list_view_bottomContentFL);

		// 世界频道没有群信息可看
		btnMore.setVisibility(isWorldChat() ? View.GONE : View.VISIBLE);

		// The adapter is created before the image wrapper and panels, and initToGroup at the end
		// fills it.
		initListViewAndAdapter();

		// Handles picking and taking photos; their results, request codes 1001 and 1002, come back
		// through onActivityResult.
		this.menuWindowForSendPic = new SendImageWrapper(this, layoutChattingRoot, gidForInit, Const.CHAT_TYPE_GROUP$CHAT);

		// Runs before initFaceUI, because the face board's onShowFace calls moreUIWrapper.hide.
		initChatFunctionsUI();
		initFaceUI();

		// 须在适配器创建之后
		initToGroup();
	}

	@Override
	protected void initListeners()
	{
		// Both the group name and the more button open the group info screen; in the world channel
		// the tap does nothing.
		View.OnClickListener lisToSeeGroupInfo = v -> {
			if(!isWorldChat())
				QueryGroupInfo.gotoWatchGroupInfo(self(), gidForInit, null);
		};
		viewGroupName.setOnClickListener(lisToSeeGroupInfo);
		btnMore.setOnClickListener(lisToSeeGroupInfo);

		btnBack.setOnClickListener(v -> finish());

		// The voice dialog is only built after record permission is granted, and then reused on
		// later taps.
		btnSendVoice.setOnClickListener(v -> PermissionManager.requestPermission_RECORD_AUDIO(self(), (o, arg) -> {
			listAdapter.showLastItem();
			if(sendVoiceDialog == null)
				sendVoiceDialog = new SendVoiceDialog(self(), gidForInit, Const.CHAT_TYPE_GROUP$CHAT);
			sendVoiceDialog.show();
		}, null));

		// 输入框在发送成功后才清空
		btnSend.setOnClickListener(v -> sendPlainTextMessage((o, arg) -> txtMsg.setText("")));

		initChatFunctionsLisnter();
		// The base class wires the list's own listeners using this adapter.
		super.initListViewListenersImpl(this, listView, listAdapter);
	}

	private void initListViewAndAdapter()
	{
		// Starts as an empty list so the adapter has data; initToGroup replaces it with the
		// provider's list for this group.
		if(chattingDatas == null)
			chattingDatas = new ArrayListObservable<>();

		// A tap on the bubble scrolls to the newest message, which in turn clears the count
		// through onScrollToBottom.
		this.unreadMessageBallonWrapper = new UnreadMessageBallonWrapper(this, R.id.groupchat_chatting_list_view_unreadBallonBtn)
		{
			@Override
			protected void fireOnClickBallon()
			{
				if(listAdapter != null)
					listAdapter.showLastItem();
			}
		};

		this.listAdapter = new GroupChattingListAdapter(this, listView, gidForInit);
		listView.setAdapter(listAdapter);
	}

	private void initFaceUI()
	{
		this.btnOpenFace = findViewById(R.id.groupchat_chatting_list_view_openFaceBtn);
		this.faceBoardView = findViewById(R.id.i_faceboard);
		// Faces picked on the board are written into the message input.
		this.faceBoardView.setInputEt(txtMsg);

		super.initFaceListenersImpl(this, faceBoardView, txtMsg);

		faceBoardView.setOnToolBoxListener(new FaceBoardView.OnToolBoxListener()
		{
			@Override
			public void onShowFace()
			{
				// Only one bottom panel shows at a time: opening the faces hides the plus panel.
				moreUIWrapper.hide();
				listAdapter.showLastItem();
				btnOpenFace.setBackgroundResource(R.drawable.chat_keyboard_btn);
			}

			@Override
			public void onHideFace()
			{
				listAdapter.showLastItem();
				btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
			}
		});

		// The face button's listener comes from the board itself and toggles the face layout.
		this.btnOpenFace.setOnClickListener(this.faceBoardView.getFunctionBtnListener(FaceBoardView.LAYOUT_TYPE_FACE));
	}

	private void initChatFunctionsUI()
	{
		this.moreUIWrapper = new GMoreUIWrapperX(this, layoutbottomContent)
		{
			@Override
			protected void fireChatFunctionsAction(int actionId)
			{
				// Each case starts its action and then hides the panel; the request codes used
				// here (1006, 1011, 1013) must match those checked in onActivityResult.
				switch (actionId)
				{
					case MORE_ACTION_ID_IMAGE:
						menuWindowForSendPic.doChoosePhoto();
						hide();
						break;
					case MORE_ACTION_ID_PHOTO:
						menuWindowForSendPic.doTakePhoto();
						hide();
						break;
					case MORE_ACTION_ID_FILE:
						SendFileHelper.openFileChooser(GroupChattingActivity.this);
						hide();
						break;
					case MORE_ACTION_ID_SHORTVIDEO:
						// The recorder opens only after camera and record permissions are granted,
						// but the panel hides right away either way.
						PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(GroupChattingActivity.this, (o, arg) ->
								ActivityCompat.startActivityForResult(self(), IntentFactory.createShortVideoRecordActivityIntent(GroupChattingActivity.this), 1006, null)
								, null);
						hide();
						break;
					case MORE_ACTION_ID_CONTACT:
						ActivityCompat.startActivityForResult(self(), IntentFactory.createUserChooseActivityIntent(GroupChattingActivity.this, 0, Const.CHAT_TYPE_GROUP$CHAT, gidForInit), 1011, null);
						hide();
						break;
					case MORE_ACTION_ID_LOCATION:
						ActivityCompat.startActivityForResult(self(), IntentFactory.createGetLocationActivityIntent(GroupChattingActivity.this), 1013, null);
						hide();
						break;
					default:
						break;
				}
			}
		};
	}

	private void initChatFunctionsLisnter()
	{
		// Hides the keyboard and the face board and toggles the plus panel, so the three never
		// overlap.
		btnOpenPlusFunctions.setOnClickListener(v -> {
			ToolKits.hideInputMethod(GroupChattingActivity.this, txtMsg);
			moreUIWrapper.auto();
			faceBoardView.hideLayout();
			listAdapter.showLastItem();
		});

		txtMsg.setOnClickListener(v -> {
			listAdapter.showLastItem();
			moreUIWrapper.hide();
		});
		txtMsg.setOnFocusChangeListener((v, hasFocus) -> {
			if(hasFocus)
				moreUIWrapper.hide();
		});
		// All three callbacks run the same check, so the buttons follow each edit, including the
		// clearing after a send.
		txtMsg.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				autoSwitchSendAndPlusBtn();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				autoSwitchSendAndPlusBtn();
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				autoSwitchSendAndPlusBtn();
			}

			/** 有文本时显示"发送"，否则显示"+" */
			private void autoSwitchSendAndPlusBtn()
			{
				// Example: the first typed character makes hasText true, showing send and hiding
				// plus; clearing the input after a send brings plus back.
				boolean hasText = txtMsg.getText().toString().length() > 0;
				btnSend.setVisibility(hasText ? View.VISIBLE : View.GONE);
				btnOpenPlusFunctions.setVisibility(hasText ? View.GONE : View.VISIBLE);
			}
		});

		// 触摸消息列表时收起软键盘及各面板
		listView.setOnTouchListener((v, event) -> {
			// Returns false so the list still scrolls and handles taps after the keyboard and
			// panels are closed.
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					ToolKits.hideInputMethod(GroupChattingActivity.this, txtMsg);
					moreUIWrapper.hide();
					faceBoardView.hideLayout();
					break;
				default:
					break;
			}
			return false;
		});
	}

	/**
	 * 显示本群的聊天记录（须在listAdapter创建后调用）。
	 */
	private void initToGroup()
	{
		this.viewGroupName.setText(gnameForInit);

		// The observer is created before it is added to the provider's list for this gid, which
		// replaces the empty one made in initListViewAndAdapter.
		this.chattingDatasObserver = createChattingDatasObserver();
		this.chattingDatas = imc().getGroupsMessagesProvider().getMessages(this, gidForInit);
		this.chattingDatas.addObserver(this.chattingDatasObserver);

		// The adapter reads the provider list's backing data directly, so later changes need only
		// a notify.
		this.listAdapter.setListData(this.chattingDatas.getDataList());
		this.listAdapter.notifyDataSetChanged();

		// 从搜索结果进入时高亮该消息，否则滚到最后
		if(!doHighlightOnceMessage(listView))
			listAdapter.showLastItem();
	}

	/** 用本地群缓存中的最新群名刷新标题 */
	private void refreshTitle()
	{
		// Falls back to the current name when the group is not cached or its name is null.
		GroupEntity ge = imc().getGroupsProvider().getGroupInfoByGid(gidForInit);
		if(ge != null && ge.getG_name() != null)
			gnameForInit = ge.getG_name();
		viewGroupName.setText(gnameForInit);
	}

	private ObserverMain createChattingDatasObserver()
	{
		return new ObserverMain()
		{
			@Override
			protected void updateInMain(Observable observable, Object data)
			{
				// Every change refreshes the list first; with no update data nothing scrolls and
				// nothing is counted.
				listAdapter.notifyDataSetChanged();
				if(data == null)
					return;

				// The cast assumes the provider sends UpdateDataToObserver with each change that
				// carries data.
				ArrayListObservable.UpdateDataToObserver<Message> udto = (ArrayListObservable.UpdateDataToObserver<Message>) data;
				// 自己发的消息直接滚到底部
				if(udto.getExtraData() != null && udto.getExtraData().isOutgoing())
				{
					// Own messages always jump to the bottom, wherever the user had scrolled.
					listAdapter.showLastItem();
				}
				// 别人的消息：已在底部则跟随，否则累计未读气泡
				else if(!listAdapter.isLastItemVisible())
				{
					// Example: scrolled up, two incoming adds raise the bubble by 2; other update
					// types leave the count alone.
					if(udto.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add && unreadMessageBallonWrapper != null)
						unreadMessageBallonWrapper.addUnreadCount(1);
				}
				else
				{
					// Already at the bottom, the list follows the new message.
					listAdapter.showLastItem();
				}
			}
		};
	}

	private ObserverMain createFileStatusChangedObserver()
	{
		return new ObserverMain()
		{
			@Override
			protected void updateInMain(Observable observable, Object data)
			{
				// 只在onResume后注册，此时listAdapter已存在
				listAdapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * 禁言通知：int[]{0,-1}开始禁言，int[]{2,剩余秒数}倒计时，int[]{1,-1}解禁。
	 */
	private Observer createProhibitObserver()
	{
		return new ObserverMain()
		{
			@Override
			protected void updateInMain(Observable observable, Object data)
			{
				// Element 0 is the notice type; element 1 holds the remaining seconds only for the
				// countdown notice.
				int[] what = (int[]) data;
				if(what[0] == ProhibitSpeechChecker.OBSERVER_NOTIFY_TYPE_PROHIBITNOW)
				{
					// The ban length shown comes from the checker's constant, not from the notice.
					refreshProhibitHint("您发言过于频繁，已被禁言" + ProhibitSpeechChecker.AUTO_PROHIBIT_COUNTER_COUNT + "秒！");
					WidgetUtils.showToast(GroupChattingActivity.this, "您发言过于频繁，已被禁言！", WidgetUtils.ToastType.WARN);
				}
				else if(what[0] == ProhibitSpeechChecker.OBSERVER_NOTIFY_TYPE_PROHOBITREMAIN)
				{
					refreshProhibitHint("禁言中，" + what[1] + "秒后解除");
				}
				else if(what[0] == ProhibitSpeechChecker.OBSERVER_NOTIFY_TYPE_UNPROHIBITNOW)
				{
					refreshProhibitHint(null);
				}
			}
		};
	}

	/** hint为null时隐藏禁言提示 */
	private void refreshProhibitHint(String hint)
	{
		viewProhibitHint.setText(hint);
		// A null hint hides the bar; any text shows it.
		viewProhibitHint.setVisibility(hint == null ? View.GONE : View.VISIBLE);
	}

	/**
	 * 发送输入框中的文本（禁言中不发送）。
	 */
	protected void sendPlainTextMessage(final Observer sucessObs)
	{
		// Refused sends keep the typed text and are not counted by the checker.
		if(prohibitSpeechChecker.isProhibit())
		{
			WidgetUtils.showToast(this, "您发言过于频繁，请稍后再试！", WidgetUtils.ToastType.WARN);
			return;
		}

		// updateForSend runs in the same callback that clears the input, so a send that never
		// reaches the callback is not counted.
		GMessageHelper.sendPlainTextMessageAsync(this, gidForInit, txtMsg.getText().toString(), (o, arg) -> {
			// 每条发出的消息都计入防刷屏检查
			prohibitSpeechChecker.updateForSend();
			if(sucessObs != null)
				sucessObs.update(o, arg);
		});
	}

	/**
	 * 群主可撤回任何人的消息且不受时间限制（世界频道没有群主）。
	 */
	@Override
	protected boolean messageCanBeRevoke(Message message)
	{
		// Every condition must hold for the owner rule; otherwise the base class decides, so
		// non-owners and the world channel keep the normal rule.
		if(message != null && !message.isControl() && message.getFingerPrintOfParent() != null
				&& !isWorldChat() && GroupsProvider.isThisGroupOwner(gidForInit))
			return true;
		return super.messageCanBeRevoke(message);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Routes each result by the request code used when its screen was started; unknown codes
		// are ignored.
		if(requestCode == 1001 || requestCode == 1002)
			menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, data);
		else if(requestCode == 1004)
			SendFileHelper.onParantActivityResult(this, requestCode, resultCode, data, Const.CHAT_TYPE_GROUP$CHAT, gidForInit, null);
		else if(requestCode == 1006)
			super.onActivityResult_shortVideoRecordComplete(data);
		else if(requestCode == 1011)
			onActivityResult_contactSelectedComplete(this, listAdapter, data);
		else if(requestCode == 1013)
			super.onActivityResult_locationSelectedComplete(this, data);
		// 群信息界面：2001 群已解散，2002 已退群
		else if(requestCode == 1007)
		{
			// Any other result from the group info screen keeps the chat open.
			if(resultCode == 2001 || resultCode == 2002)
				finish();
		}
	}

	@Override
	protected void notifyListDataSetChanged()
	{
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * 群聊消息列表的适配器。
	 */
	private class GroupChattingListAdapter extends AbstractChattingListAdapter
	{
		public GroupChattingListAdapter(Activity context, ListView theListView, String gid)
		{
			super(context, theListView, gid, true);
		}

		@Override
		protected ArrayListObservable<Message> getChattingDatas()
		{
			return chattingDatas;
		}

		@Override
		protected void sendImageOrVoiceMessageAsyncImpl(int msgType, boolean isOutgoing, String imageOrVoiceFileName, String fingerPring)
		{
			// Only outgoing messages are sent; msgType 1 is an image and 2 a voice message, and
			// any other type does nothing.
			if(isOutgoing)
			{
				if(msgType == 1)
					GMessageHelper.sendImageMessageAsync((Activity) context, gidForInit, imageOrVoiceFileName, fingerPring, null);
				else if(msgType == 2)
					GMessageHelper.sendVoiceMessageAsync((Activity) context, gidForInit, imageOrVoiceFileName, fingerPring, null);
			}
		}

		@Override
		protected void onScrollToBottom()
		{
			// Reaching the bottom means all new messages were seen, so the bubble count resets.
			if(unreadMessageBallonWrapper != null)
				unreadMessageBallonWrapper.resetUnreadCount();
		}

		@Override
		protected void reSendImpl(Message entity)
		{
			GReSendHelper.reSend((Activity) context, entity, gidForInit);
		}

		/** 按本群的"显示群成员昵称"设置 */
		@Override
		protected boolean isShowNickName()
		{
			// Read on each call, so a changed setting shows after the notify in onResume.
			return PreferencesToolkits.isGroupShowNick(context, gidForInit);
		}
	}
}
