/*
 * Binds a subclass-supplied observable list of chat Message objects to a ListView. For each row it
 * picks a layout by message type and direction, fills it through AbstractChattingListAdapterExt,
 * and wires per-row click listeners for the content bubble, the avatar and the resend icon. A
 * scroll listener keeps a flag saying whether the last row is visible, which selectionLastLine
 * checks before auto-scrolling. Voice playback state is shared with a VoicePlayerWrapper through
 * the _currentVoicePlayingCME field. Subclasses supply the data, resending, and the image/voice
 * send step that upload observers trigger; forParentDestraoy must be called when the screen goes
 * away so the player is released.
 */
package com.renvovan.rainbowchat.logic.chat_root;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.eva.android.ArrayListObservable;
import com.eva.android.IntentFactory;
import com.eva.android.widget.AListAdapter2;
import com.eva.android.widget.AsyncBitmapLoader;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rainbowchat.logic.chat_root.impl.VoicePlayerWrapper;
import com.renvovan.rainbowchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.FileMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendshortvideo.ReceivedShortVideoHelper;
import com.renvovan.rainbowchat.logic.more.UserActivity;
import com.renvovan.rainbowchat.network.http.async.QueryFriendInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * "消息列表"界面的通用Adapter子类。<br>
 * <br>
 * <i><font color="#FF0000">本类是抽象类。</font>代码最后部分定义了需要子类实现的抽象方法：
 * getChattingDatas()、reSendImpl()和sendImageOrVoiceMessageAsyncImpl()，
 * 由各子类根据自身业务逻辑自行实现即可。</i><br>
 */
public abstract class AbstractChattingListAdapter extends AListAdapter2<Message>
{
	/**
	 * 日志TAG。
	 */
	private static final String TAG = AbstractChattingListAdapter.class.getSimpleName();
	
	/**
	 * "消息列表"界面ListView组件的引用对象
	 */
	protected ListView theListView = null;
	
	/**
	 * "消息列表"是否处于最底部的标识
	 */
	private boolean lastItemVisible = true;
	
	/** 
	 * 聊天对方的Uid标识字符串。
	 */
	protected String friendUID = null;

	/** 图片异步加载器 */
	protected AsyncBitmapLoader asyncLoader = null;
	
	/** 语音播放器包装类 */
	private VoicePlayerWrapper voicePlayerWrapper = null;
	/** 记录当前正在播放语音的实体对象 */
	private Message _currentVoicePlayingCME = null;
	
	/**
	 * Forwarded unchanged to each row's ContentOnClickListener, which hands it to
	 * SendImageHelper.getImageDownloadURL and VoicePlayerWrapper.playVoice.
	 */
	private boolean needDump = true;

