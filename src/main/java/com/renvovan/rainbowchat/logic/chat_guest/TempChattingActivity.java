/*
 * Runs the chat screen for a peer who is not yet a friend, covering text, voice, image, file,
 * short-video, contact-card and location messages. initDataFromIntent reads the peer's uid, name
 * and an int into fields that every other method uses, and initViews then builds the list adapter,
 * the "more" panel, the face board and the message binding. The observable message list comes from
 * the messages provider, and its observer refreshes the adapter and either scrolls to the end or
 * counts unread messages. onResume and onPause register and clear the front chat uid and the
 * upload observer, and onDestroy removes the list observer. Each send action first checks whether
 * the peer has become a friend and stops if so.
 */
package com.renvovan.rainbowchat.logic.chat_guest;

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
import com.renvovan.rainbowchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TReSendHelper;
import com.renvovan.rainbowchat.logic.chat_root.AbstractChattingActivity;
import com.renvovan.rainbowchat.logic.chat_root.AbstractChattingListAdapter;
import com.renvovan.rainbowchat.logic.chat_root.face.FaceBoardView;
import com.renvovan.rainbowchat.logic.chat_root.impl.AbstractMoreUIWrapper;
import com.renvovan.rainbowchat.logic.chat_root.impl.UnreadMessageBallonWrapper;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.sendfile.SendFileHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.SendImageWrapper;
import com.renvovan.rainbowchat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.renvovan.rainbowchat.logic.sns_friend.FriendInfoActivity;
import com.renvovan.rainbowchat.permission2.PermissionManager;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * <p>
 * 用陌生人（或临时聊天对象）聊天的界面或操作的代码块。
 *
 */
public class TempChattingActivity extends AbstractChattingActivity
{
	private Button btnBack = null;
	private Button btnMore = null;
	private UnreadMessageBallonWrapper unreadMessageBallonWrapper = null;

	/**
	 * 聊天消息展示用的listView。
	 */
	private ListView listView;
	/**
	 * 聊天消息展示用of listView的适配器。
	 */
	private TempChattingListAdapter listAdapter;
	private TextView viewNickName;
	private TextView viewTitleHint;
	private ImageView viewSilentIco;
	/**
	 * 切换显示语音输入模式的按钮。
	 */
	private Button btnSendVoice;
	/**
	 * 聊天输入框（编辑框）。
	 */
	private EditText txtMsg;
	/**
	 * 聊天信息发送按钮。
	 */
	private Button btnSend;
	
	private LinearLayout layoutChattingRoot = null;
	/** 
	 * 表情输入按钮。
	 */
	private Button btnOpenFace;
	/**
	 * IM内置的表情展现界面（本UI默认是隐藏的）。
	 */
	private FaceBoardView faceBoardView;
	/**
	 * 【+】号按钮（显示更多功能按钮的界面的按钮哦）。
	 */
    private Button btnOpenPlusFunctions;
	/** 
	 * 点击发送图片按钮后将弹出的"发送图片"控制菜单窗口实现对象。
	 * <p>
	 * @see SendImageWrapper
	 */
    private SendImageWrapper menuWindowForSendPic = null;
	/** 
	 * 点击"语音"按钮后弹出的录音控制对话框。
	 * <p>
	 * @see SendVoiceDialog
	 */
    private SendVoiceDialog sendVoiceDialog = null;
	/** 
	 * 点击【+】号后底部显示的更多功能view的容器view。
	 */
    private FrameLayout layoutbottomContent = null;
	/** 
	 * 点击【+】号后底部更多功能view的管理对象。
	 */
	private AbstractMoreUIWrapper tempMoreUIWrapper = null;
	
	/**
	 * 界面上的聊天消息文本List数据源。
	 */
	private ArrayListObservable<Message> chattingDatas = null;
	/**
	 * 聊天用户文本List数据源的观察者。
	 */
	private ObserverMain chattingDatasObserver  = null;
	/**
	 * 对方的用户id。
	 */
	private String tempChatUIDForInit;
	
	/**
	 * 对方的"用户昵称"（显示在标题栏上）。
	 */
	private String tempChatFriendName;
	/**
	 * Third value parsed from the intent; it is only passed on to the add-friend request dialog.
	 */
	private int tempChatMaxFriendForInit;
	