	/**
	 * 构造函数。
	 *
	 * @param context 上下文对象
	 * @param theListView 当前界面所使用的ListView组件的引用
	 * @param friendUIDForInit 聊天对方的Uid值
	 */
	public AbstractChattingListAdapter(Activity context, ListView theListView, String friendUIDForInit, boolean needDump)
	{
		// No single row layout id is given, because getView inflates a layout per message type and
		// direction on its own.
		super(context, -1);
		
		this.theListView = theListView;
		this.friendUID = friendUIDForInit;

		this.needDump = needDump;

		// 构造图片异步加载器
		this.asyncLoader = new AsyncBitmapLoader(SendImageHelper.getSendPicSavedDirHasSlash(context));
		
		// 构造播放器包装类，并提供回调处理方法
		this.voicePlayerWrapper = new VoicePlayerWrapper(context, this)
		{
			// The anonymous subclass lets the wrapper read and write the adapter's
			// _currentVoicePlayingCME, so the play-status drawing in getView and the voice click
			// handler both consult the same record of which message is playing.
			@Override
			protected Message getCurrentVoicePlayingCME() {
				return _currentVoicePlayingCME;
			}
			@Override
			protected void setCurrentVoicePlayingCME(Message currentVoicePlayingCME) {
				_currentVoicePlayingCME = currentVoicePlayingCME;
			}
		};
		
		// 监听列表滚动，以判断列表是否已滚动到最底部
		if(this.theListView != null)
			this.theListView.setOnScrollListener(new AbsListView.OnScrollListener(){
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) { }
				
				// Bottom test example: firstVisibleItem 10, visibleItemCount 5, totalItemCount 15
				// gives 15 == 15, so the flag is set and onScrollToBottom runs; at 9 + 5 = 14 the
				// flag is cleared. An empty list gives 0 + 0 == 0 and also counts as bottom.
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// 列表滚动到最底部时的临界条件判断
					if((visibleItemCount+firstVisibleItem) == totalItemCount)
					{
						// 标识最底部
						setLastItemVisible(true);
						
						// 处理“滚动到最底时所要作的事情”
						onScrollToBottom();
					}
					else
					{
						// 没到底端
						setLastItemVisible(false);
					}
				}
			});
	}
	
	/**
	 * 当前界面是否已滚动到底部的标识。
	 *
	 * @return true表示已滚动到底部，否则没有
	 */
	public boolean isLastItemVisible()
	{
		return this.lastItemVisible;
	}
	
	private void setLastItemVisible(boolean lastItemVisible)
	{
		this.lastItemVisible = lastItemVisible;
	}
	
	/**
	 * 列表滚动到底部时被调用，默认不做任何事，子类可按需重写。
	 */
	protected void onScrollToBottom(){}
	
	/**
	 * The type is derived from the pair (msgType, isOutgoing), so incoming and outgoing rows of
	 * one kind never share a recycled view; getView reuses a convertView's holder without
	 * rechecking its layout and depends on this mapping.
	 */
	@Override
	public int getItemViewType(int position)
	{
		Message entity = getChattingDatas().get(position);
		return ChattingListItemTypeManager.getInstance().getItemViewType(entity.getMsgType(), entity.isOutgoing());
	}
	
	@Override
	public int getViewTypeCount()
	{
		// Must be at least one more than the largest value getItemViewType can return, or the
		// ListView's recycler fails.
		return ChattingListItemTypeManager.getInstance().getViewTypeCount();
	}

   /**
	* 用于申明本ListView的数据对象。
	*
	* @return 聊天数据模型中的列表对象
	*/
	@Override
	protected ArrayList<Message> createListData() {
		// 此处必须返回本模型列表对象，因为要靠此来作为适配器的列表模型数据
		return getChattingDatas().getDataList();
	}
	
	/**
	 * 本抽象类里对{@link android.widget.Adapter#getView(int, View, android.view.ViewGroup)}的实现，
	 * 适用于<b>聊天消息列表</b>的场景。<br>
	 * <br>
	 * <i><font color="#FF0000">注意：</font>此方法仅是一般原则下的实现，个性化的实现可通过
	 * 重写此方法来达到。</i>
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Rows are read from getChattingDatas, the same list createListData hands to the base
		// adapter, so positions here and in getItem agree.
		Message entity = getChattingDatas().get(position);
		
		int msgType = entity.getMsgType();
		boolean isOutgoing = entity.isOutgoing();
		
		final ChattingListViewHolder viewHolder;
		// View实例没被重用
		if(convertView == null)
		{
			// A null view means no layout exists for this type and direction; the method then
			// returns null with no holder created.
			convertView = AbstractChattingListAdapterExt.inflateChattingListItemView(layoutInflater, msgType, isOutgoing);
			// 为null说明该消息类型没有可用的item视图
			if(convertView == null)
				return null;
			
			// 时间类型时
			if(msgType == 90)
			{
				// Type 90 rows only hold the time and content views; no click listeners are
				// attached, so the binding branch below touches nothing else for this type.
				viewHolder = new ChattingListViewHolder();
				
				// （0）
				viewHolder.mvSendTime_v2020 = convertView.findViewById(R.id.mv_sendtime2020);
				// （1）
				viewHolder.mvContent = convertView.findViewById(R.id.mv_chatcontent);
			}
			// 撤回类型时
			else if(msgType == 91)
			{
				// Type 91 rows have the same two-view holder as type 90; only their content text
				// is derived differently at bind time.
				viewHolder = new ChattingListViewHolder();
				
				// （0）
				viewHolder.mvSendTime_v2020 = convertView.findViewById(R.id.mv_sendtime2020);
				// （1）
				viewHolder.mvContent = convertView.findViewById(R.id.mv_chatcontent);
			}
			// 普通类型时
			else
			{
				viewHolder = new ChattingListViewHolder();
				
				// （0）
				viewHolder.isComMsg = msgType;
			
				// （1）
				viewHolder.mvSendTime_v2020 = convertView.findViewById(R.id.mv_sendtime2020);
				// （2）
				viewHolder.mvContentMainLayout = convertView.findViewById(R.id.mv_chatcontent_main_layout);
				// （2.1）
				viewHolder.mvContent = convertView.findViewById(R.id.mv_chatcontent);
				// （2.2）
				viewHolder.mvChatSendFaild = convertView.findViewById(R.id.mv_chat_send_faild);
				// （2.3）
				viewHolder.mvUserHead = convertView.findViewById(R.id.mv_userhead);
				// （2.4）
				viewHolder.mvUserName = convertView.findViewById(R.id.mv_username);
				
				// 以下组件只在特定消息类型的布局中存在，其它消息类型时加载结果为null
				viewHolder.evSendstatusSencondaryLayout = convertView.findViewById(R.id.ev_sendstatus_sencondary_ll);
				// Lookups from here down return null in layouts that lack those views; the setup
				// methods below only touch them after checking the message type, so null never
				// reaches them for other types.
				viewHolder.evSendstatusSencondaryHintView = convertView.findViewById(R.id.ev_sendstatus_sencondary_viewHint);
				
				// 为null说明当前消息不是语音类型
				viewHolder.evContent_playStatus = convertView.findViewById(R.id.ev_chatcontent_playStatus_for_voice);
				
				// for gift
				viewHolder.evGiftRotateEfectView = convertView.findViewById(R.id.ev_chatcontent_gift_rotate_efectView);
				viewHolder.evDialogueForGiftView = convertView.findViewById(R.id.ev_chatcontent_dialogue_4getgift);
				viewHolder.evPriceForSendView = convertView.findViewById(R.id.ev_chatcontent_price_4sendgift);
				// for file
				viewHolder.ev_chatcontent_fileicon_forFile = convertView.findViewById(R.id.ev_chatcontent_fileicon_forFile);
				viewHolder.ev_chatcontent_filesize_forFile = convertView.findViewById(R.id.ev_chatcontent_filesize_forFile);
				// for short video
				viewHolder.ev_chatcontent_previewimg_forShorVideo = convertView.findViewById(R.id.ev_chatcontent_previewimg_forShortVideo);
				// for contact
				viewHolder.ev_chatcontent_headicon_forContact = convertView.findViewById(R.id.ev_chatcontent_headicon_forContact);
				viewHolder.ev_chatcontent_desc_forContact = convertView.findViewById(R.id.ev_chatcontent_desc_forContact);
				// for location
				viewHolder.ev_chatcontent_previewimg_forLocation = convertView.findViewById(R.id.ev_chatcontent_previewimg_forLocation);
				viewHolder.ev_chatcontent_desc_forLocation = convertView.findViewById(R.id.ev_chatcontent_desc_forLocation);
				
				// 为null说明当前消息不是语音类型
				viewHolder.evProgressBar = convertView.findViewById(R.id.ev_chatcontent_Progress);
				
				// Listeners are created once per inflated view and kept in the holder; at bind
				// time only their position changes, so scrolling allocates no new listeners.
				ContentOnClickListener contentOnClickListener =  new ContentOnClickListener(needDump);
				viewHolder.mvContentMainLayout.setOnClickListener(contentOnClickListener);
				viewHolder.contentOnClickListener = contentOnClickListener;
				
				HeadIconOnClickListener headIconOnClickListener = new HeadIconOnClickListener();
				viewHolder.mvUserHead.setOnClickListener(headIconOnClickListener);
				viewHolder.headIconOnClickListener = headIconOnClickListener;

				// Some layouts have no send-failed icon, so its listener is created only when the
				// view exists, and the bind step repeats the same check.
				if(viewHolder.mvChatSendFaild != null)
				{
					SendFailedImageOnClickListener sendFailedImageOnClickListener = new SendFailedImageOnClickListener();
					viewHolder.mvChatSendFaild.setOnClickListener(sendFailedImageOnClickListener);
					viewHolder.sendFialedOnClickListener = sendFailedImageOnClickListener;
				}
			}

			// The holder rides on the view so a recycled view skips all findViewById lookups.
			convertView.setTag(viewHolder);
		}
		// 重用convertView的本地保存状态
		else
		{
			// Assumes the recycled view came from the same type as this row, which getItemViewType
			// guarantees.
			viewHolder = (ChattingListViewHolder)convertView.getTag();
		}
		
		// 时间类型时
		if(msgType == 90)
		{
			// The time label shows only when the message's isShowTopTime is true; otherwise it is
			// GONE so it takes no space.
			viewHolder.mvSendTime_v2020.setText(entity.getDateHuman());
			viewHolder.mvSendTime_v2020.setVisibility((entity.isShowTopTime()?View.VISIBLE:View.GONE));
			
			// 设置消息内容
			((TextView)viewHolder.mvContent).setText(entity.getText());
		}
		// 撤回类型时
		else if(msgType == 91)
		{
			// The message text is parsed as JSON into a RevokedMeta, and MessageExt turns that
			// into the preview line shown instead of the original content.
			viewHolder.mvSendTime_v2020.setText(entity.getDateHuman());
			viewHolder.mvSendTime_v2020.setVisibility((entity.isShowTopTime()?View.VISIBLE:View.GONE));
			
			// 设置消息内容
			((TextView)viewHolder.mvContent).setText(MessageExt.getMessageContentPreviewForRevoked(this.context
					, RevokedMeta.fromJSON(entity.getText())));
		}
		// 普通消息时
		else
		{
			// 动态设置绑定用户数据和视图的触发点击事件监听器所需必要参数
			ContentOnClickListener contentOnClickListener = (ContentOnClickListener)viewHolder.contentOnClickListener;
			// A recycled row now shows a different message, so each listener gets the current
			// position; at click time they fetch the message with getItem(position).
			contentOnClickListener.setPosition(position);
			
			HeadIconOnClickListener headIconOnClickListener = (HeadIconOnClickListener)viewHolder.headIconOnClickListener;
			headIconOnClickListener.setPosition(position);
			
			if(viewHolder.mvChatSendFaild != null)
			{
				SendFailedImageOnClickListener sendFailedImageOnClickListener = (SendFailedImageOnClickListener)viewHolder.sendFialedOnClickListener;
				sendFailedImageOnClickListener.setPosition(position);
			}
			
			// 发送时间
			viewHolder.mvSendTime_v2020.setText(entity.getDateHuman());
			viewHolder.mvSendTime_v2020.setVisibility((entity.isShowTopTime()?View.VISIBLE:View.GONE));

			// 用户昵称显示
			if(entity.isOutgoing())
			{
				// Own messages never show a sender name.
				viewHolder.mvUserName.setVisibility(View.GONE);
			}
			else
			{
				// 标识当前是否需要显示名称（显示还是不显示由子类决定）
				boolean isShowNickName = isShowNickName();

				// 昵称要显示？且又确保昵称字段不是空的时候就显示它
				if(isShowNickName && !CommonUtils.isStringEmpty(entity.getSenderDisplayName(), true))
				{
					// A name appears only when the subclass enables isShowNickName and the sender
					// display name is not empty by CommonUtils' test; otherwise the label is
					// hidden so a recycled row cannot keep an old name.
					viewHolder.mvUserName.setVisibility(View.VISIBLE);
					viewHolder.mvUserName.setText(entity.getSenderDisplayName());
				}
				else
				{
					viewHolder.mvUserName.setVisibility(View.GONE);
				}
			}
			
			/* 设置“发送状态”“播放状态”“下载状态”UI */
			// 设置“发送状态”UI
			setupSendStatusForGetView(entity, viewHolder.mvChatSendFaild);
			
			// 设置“播放状态”UI（只对语音消息有效）
			setupPlayStatusForVoiceView(entity, viewHolder.evContent_playStatus);
			// 设置“下载状态”UI（只对所收到的语音消息有效）
			setupDownloadStatusForVoiceView(entity, viewHolder.evProgressBar);
			
			// 根据消息实体的具体数据填充ui组件
			AbstractChattingListAdapterExt.setChatMessageItemContentValue(context, this
					, viewHolder, entity.getText(), entity.getMsgType(), asyncLoader, entity.isOutgoing());

			// 本条消息是属于我发出去的、且是图片或语音消息时（1=图片，2=语音）
			if(isOutgoing && (entity.getMsgType() == 1 || entity.getMsgType() == 2))
			{
				// 要显示的信息处理
				AbstractChattingListAdapterExt.processImageOrVoiceMessageOfSentForGetView(context, entity
						, viewHolder.evSendstatusSencondaryLayout
						, viewHolder.evSendstatusSencondaryHintView
						, createObserverForImageOrVoiceUploadProcessOK(entity.getMsgType())
						, entity.getMsgType());
			}

			// 本条消息是属于我发出去的、且是file时
			if(isOutgoing && entity.getMsgType() == 5)
			{
				// 要显示的信息处理
				AbstractChattingListAdapterExt.processBigFileMessageOfSentForGetView(entity, viewHolder);
			}
			
			// 本条消息是属于我发出去的、且是video时
			if(isOutgoing && entity.getMsgType() == 6)
			{
				// 要显示的信息处理
				AbstractChattingListAdapterExt.processShortVideoMessageOfSentForGetView(entity, viewHolder);
			}
			
			// 设置用户头像
			setupHeadIconForGetView(entity, viewHolder.mvUserHead);
			
			// 收到礼物消息时启动气泡UI的转圈效果
			if(!isOutgoing && entity.getMsgType() == 3)
			{
				// Only received type 3 rows start the effect; the gift view's background must be
				// an AnimationDrawable, and it is restarted on every bind.
				AnimationDrawable animationDrawable = (AnimationDrawable)viewHolder.evGiftRotateEfectView.getBackground();
				animationDrawable.start();
			}
			
			// 是否有高亮设置
			if(entity.isHighlightOnce())
			{
				// WidgetUtils applies the highlight to the whole row view for messages flagged
				// isHighlightOnce.
				WidgetUtils.highlightOnceMessageteItem(entity, convertView);
			}
		}
		
		return convertView;
	}
	
	/**
	 * 设置语音消息的【播放】状态UI。
	 * 
	 * @param entity 语音消息对应的实体对象
	 * @param viewPlayStatus 语音消息对应的显示【播放】状态的ImageView
	 */
	protected void setupPlayStatusForVoiceView(Message entity, ImageView viewPlayStatus)
	{
		// Only type 2 rows are touched; the drawable depends on direction and on whether the
		// wrapper reports this entity as playing. Example: an incoming voice message that is
		// playing gets chatting_voice_playing_anim_l, which is then started.
		boolean isOutgoing = entity.isOutgoing();

		// 当前实体是语音类型
		if(entity.getMsgType() == 2)
		{
			// 此实体类型的语音正在播放中？
			if(voicePlayerWrapper.isEntityVoicePlaying(entity))
			{
				int playAnim_resId = 0;
				// 本条语音消息是自己的
				if(isOutgoing)
					playAnim_resId = R.drawable.chatting_voice_playing_anim_r;
					// 本条语音消息是好友发来的
				else
					playAnim_resId = R.drawable.chatting_voice_playing_anim_l;
				
				if(playAnim_resId != 0)
				{
					// An animation drawable does not run by itself, so it is fetched back from the
					// view and started explicitly.
					viewPlayStatus.setImageResource(playAnim_resId);
					// 让此图片开始播放动画
					((AnimationDrawable)viewPlayStatus.getDrawable()).start();
				}
			}
			// 此实体类型的语音不是播放中状态
			else
			{
				int normal_resId = 0;
				// 本条语音消息是自己的
				if(isOutgoing)
					normal_resId = R.drawable.chatting_voice_normal_r;
					// 本条语音消息是好友发来的
				else
					normal_resId = R.drawable.chatting_voice_normal_l;
				// Resetting to the static drawable matters for recycled rows that last showed a
				// playing animation.
				viewPlayStatus.setImageResource(normal_resId);
			}
		}
	}
	
	/**
	 * 设置所收到语音的【下载】状态UI。
	 * 
	 * @param entity
	 * @param viewProgressBar
	 */
	protected void setupDownloadStatusForVoiceView(Message entity, ProgressBar viewProgressBar)
	{
		// 当前实体是收到的语音类型
		if(!entity.isOutgoing() && entity.getMsgType() == 2)
		{
			// 此实体类型的正在下载中，则显示进度条并设置之
			int progressStatus = entity.getDownloadStatus().getStatus();
			// Only status 1 shows the bar, with the entity's progress value; 0, 2 and 3 hide it.
			// Any other value leaves the bar exactly as the recycled row had it.
			switch (progressStatus)
			{
				case 0:
				case 2:
				case 3:
				{
					viewProgressBar.setVisibility(View.GONE);
					break;
				}
				// 下载中
				case 1:
				{
					viewProgressBar.setVisibility(View.VISIBLE);
					viewProgressBar.setProgress(entity.getDownloadStatus().getProgress());
					break;
				}
				default:
					break;
			}
		}
	}
	
	/**
	 * Called by the upload step when an image or voice file is ready. Its data is an Object[]
	 * holding the file name at [0] and the fingerprint at [1]. The send continues through the
	 * subclass with the captured msgType and fromObserver set to true.
	 */
	protected Observer createObserverForImageOrVoiceUploadProcessOK(int msgType)
	{
		return (Observable o, Object data)->{
			Object[] dateFromSrc = (Object[])data;
			final String imageOrVoiceFileName = (String)dateFromSrc[0];
			final String fingerPring = (String)dateFromSrc[1];
			// 语音或图片上传处理完成后，继续发送该消息
			sendImageOrVoiceMessageAsyncImpl(msgType, true, imageOrVoiceFileName, fingerPring);
		};
	}
	
	/**
	 * 设置UI【是否正在发送中】的状态视图，图标显示“正在发送中”或“发送成功”或“发送失败”
	 *
	 * @param rcdEntity 本条消息所对应的对象
	 * @param viewSendFaild 显示本条消息的发送状态组件的引用，其中的内容视【正在发送中】或【发送成功】或【发送失败】而定
	 */
	protected void setupSendStatusForGetView(Message rcdEntity, ImageView viewSendFaild)
	{
		if(rcdEntity.isOutgoing())
		{
			// Status 2 shows the error icon, status 1 clears and hides the icon, and every other
			// value shows the loading icon. Incoming rows are left untouched.
			int ss = rcdEntity.getSendStatus();
			// 如果消息发送失败了，就显示消息发送失败的图标
			if(ss == 2)
			{
				viewSendFaild.setImageResource(R.drawable.chatting_list_view_item_msg_send_error);
				viewSendFaild.setVisibility(View.VISIBLE);
			}
			// 如果消息已成功发送，就隐藏消息发送失败的图标
			else if(ss == 1)
			{
				viewSendFaild.setImageDrawable(null);
				viewSendFaild.setVisibility(View.GONE);
			}
			// 其它状态统一视为“正在发送中”进行呈现
			else
			{
				viewSendFaild.setImageResource(R.drawable.common_loading_small1);
				viewSendFaild.setVisibility(View.VISIBLE);
			}
			
			// 让图标转圈动画开始（如果图标不是动画形式则不会有什么动画效果）
			if (viewSendFaild.getDrawable() != null && viewSendFaild.getDrawable() instanceof AnimationDrawable) {
				// The animation starts only if the chosen drawable is an AnimationDrawable; after
				// status 1 the drawable is null, so this step is skipped.
				AnimationDrawable ad = (AnimationDrawable) viewSendFaild.getDrawable();
				ad.start();
			}
		}
	}
	
	/**
	 * 本方法用于加载、显示每条消息的用户头像。
	 * 
	 * @param rcdEntity 本条消息实体对象
	 * @param viewHead 本条消息中的“头像”视图组件
	 */
	protected void setupHeadIconForGetView(Message rcdEntity, ImageView viewHead)
	{
		// Layouts without an avatar view pass null here.
		if(viewHead == null)
			return;
		
		// Clearing the view's pending Glide request first stops an earlier load for a recycled row
		// from landing on this row after the default image is set.
		Glide.with(context).clear(viewHead);
		viewHead.setImageResource(R.drawable.default_avatar_for_chattingui_40_3x);
		
		String uid = rcdEntity.getSenderId();
		String email_tmp;
		boolean dontDiskCache = false;
		
		// The avatar file name comes from the local user info for own messages, which may be null.
		// For others it comes from the friend roster, or, for non-friends, from the alarms
		// provider's extra string for key 8 with disk caching turned off.
		if(rcdEntity.isOutgoing())
		{
			RosterElementEntity myInfo = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
			email_tmp = myInfo==null?null:myInfo.getUserAvatarFileName();
		}
		else
		{
			RosterElementEntity friendInfo = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(uid);
			if(friendInfo != null)
			{
				email_tmp = friendInfo.getUserAvatarFileName();
			}
			else
			{
				// 如果不是好友，则从提醒数据中取头像文件名
				email_tmp = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getExtra1String(8, uid);
				// alarm数据默认不需要cache到磁盘
				dontDiskCache = true;
			}
		}
		
		final String email = email_tmp;
		
		// The default avatar drawable is passed as well, so it remains in place when the file name
		// is null or loading fails.
		ImageCacheLoader.loadAvatarImgWithGlide(getContext(), uid, email, viewHead, 20, R.drawable.default_avatar_for_chattingui_40_3x, dontDiskCache, false);
	}
	
	/**
	 * 如果当前ListView正处于最底部，就滚动到最后一条消息。
	 */
	protected void selectionLastLine()
	{
		// Keeps the view still while the user reads older messages and follows new ones only when
		// already at the bottom.
		if(this.isLastItemVisible()) {
			showLastItem();
		}
	}
	
	/**
	 * 滚动ListView聊天列表至最后一行。
	 *
	 * 和{@link #selectionLastLine()}的最大区别是本方法强制滚动，而{@link #selectionLastLine()}则只有在
	 * 当前ListView已处于底部时才滚动（防止用户正在查看聊天历史记录时自动滚动列表，干扰用户）。
	 */
	public void showLastItem()
	{
		// Jumps straight to the last position without checking the bottom flag.
		theListView.setSelection(theListView.getCount() - 1);
	}
	
	// 是否显示消息发送者的昵称，默认不显示，子类可根据业务逻辑重写
	protected boolean isShowNickName() {
		// Subclasses that return true make getView show non-empty sender names on incoming rows.
		return false;
	}
	
	/**
	 * 父界面销毁时必须调用的方法，否则语音资源可能没被释放。
	 */
	public void forParentDestraoy()
	{
		// Releases the voice player held by the wrapper.
		voicePlayerWrapper.release();
	}
	
	/**
	 * 通知ListView数据已改变，但不让列表滚动到最后一行。
	 */
	public void notifyDataSetChangedNotSelectLastLine()
	{
		// Neither this nor the override below scrolls; callers that want the last row shown call
		// selectionLastLine or showLastItem after the change.
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}

	/**
	 * Handles taps on a message bubble by dispatching on message type: image, voice, file, short
	 * video, contact card or location; other types do nothing.
	 */
	private class ContentOnClickListener implements View.OnClickListener
	{
		private int position = 0;
		private boolean needDump = true;
		
		public ContentOnClickListener(boolean needDump){
			this.needDump = needDump;
		}
		
		public void setPosition(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v)
		{
			// The position is the one set during the row's latest bind.
			Message entity = getItem(position);
			
			boolean isOutgoing = entity.isOutgoing();
			// 如果当前实体是图片消息
			if (entity.getMsgType() == 1) {
				// For outgoing images the text holds a file name in the send-pictures directory,
				// which is opened directly.
				if(isOutgoing)
				{
					String imageFileName = entity.getText();
					if(imageFileName != null)
					{
						context.startActivity(IntentFactory.createImageViewActivityIntent_fromFile(context, SendImageHelper.getSendPicSavedDirHasSlash(context) + imageFileName));
					}
				}
				else
				{
					String imageFileName = entity.getText();		// 图片文件名（原始文件名）
					if(imageFileName != null)
					{
						// 构造本地文件名
						File theCachedImageFile = new File(SendImageHelper.getSendPicSavedDirHasSlash(context) + imageFileName);
						
						// 如果本地缓存文件已经存在，则直接预览之
						if(theCachedImageFile.exists())
						{
							// A received image already cached under the same name in that
							// directory opens locally and is not downloaded again.
							context.startActivity(IntentFactory.createImageViewActivityIntent_fromFile(context, theCachedImageFile.getAbsolutePath()));
						}
						// 如果本地缓存文件不存在，则通过下载地址查看原图
						else
						{
							// Without a cached copy the viewer gets the download URL plus the
							// directory where the image is to be saved.
							context.startActivity(IntentFactory.createImageViewActivityIntent_fromUrl(context,
									SendImageHelper.getImageDownloadURL(context, imageFileName, needDump),
									SendImageHelper.getSendPicSavedDir(context)));
						}
					}
				}
			// 如果当前实体是语音消息
			} else if(entity.getMsgType() == 2) {

				// 如果当前点击的正是播放中的语音，则停止播放即可
				if(voicePlayerWrapper.isEntityVoicePlaying(entity))
				{
					// Tapping the message that is already playing only stops playback.
					voicePlayerWrapper.stopVoice();
					return;
				}
				
				// 先改变此语音实体对应的播放状态
				voicePlayerWrapper.setPlayingStatus(entity, true);
				
				// 开始播放语音
				boolean playSucess = voicePlayerWrapper.playVoice(entity, needDump);
				// 播放没成功？就重置语音消息的播放状态
				if(!playSucess)
				{
					// If playback could not start, the playing flag set just before is cleared
					// again so the row stops showing the animation.
					voicePlayerWrapper.clearPlayingStatus(true);
				}
			// 如果当前实体是文件消息
			} else if(entity.getMsgType() == 5) {
				// 提取FileMeta对象
				FileMeta fm = (FileMeta)entity.getTextObject();
				if(fm != null)
				{
					try
					{
						String fileName = fm.getFileName();
						String fileMd5 = fm.getFileMd5();
						long fileLen = fm.getFileLength();
						String filePath = fm.getFilePath();
						
						// Only received files are marked downloadable in the viewer; own files are
						// not.
						boolean canDownload = true;
						if(isOutgoing)
							canDownload = false;
						else
							canDownload = true;
						
						File f = new File(filePath);
						// Any exception while building the path or intent is caught below and only
						// logged, so the tap does nothing.
						String fileDir = f.getParentFile().getAbsolutePath();
						
						Intent it = com.renvovan.rainbowchat.utils.IntentFactory.createBigFileViewerIntent(
								context, fileName, fileDir, fileMd5, fileLen, canDownload);
						context.startActivity(it);
					}
					catch(Exception e)
					{
						Log.w(TAG, e);
					}
				}
			// 如果当前实体是短视频消息
			} else if(entity.getMsgType() == 6) {
				// 提取FileMeta对象
				FileMeta fm = (FileMeta)entity.getTextObject();
				if(fm != null)
				{
					try
					{
						String fileName = fm.getFileName();							// 文件名
						String fileMd5 = fm.getFileMd5();							// 文件md5
						long fileLen = fm.getFileLength();							// 文件总length
						String filePath = fm.getFilePath();							// 文件本地路径
						
						// A local video counts as playable only when it exists and its length
						// equals the FileMeta length. Example: a 3,000,000-byte video with
						// 1,500,000 bytes on disk plays from its download URL, with fileDir as the
						// target directory.
						File f = new File(filePath);
						String fileDir = f.getParentFile().getAbsolutePath();
						
						// 如果本地文件已经存在且完整，则直接播放之
						if(f.exists() && f.length() == fileLen)
						{
							Log.d(TAG, "\u70b9\u51fb\u7684\u89c6\u9891\u6587\u4ef6\uff1a"+fileName+"\u5df2\u7ecf\u5b58\u5728\uff0c\u76f4\u63a5\u64ad\u653e\u4e4b\uff01");
							context.startActivity(IntentFactory.createShortVideoPlayerActivityIntent_fromFile(context, filePath));
						}
						// 如果本地文件不存在或不完整，则通过下载地址播放
						else
						{
							Log.d(TAG, "\u70b9\u51fb\u7684\u89c6\u9891\u6587\u4ef6\uff1a"+fileName+"\u4e0d\u5b58\u5728\u6216\u4e0d\u5b8c\u6574\uff0c\u64ad\u653e\u524d\u53ef\u80fd\u9700\u8981\u4e0b\u8f7d\u54e6\u3002\u3002\u3002");
							Intent i = IntentFactory.createShortVideoPlayerActivityIntent_fromUrl(context
									, ReceivedShortVideoHelper.getShortVideoDownloadURL(context, fileName, fileMd5), fileDir);
							context.startActivity(i);
						}
					}
					catch(Exception e)
					{
						Log.w(TAG, e);
					}
				}
			// 如果当前实体是名片消息
			} else if(entity.getMsgType() == 7) {
				// 提取ContactMeta对象
				ContactMeta cm = (ContactMeta)entity.getTextObject();
				if(cm != null)
				{
					// Opens the profile of the uid carried in the card's ContactMeta.
					QueryFriendInfo.gotoWatchUserInfo((Activity) context, cm.getUid(), null);
				}
			// 如果当前实体是位置消息
			} else if(entity.getMsgType() == 8) {
				// 提取LocationMeta对象
				LocationMeta lm = (LocationMeta)entity.getTextObject();
				if(lm != null)
				{
					// Opens the location viewer with the message's LocationMeta.
					context.startActivity(com.renvovan.rainbowchat.utils.IntentFactory.createViewLocationActivityIntent(context, lm));
				}
			}
		}
	}

	/**
	 * On avatar taps, own messages open UserActivity and others open the sender's profile by
	 * sender id.
	 */
	private class HeadIconOnClickListener implements View.OnClickListener
	{
		
		private int position = 0;
		
		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v)
		{
			Message entity = getItem(position);
			
			// 如果是自己的消息，就进入自己的个人信息页面
			if(entity.isOutgoing())
			{
				Intent intent = new Intent(context, UserActivity.class);
				context.startActivity(intent);
			}
			// 如果是别人的消息，就进入该用户的信息页面
			else
			{
				QueryFriendInfo.gotoWatchUserInfo((Activity) context, entity.getSenderId(), null);
			}
		}
	}
	
	/**
	 * The resend flow runs only for non-null, outgoing messages and goes through a confirmation
	 * dialog first.
	 */
	private class SendFailedImageOnClickListener implements View.OnClickListener
	{
		
		private int position = 0;
		
		public void setPosition(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v)
		{
			Message entity = getItem(position);
			
			if(entity != null)
			{
				// 只有自己的消息允许重发
				if(entity.isOutgoing())
				{
					new AlertDialog.Builder(context)
						.setTitle(context.getResources().getString(R.string.chat_resend_prompt_title))
    					.setMessage(context.getResources().getString(R.string.chat_resend_prompt_msg))
    					.setPositiveButton(context.getResources().getString(R.string.general_ok)
    							, (DialogInterface dialog, int whichButton) -> {
										// Confirming passes the same Message to the subclass's
										// reSendImpl; cancelling does nothing.
										reSendImpl(entity);
									})
    					.setNegativeButton(context.getResources().getString(R.string.general_cancel)
    							, null).show();
				}
			}
			else
			{
				Log.w(TAG, "entity\u662fnull\uff0c\u6d88\u606f\u91cd\u53d1\u4e0d\u80fd\u7ee7\u7eed\u54e6\u3002");
			}
		}
	}

	/**
	 * 由子类实现，返回本Adapter所使用的聊天消息数据源对象。
	 *
	 * @return 聊天消息数据源
	 */
	protected abstract ArrayListObservable<Message> getChattingDatas();

	/**
	 * 由子类实现单条消息的重发业务能力。
	 *
	 * @param willReSendChatMsgEntity 持有要重发的内容的消息实体
	 */
	protected abstract void reSendImpl(Message willReSendChatMsgEntity);
	
	/**
	 * 当聊天消息为“图片”或“语音”时的异步发送方法。<br>
	 * <br>
	 * <i>子类需实现本方法用于将图片或语音消息发送出去。</i>
	 * 
	 * @param packetType 消息类型
	 * @param fromObserver 由上传完成的观察者回调调用时为true
	 * @param originalImageOrVoiceUrlAfterDecode 图片或语音的文件名
	 * @param fingerPring 消息指纹码
	 */
	protected abstract void sendImageOrVoiceMessageAsyncImpl(int packetType, boolean fromObserver, String originalImageOrVoiceUrlAfterDecode, String fingerPring);
}