	/** 文件上传状态变化的观察者（用于刷新界面上的上传进度显示） */
	private ObserverMain fileStatusChangedObserver = createFileStatusChangedObserver();

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// 聊天类型：临时聊天
		this.chatType = 1;

		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// 显示是否开启本聊天界面中的消息提示音的静音图标（本次开关每次聊天界面就绪后都需要从此处开始加载）
        viewSilentIco.setVisibility((PreferencesToolkits.isChatMsgToneOpen(TempChattingActivity.this, tempChatUIDForInit)?View.GONE:View.VISIBLE));

		
			// 记住当前正被前台显示出来（正被聊天中）的临时聊天对象的id
			imc().setCurrentFrontTempChattingUserUID(this.tempChatUIDForInit);
		 
		// 设置文件上传时的进度显示
		imc().getBigFileUploadManager().setFileStatusChangedObserver(fileStatusChangedObserver);

		// 重置新消息提示数量
		imc().getAlarmsProvider().resetFlagNum(8, this.tempChatUIDForInit, 0, true);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// 清空当前在前台进行聊天的临时聊天id
		imc().setCurrentFrontTempChattingUserUID(null);

		// 清除文件上传进度显示的观察者
		imc().getBigFileUploadManager().setFileStatusChangedObserver(null);

		// Only hides the dialog so it can be shown again on the next resume; onDestroy is where it
		// is dismissed.
		if(sendVoiceDialog != null)
			sendVoiceDialog.hide();
	}

	@Override
	protected void onDestroy()
	{
		if(sendVoiceDialog != null)
		{
			sendVoiceDialog.dismiss();
		}

		if(listAdapter != null)
		{
			listAdapter.forParentDestraoy();
		}
		
		// Detaches chattingDatasObserver from the provider's list before the activity goes away.
		deInitToGuest(this.tempChatUIDForInit);
		
		super.onDestroy();
	}
	
	@Override
	protected void initDataFromIntent()
	{
		super.initDataFromIntent();
		
		// 对显示用户信息（显示在标题栏上）的IntentDto解析
		ArrayList<Object> datas = (ArrayList<Object>)IntentFactory.parseTempChatIntent(getIntent());
		
		// 设置要进行通话的用户id到公共的toId变量中去
		this.tempChatUIDForInit = (String)datas.get(0);
		this.tempChatFriendName = (String)datas.get(1);
		this.tempChatMaxFriendForInit = (int)datas.get(2);
		// Copies the peer into the inherited toId/toName fields as well as the guest-specific
		// ones.
		this.toId = this.tempChatUIDForInit;
		this.toName = this.tempChatFriendName;
		
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		super.initViews(savedInstanceState);
		
		// Must come before every findViewById below, since those views exist only after this
		// layout is inflated.
		setContentView(R.layout.temp_chatting_list_view);
		
		this.txtMsg = findViewById(R.id.temp_chatting_list_view_msgEdit);
		this.btnSendVoice = findViewById(R.id.temp_chatting_list_view_sendVoiceBtn);
		this.btnSend = findViewById(R.id.temp_chatting_list_view_sendBtn);
		this.btnOpenPlusFunctions = findViewById(R.id.temp_chatting_list_view_plusBtn);
		this.viewNickName = findViewById(R.id.temp_chatting_list_view_nickNameView);
		this.btnBack = findViewById(R.id.temp_chatting_list_view_backBtn);
		this.btnMore = findViewById(R.id.temp_chatting_list_view_seeMoreBtn);
		this.viewTitleHint = findViewById(R.id.temp_chatting_list_view_titleHintView);
    	this.viewSilentIco = findViewById(R.id.temp_chatting_list_view_silentIconView);
		this.listView = findViewById(R.id.temp_chatting_list_view_listView);

    	// 初始化ListView和Adapter
    	initListViewAndAdapter();

    	this.layoutChattingRoot = findViewById(R.id.chatting_list_view_rootLL);
    	this.layoutbottomContent = findViewById(R.id.temp_chatting_list_view_bottomContentFL);
    	
		// 初始化发送媒体文件的封装对象
		this.menuWindowForSendPic = new SendImageWrapper(this, layoutChattingRoot, tempChatUIDForInit, Const.CHAT_TYPE_GUEST$CHAT);
    	
    	// 初始化"更多功能"UI界面
    	initChatFunctionsUI();
    	
    	// 初始化表情面板UI
		initFaceUI();
    	
	    // Runs last because it needs viewNickName, listAdapter and listView to be ready.
	    initToGuest();
	}

	@Override
	protected void initListeners()
	{
		/**
		 * 打开用户信息界面的监听器。
		 */
		View.OnClickListener lisToSeeFriendInfo = v ->
					// 打开聊天信息界面
					startActivity(IntentFactory.createChatInfoIntent(self(), tempChatUIDForInit, viewNickName.getText().toString()));
		
		// The nickname, the title hint and the "more" button all open the same chat-info screen,
		// using the nickname text currently shown.
		viewNickName.setOnClickListener(lisToSeeFriendInfo);
		viewTitleHint.setOnClickListener(lisToSeeFriendInfo);
		btnMore.setOnClickListener(lisToSeeFriendInfo);
		
        // 语音调用按钮的事件处理
		btnSendVoice.setOnClickListener(v ->
		{
		    // 检查是否已经是好友关系
	        if(checkIsMyFriend()) return;

	        // 录音control按钮的事件处理
        	PermissionManager.requestPermission_RECORD_AUDIO(self(), (o, arg) ->
			{

				// Inside the permission callback, so it runs only after RECORD_AUDIO has been
				// granted. The dialog is built lazily on first use and reused after that.
				listAdapter.showLastItem();

				if (sendVoiceDialog == null) {// 只需要创建一次就可以了，没有必须反复创建
					sendVoiceDialog = new SendVoiceDialog(self(), tempChatUIDForInit,
							Const.CHAT_TYPE_GUEST$CHAT);
				}

				sendVoiceDialog.show();
			}, null);


        });
		
		// 文本发送按钮的事件处理
		btnSend.setOnClickListener(v ->
		{
		    // 检查是否已经是好友关系
	        if(checkIsMyFriend()) return;
			
			// The success observer clears the input box once the message has been handed off to
			// send. The box is kept if sending never reports success.
			sendPlainTextMessage((o, arg) -> txtMsg.setText(""));
		});
		
		// 返回按钮的点击监听器
		btnBack.setOnClickListener(v ->
		{
			finish();
		});
		
		// 加为好友的点击事件
		View.OnClickListener addFriendLis = v ->
		{
			// 发送加朋友请求对话框UI并发送
			FriendInfoActivity.sendAddFriendRequestWidthDialog(self(), tempChatUIDForInit, tempChatFriendName, tempChatMaxFriendForInit);
		};
		((Button)findViewById(R.id.temp_chatting_list_view_hint_addFriendBtn)).setOnClickListener(addFriendLis);
		
		// 输入区域各个按钮或文本框等的点击事件处理
		initChatFunctionsLisnter();
		// 聊天消息展现ListView的各种一般性事件的监听器
		super.initListViewListenersImpl(this, listView, listAdapter);
	}

	/**
     * 初始化ListView和它的Adapter。
     */
    private void initListViewAndAdapter()
	{
    	// Placeholder so the field is not null; initToGuest later replaces it with the provider's
    	// list.
    	if(chattingDatas == null)
    		chattingDatas = new ArrayListObservable<>();
    	
    	// 初始化消息到达提示小球的辅助对象
		this.unreadMessageBallonWrapper = new UnreadMessageBallonWrapper(this, R.id.temp_chatting_list_view_unreadBallonBtn)
		{
			@Override
			protected void fireOnClickBallon()
			{
				// Tapping the unread balloon scrolls to the last message. That triggers the
				// adapter's onScrollToBottom, which clears the balloon count.
				if(listAdapter != null)
	    			listAdapter.showLastItem();
			}
		};
		
		// 初始化适配器
		this.listAdapter = new TempChattingListAdapter(this, listView, tempChatUIDForInit);
		listView.setAdapter(listAdapter);
    }
    
    /**
     * 初始化IM聊天面板上的表情按钮及其表情显示UI界面。
     */
    private void initFaceUI()
    {
    	// 页面中的表情按钮的事件处理
    	this.btnOpenFace = findViewById(R.id.temp_chatting_list_view_openFaceBtn);
    	
		this.faceBoardView = findViewById(R.id.i_faceboard);
		this.faceBoardView.setInputEt(txtMsg);
		
		super.initFaceListenersImpl(this, faceBoardView, txtMsg);
		
		faceBoardView.setOnToolBoxListener (new FaceBoardView.OnToolBoxListener() 
		{
			@Override
			public void onShowFace() 
			{
				// Opening the face board closes the "more" panel, so only one bottom panel is
				// visible at a time, and the button switches to a keyboard icon.
				TempChattingActivity.this.tempMoreUIWrapper.hide();
				TempChattingActivity.this.listAdapter.showLastItem();

				btnOpenFace.setBackgroundResource(R.drawable.chat_keyboard_btn);
			}

			@Override
			public void onHideFace() 
			{
				TempChattingActivity.this.listAdapter.showLastItem();

				btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
			}
		});
		
		// 1：表情面板
		this.btnOpenFace.setOnClickListener(this.faceBoardView.getFunctionBtnListener(FaceBoardView.LAYOUT_TYPE_FACE));
    }

    /**
     * 初始化"更多聊天功能"区域UI。
     */
    private void initChatFunctionsUI()
	{
    	// The switch codes 1 to 6 come from the panel; any other value is ignored. Every case
    	// closes the panel right after starting its action.
    	tempMoreUIWrapper = new TMoreUIWrapperX(this, layoutbottomContent)
		{
			@Override
			protected void fireChatFunctionsAction(int what)
			{
				// 检查是否已经是好友关系
				if (TempChattingActivity.this.checkIsMyFriend()) return;

				switch (what)
				{
					// 发送图片
					case 1:
					{
						// 从相册选择要发送的媒体文件
						menuWindowForSendPic.doChoosePhoto();
						hide();
					}break;
					// 拍照发送
					case 2:
					{
						menuWindowForSendPic.doTakePhoto();
						hide();
					}break;
					// 发送文件
					case 3:
					{
						// 从文件管理器中选择要发送的文件
						SendFileHelper.openFileChooser(TempChattingActivity.this.self());
						hide();
					}break;
					// 录制短视频
					case 4:
					{
						// The recorder is started only after CAMERA and RECORD_AUDIO are granted.
						// Request code 1006 is the one onActivityResult sends to the short-video
						// handler.
						PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(TempChattingActivity.this.self(), (o, arg) -> {
							// 用ActivityCompat启动，以便在onActivityResult中收到录制结果
							ActivityCompat.startActivityForResult(TempChattingActivity.this.self(), IntentFactory.createShortVideoRecordActivityIntent(TempChattingActivity.this.self()),
									1006, null);
						}, null);

						// Runs straight away, without waiting for the permission callback.
						hide();
					}break;
					// 发送名片
					case 5:
					{
						Intent i = IntentFactory.createUserChooseActivityIntent(
								TempChattingActivity.this
								, 0
								, Const.CHAT_TYPE_GUEST$CHAT
								, tempChatUIDForInit
						);
						// 1011 must match the contact-card branch in onActivityResult.
						ActivityCompat.startActivityForResult(TempChattingActivity.this.self(), i, 1011, null);
						hide();
					}
					break;
					// 发送位置
					case 6:
					{
						Intent intent = IntentFactory.createGetLocationActivityIntent(TempChattingActivity.this);
						// 1013 must match the location branch in onActivityResult.
						ActivityCompat.startActivityForResult(TempChattingActivity.this.self(), intent, 1013, null);
						hide();
					}
					break;
					default:
						break;
				}
			}
		};
	}

	/**
     * 初始化"更多聊天功能"事件处理监听器。
     */
    private void initChatFunctionsLisnter()
	{
		// 【+】号按钮的点击事件
		btnOpenPlusFunctions.setOnClickListener(v ->
		{
			// 收起输入法
			ToolKits.hideInputMethod(TempChattingActivity.this, txtMsg);
			// 显示更多功能按钮对应的ui界面
			tempMoreUIWrapper.auto();
			// 隐藏emoj面板
			faceBoardView.hideLayout();
			// 滚动消息列表到最底部
			listAdapter.showLastItem();
		});

		// 文本框的点击事件（点击它，弹出输入法时触发）
		txtMsg.setOnClickListener(v ->
		{
            listAdapter.showLastItem();
			tempMoreUIWrapper.hide();
		});

		// 监控文本框的焦点变化事件
		txtMsg.setOnFocusChangeListener((v, hasFocus) ->
				{
					// Gaining focus closes the "more" panel; the face board is left alone here.
					if (hasFocus) {
                        tempMoreUIWrapper.hide();
					}
				});
		
		// All three callbacks recompute the button. In beforeTextChanged the box still holds the
		// old text, so it is the later callbacks that show the new state. Example: typing "a" into
		// an empty box first leaves "+" showing, then afterTextChanged sees "a" and shows Send.
		txtMsg.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				autoSwitchSendAndPlusBtn();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
				autoSwitchSendAndPlusBtn();
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				autoSwitchSendAndPlusBtn();
			}
			
			/**
			 * 根据输入框输入文本情况，来自动决定是显示"发送"按钮还是显示"更多功能"按钮。
			 */
			private void autoSwitchSendAndPlusBtn()
			{
				String txt = txtMsg.getText().toString();
				// Send and "+" are never both visible. Send appears only when there is text, which
				// also keeps an empty box from being sent through the button.
				if(txt != null && txt.length()>0)
					// 只显示发送按钮
				{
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
		
        //聊天列表滑动事件
		listView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// 收起输入法、更多功能面板和表情面板
				switch (event.getAction()) 
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_UP:
					{
						ToolKits.hideInputMethod(TempChattingActivity.this, txtMsg);
						tempMoreUIWrapper.hide();
						faceBoardView.hideLayout();

					}break;
					default:break;
				}
				
				// Returning false leaves the touch unconsumed, so the ListView still scrolls and
				// handles item clicks after the input method and panels are closed.
				return false;
			}
		});
		
	}
    
	/**
	 * 初始化临时聊天UI。
	 */
	private void initToGuest() 
	{
		this.viewNickName.setText(this.tempChatFriendName);
		
		// ListView数据源的观察者
		this.chattingDatasObserver = createChattingDatasObserver();

		// 取出当前聊天中的消息数据
		this.chattingDatas = imc().getMessagesProvider().getMessages(this, this.tempChatUIDForInit);
		// From here on, every change the provider makes to this peer's list reaches
		// chattingDatasObserver. deInitToGuest removes it again.
		this.chattingDatas.addObserver(this.chattingDatasObserver);
		
		// 初始化列表数据
		this.listAdapter.setListData(this.chattingDatas.getDataList());
		// The adapter is given the list's backing data directly, so later changes become visible
		// through notifyDataSetChanged.
		this.listAdapter.notifyDataSetChanged();

		// 设置ListView未读消息中的第一条
		boolean hasHitHighlighItem = doHighlightOnceMessage(listView);
		// 找不到需要高亮的消息，就滚到最后一条
		if(!hasHitHighlighItem) {
			// doHighlightOnceMessage returns false when no message needs highlighting; in that
			// case the view falls back to the newest message.
			listAdapter.showLastItem();
		}
	}
	
	/**
	 * 创建聊天消息文本的Observer实例。
	 * 
	 * @return
	 */
	private ObserverMain createChattingDatasObserver()
	{
		return new ObserverMain()
		{
			@Override
			public void updateInMain(Observable observable, Object data)
			{
				// 刷新消息列表
				listAdapter.notifyDataSetChanged();

				// 如果拿不到新的元素信息就什么也不干
				if(data == null) return;

				// 看看拿到的被数据变化死讯的元素是否是聊天消息
				ArrayListObservable.UpdateDataToObserver<Message> udto = (ArrayListObservable.UpdateDataToObserver<Message>) data;
				if(udto.getExtraData() != null && udto.getExtraData().isOutgoing())
				{
					// 自己发出的消息不用刷新下面的“有[xx]条未读消息”等的提示，直接滚动到最底部
					if(listAdapter != null) listAdapter.showLastItem();
				}
				else
				{
					//如果是滚动到了底部，那么收到一条消息后直接滚到底部最后一条
					//否则，显示“有xx条未读消息”的提示view
					if (!listAdapter.isLastItemVisible())
					{
						// 判断提示信息的出现条件
						if (udto != null && udto.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add && unreadMessageBallonWrapper != null) {
							// Only added incoming messages are counted, and only while the user
							// has scrolled away from the end. Example: with older history on
							// screen, two incoming adds leave the balloon at 2 until the adapter's
							// onScrollToBottom resets it.
							unreadMessageBallonWrapper.addUnreadCount(1);
						}
					}
					else
					{
						// 滚动的最底部
						if(listAdapter != null) listAdapter.showLastItem();
					}
				}
			}
		};
	}
	
	/** 
	 * 文件状态变化时刷新消息列表的{@link ObserverMain}实例。
	 * 
	 * @return
	 */
	private ObserverMain createFileStatusChangedObserver()
	{
		return new ObserverMain() 
		{	
		    @Override
		    public void updateInMain(Observable observable, Object data) 
		    {
		    	// Upload progress is kept in the message items, so a full list refresh redraws it.
		    	listAdapter.notifyDataSetChanged();
		    }
		};
	}

	/**
	 * 回收各种Observer和其它即使当前Activity结束也依然保持着被引用的资源。
	 */
	private void deInitToGuest(String chatUID)
	{
		// ListView的数据源
		this.chattingDatas = imc().getMessagesProvider().getMessages(this, chatUID);
		if(this.chattingDatas != null && this.chattingDatasObserver != null)
			this.chattingDatas.removeObserver(this.chattingDatasObserver);
	}
	
	/**
	 * 发送输入框中的文本消息。
	 * 
	 * @param sucessObs 消息发送成功的动作监听器（消息只要发送了，不保证对方一定就收到）
	 * @see #sendPlainTextMessage(String, Observer) 
	 */
	protected void sendPlainTextMessage(Observer sucessObs)
	{
		// Sends the box's current text as it is; this method does no empty check of its own.
		sendPlainTextMessage(this.txtMsg.getText().toString(), sucessObs);
	}
	
	/**
	 * 发送普通明文消息（本方法只负责真正的消息发送）。
	 * 
	 * @param message
	 * @param sucessObs 消息发送成功的动作监听器（消息只要发送了，不保证对方一定就收到）
	 * @see #sendPlainTextMessage(Observer)
	 */
	public void sendPlainTextMessage(String message, Observer sucessObs) 
    {
    	// Runs asynchronously. sucessObs is called once the message is sent, which does not
    	// confirm it was delivered.
    	TMessageHelper.sendPlainTextMessageAsync(this, 
    			this.tempChatUIDForInit, this.tempChatFriendName, 
    			message, sucessObs);
	}
	
	/**
	 * 检查对方是否已经成为本人的好友哦。
	 * <p>
	 * 当已经是好友时，会提示用户转到好友聊天界面。
	 * 
	 * @return true表示是好友关系，否则不是好友关系
	 */
	private boolean checkIsMyFriend()
    {
		boolean is = false;
		
		// The roster check is repeated on every action, so it catches a peer who became a friend
		// while this screen was open.
		if(isMyFriend())
		{
			// 收起软键盘
			ToolKits.hideInputMethod(self(), txtMsg);
			
			// 给出是否要转为好友聊天界面的提示
			WidgetUtils.areYouSure(TempChattingActivity.this, 
					MessageFormat.format($$(R.string.temp_chat_has_already_be_friend_confirm), this.tempChatFriendName)
					, $$(R.string.temp_chat_has_already_be_friend_confirm_title)
					, action -> {
						// Confirming opens the regular friend chat and closes this screen.
						// Cancelling leaves the screen open, but the action that called this check
						// has still been skipped.
						gotoFriendChatting();
						finish();
					}, null);

			
			is = true;
		}
		
		return is;
	}
	
	/**
	 * 检查用户是否是自己的好友。
	 * 
	 * @return true表示是好友关系，否则不是好友关系
	 */
	private boolean isMyFriend()
	{
		return imc().getFriendsListProvider().isUserInRoster2(this.tempChatUIDForInit);
	}

	/**
	 * 跳转到好友聊天界面。
	 */
	private void gotoFriendChatting()
	{
		Intent i = IntentFactory.createChatIntent(this, this.tempChatUIDForInit);
		startActivity(i);
	}
    
    //////////////////////////////////////////////////////////// 媒体文件相关START ////////////////////////////////////////////////////////

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Routing is by request code only. resultCode and null data are left to each handler, and
		// codes that match no branch go only to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
		// 1001：从相册选图，1002：拍照
    	if(requestCode == 1001
				|| requestCode == 1002)
    	{
			this.menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, data);
    	}
    	// 发送文件
    	else if(requestCode == 1004)
    	{
			SendFileHelper.onParantActivityResult(this, requestCode, resultCode, data, Const.CHAT_TYPE_GUEST$CHAT, this.tempChatUIDForInit, this.tempChatFriendName);
		}
		// 短视频录制完成
		else if(requestCode == 1006)
		{
			super.onActivityResult_shortVideoRecordComplete(data);
		}
		// 名片联系人选择完成
		else if(requestCode == 1011)
		{
			// The adapter is passed along so the view can refresh after the contact card is
			// queued.
			onActivityResult_contactSelectedComplete(this, this.listAdapter, data);
		}
		// 位置选择完成
		else if(requestCode == 1013)
		{
			super.onActivityResult_locationSelectedComplete(this, data);
		}
    }

    ///////////////////////////////////////////////////////////// 媒体文件相关END /////////////////////////////////////////////////////////

	@Override
	protected void notifyListDataSetChanged()
	{
		this.listAdapter.notifyDataSetChanged();
	}

    //////////////////////////////////////////////////////////////// InnerClass START ///////////////////////////////////////////////////////////////////////////

    /**
	 * 显示聊天信息的列表适配器类。
     * 
     * @see AbstractChattingListAdapter
     */
    private class TempChattingListAdapter extends AbstractChattingListAdapter
    {
		public TempChattingListAdapter(Activity context, ListView theListViewBtContact, String chatUIDForInit)
		{
			// Bound to the peer uid so it works on this peer's conversation.
			super(context, theListViewBtContact, chatUIDForInit, true);
		}
		
		@Override
		protected void sendImageOrVoiceMessageAsyncImpl(int msgType, boolean isOutgoing, String imageOrVoiceFileName, String fingerPring)
		{
			// Only outgoing items are resent: message type 1 goes as an image and 2 as voice,
			// other types are dropped, and neither path passes a success observer.
			if(isOutgoing)
			{
				// 1：图片消息
				if(msgType == 1)
				{
					TMessageHelper.sendImageMessageAsync((Activity)context, TempChattingActivity.this.tempChatUIDForInit, TempChattingActivity.this.tempChatFriendName, imageOrVoiceFileName, fingerPring, null);
				}
				// 2：语音消息
				else if(msgType == 2)
				{
					TMessageHelper.sendVoiceMessageAsync((Activity)context, TempChattingActivity.this.tempChatUIDForInit, TempChattingActivity.this.tempChatFriendName, imageOrVoiceFileName, fingerPring, null);
				}
			}
		}

		@Override
    	protected ArrayListObservable<Message> getChattingDatas()
    	{
    		// Returns the activity's current field, so the adapter sees the provider list once
    		// initToGuest has replaced the placeholder.
    		return TempChattingActivity.this.chattingDatas;
    	}
		
		@Override
		protected void onScrollToBottom()
		{
			// Reaching the bottom of the list clears the unread count that the list observer
			// builds up.
			if(TempChattingActivity.this.unreadMessageBallonWrapper !=  null)
				TempChattingActivity.this.unreadMessageBallonWrapper.resetUnreadCount();

		}

		@Override
		protected void reSendImpl(Message entity)
		{
			// Resends through the guest helper, reading the peer uid and name from the enclosing
			// activity.
			TReSendHelper.reSend((Activity)context, entity, TempChattingActivity.this.tempChatUIDForInit, TempChattingActivity.this.tempChatFriendName);
		}
    }
    
    //////////////////////////////////////////////////////////// InnerClass END ///////////////////////////////////////////////////////////////////////////
}
