/*
 * Base screen shared by one-to-one, temporary and group chats. Subclasses set chatType (0, 1 or
 * 2), toId and toName, and every action here branches on chatType to pick MessageHelper,
 * TMessageHelper or GMessageHelper, or the plain or group messages provider. onCreate builds a
 * full wake lock that onResume acquires and onPause releases. initViews registers two broadcast
 * receivers, and onDestroy unregisters both. dispatchTouchEvent records each ACTION_DOWN point, so
 * the long-press bubble menu opens there and leads to copy, revoke (progress dialog, revoke
 * manager, send command, receiver hides dialog) or confirmed delete; picker results for short
 * video, contact cards and locations go out through the same per-type helpers.
 */
package com.renvovan.rainbowchat.logic.chat_root;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.eva.android.ToolKits;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.AlarmsProvider;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.cache.MessagesProvider;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rainbowchat.logic.chat_root.face.EmojiUtil;
import com.renvovan.rainbowchat.logic.chat_root.face.FaceBoardView;
import com.renvovan.rainbowchat.logic.chat_root.impl.MessageRevokingDialogProgess;
import com.renvovan.rainbowchat.logic.chat_root.impl.MessageRevokingManager;
import com.renvovan.rainbowchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.FaceEntity;
import com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.logic.chat_root.sendshortvideo.SendShortVideoProcessor;
import com.renvovan.rainbowchat.utils.BroadcastToolKits;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * <p>
 * 个人聊天、群聊天界面和陌生人聊天界面的基类。
 * <p>
 * 此类中定义的实现是个人聊天、群聊天、陌生人聊天界面都需要实现的业务。
 *
 */
public abstract class AbstractChattingActivity extends DataLoadableActivity
{
	/**
	 * Log tag used by every Log call in this class.
	 */
	private static final String TAG = AbstractChattingActivity.class.getSimpleName();

	/**
	 * 从上界面中传过来的此意图表示"消息须从它开始高亮显示"用意的key。
	 */
	public static final String INTENT_KEY_HIGHLIGHT_ONECE_MSG$FINGERPRINT = "__highlight_msg_fp__";
	
	/**
	 * Taken from the system service in onCreate and kept only so the wake lock can be created from
	 * it.
	 */
	private PowerManager powerManager = null;
	/**
	 * Created once in onCreate, acquired in onResume and released in onPause, so the screen is
	 * held on only while this activity is in the foreground.
	 */
	private PowerManager.WakeLock wakeLock = null;

	/**气泡长按菜单的菜单栏id："复制文本"菜单项*/
	protected final int CONTEXT_MENU_ID_COPY = 1;
	/**气泡长按菜单的菜单栏id："撤回消息"菜单项*/
	protected final int CONTEXT_MENU_ID_REVOKE = 2;
	/**气泡长按菜单的菜单栏id："删除消息"菜单项*/
	protected final int CONTEXT_MENU_ID_DELETE = 3;

	/** 当前页面中气泡长按菜单上一次弹出的屏幕位置。此信息用于解决不能定位(floating contextmenu上一次弹出位置)的问题 */
	protected Point floatMenuShowPoint = new Point();

	/** 当前聊天类型：0-好友消息，1-临时消息，2-群聊天消息 ，-1表示未赋值。*/
	protected int chatType = -1;
	/** 当前聊天对应的ID：当前是针对是聊天类型时，本属性表示好友user_uid，当聊天类型是临时聊天时，本属性表示对方user_uid，当聊天类型是群聊天时本属性表示gid。*/
	protected String toId = null;
	/** 当前聊天对应的昵称：当前是针对是聊天类型时，本属性表示好友nickname，当聊天类型是临时聊天时，本属性表示对方nickname，当聊天类型是群聊天时不用赋值，因为群昵称在进入聊天界面时就在title上显示了。*/
	protected String toName = null;

	/** 消息撤回时需要的(等待服务端发回确认指令后才会自动消失的)进度对话框 */
	protected MessageRevokingDialogProgess messageRevokingDialogProgess = null;

	/** 它表示需高亮显示的消息，即，从聊天记录界面进入此页面时，需要高亮显示"跳转"过来的消息 */
	protected String highlightOnceMsgFingerprint = null;

	/** 此监听者在位置消息的预览图保存到本地后被通知 */
	private BroadcastReceiver locationMsgPreviewImgUploadedBR = null;

	/** 此监听者在收到撤回指令的广播时会被调用 */
	protected BroadcastReceiver revokeCMDRecievedBR = null;

	/**
	 * Subclasses must call super.onCreate before the first onResume, because onResume uses
	 * wakeLock without a null check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen and keyboard lit at full brightness; the string is only
		// the lock's tag.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,"Rainbowchat:My Lock");
	}

	/**
	 * Tear-down order: first clear the one-shot highlight flag on the cached message, then
	 * unregister both receivers from initBroadCastReciever, then let the base class finish.
	 */
	@Override
	protected void onDestroy() {
		// 取消消息的"高亮一次"显示
		undoHighlightOnceMessage();

		// 取消注册监听者
		BroadcastToolKits.locationMsgPreviewImgUploaded_UNREGISTER(this, locationMsgPreviewImgUploadedBR);
		// Pairs with the registration in initBroadCastReciever; without it the anonymous receiver,
		// which holds this activity, would keep getting broadcasts after the screen is gone.
		BroadcastToolKits.revokeCMDRecieved_UNREGISTER(this, revokeCMDRecievedBR);

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Wake locks are reference-counted by default, so each acquire here needs the matching
		// release in onPause.
		wakeLock.acquire();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Balances the acquire in onResume; the pair runs once per foreground period.
		wakeLock.release();
	}

	/**
	 * The extra is absent on a normal entry, so the field stays null, and doHighlightOnceMessage
	 * and undoHighlightOnceMessage then only log a warning.
	 */
	@Override
	protected void initDataFromIntent() {
		// 先尝试读取要进行"highlight once"的消息指纹
		highlightOnceMsgFingerprint = getIntent().getStringExtra(INTENT_KEY_HIGHLIGHT_ONECE_MSG$FINGERPRINT);
	}

	/**
	 * queryData and refreshToView below are empty overrides, so the base activity's data-loading
	 * cycle does nothing for chat screens.
	 */
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		// 先关闭DataLoadableActivity中的自动加载动画
		this.setLoadDataOnCreate(false);

		// Registered during view setup so the receivers are live before any list refresh or revoke
		// can happen.
		initBroadCastReciever();
	}

	/**
	 * 初始化广播接收者.
	 */
	protected void initBroadCastReciever(){
		// 本监听者用于：当聊天位置消息中的"预览地图图片"下载/保存完成后的通知event（以便相应地更新对应item布局中的地图预览图）
		locationMsgPreviewImgUploadedBR = new BroadcastReceiver() {
			// fname is only logged; any such broadcast causes a refresh of the whole list, not of
			// one row.
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String fname = intent.getStringExtra("fname");
				Log.i(TAG, "【聊天界面-收到位置消息地图预览图" + fname + "保存完成的通知！】");
				// 预览图保存到本地后需要更新列表UI以便显示新的预览图
				notifyListDataSetChanged();
			}
		};
		BroadcastToolKits.locationMsgPreviewImgUploaded_REGISTER(this, locationMsgPreviewImgUploadedBR);

		// 当有撤回指令过来并被处理过后，此通知告知UI层需作出什么响应
		revokeCMDRecievedBR = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The broadcast carries two fingerprints: one for the revoke command itself and
				// one for the revoked message.
				String fpForRevokeCMD = intent.getStringExtra("fp_for_revoke_cmd");
				String fpForMessage = intent.getStringExtra("fp_for_message");

				Log.i(TAG, "【消息撤回】收到 fpForMessage="+fpForMessage+"、fpForRevokeCMD="+fpForRevokeCMD+" 已通过QoS确认送达的广播通知！");

				// 隐藏进度条（如果此Activity是本地手机发出的msg，则必要）
				hideMessageRevokingProgess(false,  fpForMessage);

				// 刷新列表数据，以便自动去掉已"被撤回"消息内容和气泡
				notifyListDataSetChanged();
			}
		};
		// The dialog hide below uses enforce=false and the message fingerprint, so whether the
		// dialog closes is decided by its hide(); the field is cleared either way by
		// hideMessageRevokingProgess.
		BroadcastToolKits.revokeCMDRecieved_REGISTER(this, revokeCMDRecievedBR);
	}

	/**
	 * 初始化列表控件（<code>ListView</code>）长按监听的实现（主要用于提供气泡长按菜单逻辑）。
	 *
	 * @param parentActivity 承载当前列表视图的父Activity
	 * @param listView 要初始化长按事件的列表控件
	 * @param listAdapter 当前列表控件要显示的数据的适配器
	 */
	protected void initListViewListenersImpl(final Activity parentActivity, ListView listView, final AbstractChattingListAdapter listAdapter)
	{
		// 长按ListView中的某项显示气泡菜单事件的实现
		listView.setOnItemLongClickListener((arg0, v, listItemPosition, id) ->  {
				// 确保（消息）索引合法
				if(listAdapter.checkIndexValid(listItemPosition))
				{
					// 根据索引找到该项（消息）数据
					final Message message = (Message) listAdapter.getListData().get(listItemPosition);
					// A null entry at a valid index shows no menu, yet the long press is still
					// consumed by returning true.
					if(message != null)
					{
						// Built anew on every long press. Copy needs msgType 0, revoke needs
						// messageCanBeRevoke, and delete needs a non-control message; a control
						// message of another type gives an empty list, which is still shown.
						final ArrayList<MenuItem> menuItemList = new ArrayList<>();

						// 只有文本消息才允许复制
						if(message.getMsgType() == 0)
							menuItemList.add(new MenuItem().setItem("复制内容").setItemActionId(CONTEXT_MENU_ID_COPY).setItemResId(R.drawable.chatting_popmenu_copy_ico));

						// 该判断如果成立则表示该消息是时间是允许撤回的
						if(messageCanBeRevoke(message))
						{
							// Appears only for outgoing, non-control messages that have a protocol
							// fingerprint and are younger than 120000 ms; see messageCanBeRevoke.
							menuItemList.add(new MenuItem().setItem("撤回消息").setItemActionId(CONTEXT_MENU_ID_REVOKE).setItemResId(R.drawable.chatting_popmenu_revoke_ico));
						}

						// 只有非控制类型的消息才允许删除
						if(!message.isControl())
							menuItemList.add(new MenuItem().setItem("删除消息").setItemActionId(CONTEXT_MENU_ID_DELETE).setItemResId(R.drawable.chatting_popmenu_delete_ico));


						// A new menu each time, anchored at floatMenuShowPoint, which
						// dispatchTouchEvent filled on the ACTION_DOWN that started this long
						// press.
						FloatMenu floatMenu = new FloatMenu(parentActivity, 118);
						floatMenu.items(menuItemList);
						// 设置菜单点击事件监听者
						floatMenu.setOnItemClickListener((view, menuItemPosition) -> {
                            // The position indexes the same conditional list passed to items(), so
                            // the action is read from the item's id rather than the position,
                            // which shifts when copy or revoke is left out.
                            MenuItem mi = menuItemList.get(menuItemPosition);
                            if (mi != null) {
                                switch (mi.getItemActionId()) {
                                    case CONTEXT_MENU_ID_COPY: {
                                        // 复制文本到粘贴板（以便用户可以将其再次粘贴出来）
                                        ToolKits.copyTextToClipborad(parentActivity, message.getText());
                                        // 给出友好的操作提示
                                        WidgetUtils.showToast(parentActivity, "复制成功", WidgetUtils.ToastType.OK);

                                        break;
                                    }
                                    // Uses the activity's chatType, toId and toName as they are
                                    // when the menu item is clicked.
                                    case CONTEXT_MENU_ID_REVOKE: {
                                        // 触发"消息撤回"的动作
                                        doMessageRevoking(chatType, message, toId, toName);
                                        break;
                                    }
                                    case CONTEXT_MENU_ID_DELETE: {
                                        // Deletion always passes the message's protocol
                                        // fingerprint, including in group chats, whereas revoking
                                        // a group message uses the parent fingerprint.
                                        doMessageDelete(chatType, message.getFingerPrintOfProtocal(), toId);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        });
						// 在上一次按下的屏幕位置显示菜单
						floatMenu.show(floatMenuShowPoint);
					}
				}
				// true表示事件被"消费"截断事件向上派发
				return true;
			}
		);
	}

	/**
	 * 初始化表情板的监听事件实现.
	 *
	 * @param parentActivity 承载当前列表视图的父Activity
	 * @param faceBoardView 表情面板控件
	 * @param txtMsg 用户输入文本的控件
	 */
	protected void initFaceListenersImpl(final Activity parentActivity, FaceBoardView faceBoardView , EditText txtMsg)
	{
		// Both callbacks work on the given txtMsg: one inserts an emoji at the cursor, the other
		// simulates a backspace.
		faceBoardView.setOnOperationListener(new FaceBoardView.FaceOnOperationListener() {
			@Override
			public void selectedIEmoji(FaceEntity iEmoji) {
				System.out.println("-----表情事件---好友聊天点击了iEmoji="+iEmoji.getDesc());

				// The emoji is inserted as its description text, with an ImageSpan drawn over the
				// whole description, so the field shows a picture while its text content stays the
				// description.
				SpannableString ss = new SpannableString(iEmoji.getDesc());
				// The icon is a square 1.2 times the input's text size; for example, a 40 px text
				// size gives a 48x48 px drawable.
				int emojiSize = (int)(txtMsg.getTextSize() * 1.2);
				Drawable iDrawable = EmojiUtil.getEmojiDrawableByDesc(parentActivity, iEmoji.getDesc(), emojiSize, emojiSize);
				ImageSpan is = new ImageSpan(iDrawable, ImageSpan.ALIGN_BOTTOM);
				ss.setSpan(is, 0, iEmoji.getDesc().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// 下面三句是将这个表情显示到文本编辑框的当前光标位置
				int selectionEnd = txtMsg.getSelectionEnd();
				Editable finalText = txtMsg.getText();
				// Inside existing text the span goes in at the cursor; with the cursor at or past
				// the end it is appended.
				if (selectionEnd< finalText.length()){
					finalText.insert(selectionEnd, ss);
				}else{
					finalText.append(ss);
				}
				// Cursor trace: with selectionEnd 5 and a 4-character description, the cursor
				// lands at 9, right after the inserted emoji.
				txtMsg.setText(finalText);
				txtMsg.setSelection(selectionEnd+ss.length());
			}

			@Override
			public void selectedBackSpaceInIEmoji() {
				System.out.println("-----表情事件---点击了模拟系统删除键");

				// A DOWN and an UP for KEYCODE_DEL are dispatched, so the field deletes as it
				// would for a real backspace key.
				txtMsg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				txtMsg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
			}
		});
	}

	/**
	 * No server query; chat data comes from the local message providers instead.
	 */
	@Override
	protected DataFromServer queryData(String... params){
		return null;
	}

	@Override
	protected void refreshToView(Object dataToView) {

	}

	/**
	 * 必须由子类实现提供：刷新当前列表（ListView的显示适配器会自动刷新列表框显示，不必手动调用该编辑器的notiifyDataSetChanged()方法）。
	 */
	protected abstract void notifyListDataSetChanged();

	/**
	 * 执行消息显示载体(浮出)进度条. 
	 *
	 * @param fpForMessage 本参数表示：需显示进度条的消息指纹（即此指纹对应的消息item气泡位置显示进度条）
	 */
	protected void showMessageRevokingProgess(String fpForMessage)
	{
		// 如果上一个进度窗口有没还活动，先干掉
		if(messageRevokingDialogProgess != null)
		{
			// The earlier dialog is hidden with enforce=true and no fingerprint before a new one
			// is made, so at most one revoking dialog is held in the field.
			messageRevokingDialogProgess.hide(true, null);
			messageRevokingDialogProgess = null;
		}

		// 重写返回键的处理，以便用户按返回键时一并关闭当前activity
		messageRevokingDialogProgess = new MessageRevokingDialogProgess(this)
		{
			// Back while the dialog is up first runs the dialog's own handling, then closes the
			// whole chat screen unless it is already finishing.
			@Override
			protected void backPressed() {
				super.backPressed();

				if(!AbstractChattingActivity.this.isFinishing()) {

					AbstractChattingActivity.this.finish();
				}
			}
		};
		// The fingerprint ties the dialog to the bubble of the message being revoked.
		messageRevokingDialogProgess.show(fpForMessage);
	}

	/**
	 * 隐藏消息显示载体(浮出)进度条.
	 *
	 * @param enforce 是否强制执行
	 * @param fpForMessage 本参数表示：需隐藏进度条的消息指纹（即此指纹对应的消息item气泡位置隐藏进度条）
	 */
	protected void hideMessageRevokingProgess(boolean enforce, String fpForMessage)
	{
		// A null check makes repeated calls harmless: after one hide the field is null, so a later
		// revoke broadcast or error path does nothing.
		if(messageRevokingDialogProgess != null)
		{
			messageRevokingDialogProgess.hide(enforce, fpForMessage);
			messageRevokingDialogProgess = null;
		}
	}

	/**
	 * 判断给定的消息是否是"允许撤回"的消息.
	 *
	 * @param message 要判断的消息实体
	 * @return yes表示是"允许撤回"，反之不允许
	 */
	protected boolean messageCanBeRevoke(Message message)
	{
		// All four conditions must hold before the time check: a non-null message, not a control
		// message, a protocol fingerprint, and sent by the local user.
		if(message != null && !message.isControl() && message.getFingerPrintOfProtocal() != null
				&& message.isOutgoing())
		{
			// Shares the 120000 ms window with doMessageRevoking and with the menu.
			return messageIsNotTimeoutForRevoke(message);
		}
		return false;
	}

	/**
	 * 触发"消息撤回"功能。
	 *
	 * @param chatType 消息类型
	 * @param message 发出的消息体
	 * @param toId 发送的消息给那个id
	 * @param toName 发送给那个名字
	 */
	protected void doMessageRevoking(final int chatType, final Message message , final String toId , final String toName)
	{
		// Guard for callers other than the menu, which never passes a null message.
		if(message == null)
		{
			Log.w(TAG, "【消息撤回】doMessageRevoking中，message == null！");
			WidgetUtils.showWithDialog(this, $$(R.string.general_error), "无法撤回消息，请重启应用后再试！");
			return;
		}

		// A group owner revoking in a group chat skips the time limit; everyone else must be
		// within the window.
		boolean inGroupChatAndIsGroupOwner = chatType == 2
				&& GroupsProvider.isThisGroupOwner(toId);
		// 消息超时且不是群主
		if(!inGroupChatAndIsGroupOwner && !messageIsNotTimeoutForRevoke(message))
		{
			WidgetUtils.showWithDialog(this, $$(R.string.general_prompt),
					MessageFormat.format($$(R.string.chat_message_has_timeout_for_revoke), 2));
			return;
		}

		// Group messages are identified by their parent fingerprint, others by their protocol
		// fingerprint; the chosen value keys the progress dialog, the revoke meta and the later
		// broadcast.
		final boolean isGroupChat = chatType == 2;
		String fpForMessage = null;
		if(isGroupChat)
		{
			fpForMessage = message.getFingerPrintOfParent();
		}
		else
		{
			fpForMessage = message.getFingerPrintOfProtocal();
		}

		// 显示撤回过程进度条
		showMessageRevokingProgess(fpForMessage);
		// 构造消息撤回指令的内容
		RevokedMeta contentForRevokeCMD = MessageRevokingManager.constructRevokedMetaForOperator(fpForMessage,
				(isGroupChat && !message.isOutgoing()?message.getSenderId():null),
				(isGroupChat && !message.isOutgoing()?message.getSenderDisplayName():null));
		// If no revoke content could be built, the dialog is closed and nothing is sent, with no
		// message to the user.
		if (contentForRevokeCMD == null) {
			hideMessageRevokingProgess(true, fpForMessage);
			return ;
		}


		// 撤回指令所需的指纹
		String fpForRevokeCMD = Protocal.genFingerPrint();

		// 构造本次消息撤回所需的"被撤回消息"的必要信息
		MessageRevokingManager.MessageBeRevoke messageWillBeRevoke = MessageRevokingManager.MessageBeRevoke.create(chatType, message);
		// The manager stores the pending revoke under the new command fingerprint before the send
		// call, so the entry is in place whatever the send path reports back.
		if(messageWillBeRevoke != null)
		{
			// 把待撤回的消息信息交给撤回管理器保存，以便撤回指令送达后进行后续处理
			MyApplication.getInstance2().getIMClientManager()
			.getMessageRevokingManager().revokeStart(fpForRevokeCMD, messageWillBeRevoke);

			// Dispatches by chat type; only the temporary-chat helper also takes toName. Any other
			// chatType is only logged.
			if(chatType == 0)
			{
				MessageHelper.sendRevokeMessageAsync(this, fpForRevokeCMD, toId, contentForRevokeCMD, null);
			}
			else if(chatType == 1)
			{
				TMessageHelper.sendRevokeMessageAsync(this, fpForRevokeCMD, toId, toName, contentForRevokeCMD, null);
			}
			else if(chatType == 2)
			{
				GMessageHelper.sendRevokeMessageAsync(this, fpForRevokeCMD, toId, contentForRevokeCMD, null);
			}
			else
			{
				Log.w(TAG, "【消息撤回】发送撤回指令，无效的chatType="+chatType);
			}
		}
		else
		{
			// Without a MessageBeRevoke nothing is registered or sent, so the dialog is closed and
			// an error is shown.
			Log.w(TAG, "【消息撤回】撤回指令发出前MessageBeRevoke.create后，messageBeRevoke==null!");
			hideMessageRevokingProgess(true, fpForMessage);
			WidgetUtils.showWithDialog(this, $$(R.string.general_error), "无法撤回，请重启应用后再试！");
		}
	}

	/**
	 * "删除"聊天消息的入口方法.
	 *
	 * @param chatType 消息类型
	 * @param fpForMessage 需要删除的消息的指纹
	 * @param forId 聊天对象
	 */
	protected void doMessageDelete(final int chatType, final String fpForMessage, final String forId)
	{
		// 提示用户删除后是否继续
		new AlertDialog.Builder(this)
			.setTitle(R.string.general_are_u_sure)
			.setMessage(R.string.chat_message_delete_prompt)
			.setPositiveButton(R.string.general_yes, (dialog, which) -> doMessageDeleteImpl(chatType, fpForMessage, forId) )
			.setNegativeButton(R.string.general_no, null).show();
	}

	/**
	 * "删除"聊天消息的核心实现.
	 *
	 * @param chatType 消息类型
	 * @param fpForMessage 需要删除的消息的指纹
	 * @param forId 聊天对象
	 */
	protected void doMessageDeleteImpl(int chatType, String fpForMessage, String forId)
	{
		// Stays null for an unknown chatType, which returns early below.
		MessagesProvider.RemoveResult result = null;
		// Set only after a successful delete: chatType 0 gives 4, 1 gives 8 and 2 gives 9, used as
		// the row type in the alarms list.
		int alrmType = -1;

		// 个人聊天或临时聊天的消息删除处理
		if(chatType == 0
				|| chatType == 1)
		{
			// One-to-one and temporary chats share the plain messages provider; groups use the
			// group provider.
			result = MyApplication.getInstance2()
			.getIMClientManager().getMessagesProvider()
			.removeMessage(this, forId, fpForMessage, true);
		}
		// 群聊的消息删除处理
		else if(chatType == 2)
		{
			result = MyApplication.getInstance2()
			.getIMClientManager().getGroupsMessagesProvider()
			.removeMessage(this, forId, fpForMessage, true);
		}
		// 无效的值
		else
		{
			// An unknown chatType removes nothing and touches no alarm row.
			Log.w(TAG, "无效的chatType="+chatType+"，doMessageDelete无法继续！");
			return;
		}

		// 如果消息被删除了
		if(result != null && result.isDeletedSucess())
		{
			// 根据聊天类型确定消息列表中对应item的类型
			if(chatType == 0)
				alrmType = 4;
			else if(chatType == 1)
				alrmType = 8;
			else if(chatType == 2)
				alrmType = 9;

			// result.isLast() decides whether the alarms list row has to be rewritten.
			Log.i(TAG, "》》》》》》》》》》》》result.isLast()="+result.isLast());
			// 如果删除的是一条最后的消息
			// 要处理一下消息列表界面中对应item的最新消息内容
			if(result.isLast())
			{
				// After the newest message is deleted, the row shows a preview of the message
				// before it; with none left, it gets empty content and time 0.
				Message previousDeletedMessage = result.getPreviousDeletedMessage();
				// 更新消息列表界面对应的item的内容
				AlarmsProvider ap = MyApplication.getInstance2()
						.getIMClientManager().getAlarmsProvider();
				String newAlarmContent = "";
				if (previousDeletedMessage != null) {
					// The preview text comes from that message's text and msgType, the same way
					// the alarms list shows a latest message.
					newAlarmContent = MessageExt.parseMessageContentPreview(this,
							previousDeletedMessage.getText(),
							previousDeletedMessage.getMsgType());


				}
				// 更新消息列表中的内容
				ap.updateAlarmContentAndTime(alrmType, forId, newAlarmContent, previousDeletedMessage == null ? 0 : previousDeletedMessage.getDate(), true);
			}
			else
			{
				// For a message that is not the newest, nothing in the alarms list changes; only
				// the time divider may move.
				Message deletedMessage = result.getDeletedMessage();
				Message behindDeletedMessage = result.getBehindDeletedMessage();
				// Keeps the time divider: if A showed the top time and B follows it, deleting A
				// makes B show the time instead.
				if(deletedMessage.isShowTopTime() && behindDeletedMessage != null)
				{
					behindDeletedMessage.setShowTopTime(true);
				}
			}
		}
	}


	/**
	 * 立即取消消息的一次性高亮显示（界面上呈现一次"渐变消失"的背景色渐变效果）.
	 */
	protected void undoHighlightOnceMessage()
	{
		// Called from onDestroy; any exception is logged so tear-down carries on.
		try
		{
			String fpForMessage = highlightOnceMsgFingerprint;
			// Needs the fingerprint from the intent and a toId already set by the subclass.
			if(fpForMessage != null && toId != null)
			{
				Message message = null;

				// 个人聊天或临时聊天的消息查找
				if(chatType == 0
						|| chatType == 1)
				{
					message = MyApplication.getInstance2()
					.getIMClientManager().getMessagesProvider()
					.findMessageByFingerPrint(toId, fpForMessage);
				}
				// 群聊的消息查找
				else if(chatType == 2)
				{
					message = MyApplication.getInstance2()
					.getIMClientManager().getGroupsMessagesProvider()
					.findMessageByFingerPrint(toId, fpForMessage);
				}
				// 无效的值
				else
				{
					Log.w(TAG, "无效的chatType="+chatType+"，undoHighlightOnceMessage无法继续！");
					return;
				}

				// Only the cached message object's flag is cleared; the list isn't refreshed,
				// since the screen is being destroyed.
				if(message != null)
					message.setHighlightOnce(false);
			}
			else
				Log.w(TAG, "undoHighlightOnceMessage()时无法继续，无效的参数：chatType="+chatType+"，fpForMessage="+fpForMessage+"，forId="+toId);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
	}

	/**
	 * 开始一次性高亮显示（界面上呈现一次"渐变消失"的背景色渐变效果）.
	 *
	 * @param lv 对应的ListView
	 * @return boolean 本次调用是否执行成功完成
	 */
	protected boolean doHighlightOnceMessage(ListView lv)
	{
		// Returns true only when the message was found and marked; all other paths return false.
		boolean sucess = false;
		try
		{
			String fpForMessage = highlightOnceMsgFingerprint;
			if(fpForMessage != null && toId != null)
			{
				MessagesProvider.FindResult findResult = null;

				// 个人聊天或临时聊天的消息查找
				if(chatType == 0
						|| chatType == 1)
				{
					findResult = MyApplication.getInstance2()
					.getIMClientManager().getMessagesProvider()
					.findMessageByFingerPrintX(toId, fpForMessage);
				}
				// 群聊的消息查找
				else if(chatType == 2)
				{
					findResult = MyApplication.getInstance2()
					.getIMClientManager().getGroupsMessagesProvider()
					.findMessageByFingerPrintX(toId, fpForMessage);
				}
				// 无效的值
				else
				{
					Log.w(TAG, "无效的chatType="+chatType+"，doHighlightOnceMessage无法继续！");
					return false;
				}

				// The X lookup returns the message's index too, so the list can scroll to it
				// before the highlight is drawn.
				if(findResult != null && findResult.getMessage() != null)
				{
					// A null ListView skips the scroll but still marks and refreshes the message.
					if(lv != null)
						lv.setSelection(findResult.getIndex());
					findResult.getMessage().setHighlightOnce(true);
					notifyListDataSetChanged();

					sucess = true;
				}
			}
			else
				Log.w(TAG, "doHighlightOnceMessage()时无法继续，无效的参数：chatType="+chatType+"，fpForMessage="+fpForMessage+"，forId="+toId);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}

		return sucess;
	}

	/**
	 * 判断群聊天界面是否为世界聊天界面。
	 *
	 * @return yes表示是世界聊天，否则为普通群聊界面
	 */
	protected boolean isWorldChat()
	{
		// The check is made on toId alone.
		return GroupEntity.isWorldChat(this.toId);
	}

	/**
	 * 短视频录制完成后该方法被调用。
	 *
	 * @param data 录制结果数据
	 */
	protected void onActivityResult_shortVideoRecordComplete(Intent data) {
		// Missing extras fall back to duration 0 and reachedMaxRecordTime false; chatType is
		// passed as a string, for example "2" in a group.
		if (data != null) {
			String shortVideoPath = data.getStringExtra("path");
			long duration = data.getLongExtra("duration", 0);
			boolean reachedMaxRecordTime = data.getBooleanExtra("reachedMaxRecordTime", false);
			Log.i(TAG, "【短视频录制完成回调】录制完成(时长："+duration+"ms)，存放路径为："+shortVideoPath);
			new SendShortVideoProcessor(this, String.valueOf(chatType), toId, toName, shortVideoPath, duration, reachedMaxRecordTime).doSend();
		} else
			Log.w(TAG, "无效的回调数据，发送短视频没有继续！");
	}

	/**
	 * 个人名片视图选择好后用户确认复用时本方法被调用！
	 *
	 * @param parentActivity 承载当前面板的父Activity
	 * @param listAdapter 输出结果可显示的列表适配器
	 * @param data 选择的名片数据
	 *  */
	protected void onActivityResult_contactSelectedComplete(final Activity parentActivity, final AbstractChattingListAdapter listAdapter, Intent data) {
		// A null result (for example, a cancelled picker) is ignored without a message.
		if (data != null) {
			RosterElementEntity toFriendInfo = null;

			// Local copies shadow the fields. In a one-to-one chat they are replaced with the
			// friend's remark-aware nickname and uid; in other chats they keep the field values.
			String toName = AbstractChattingActivity.this.toName;
			String toId = AbstractChattingActivity.this.toId;
			String toUserAvatarFileName = null;

			// 当前是个人聊天的处理
			if (chatType == 0) {
				// 把选择的名片昵称名称传过去
				toFriendInfo = MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider()
						.getFriendInfoByUid(toId);
				// If the peer is no longer a friend, the card is silently not sent.
				if (toFriendInfo == null) {
					return;
				} else {
					// 获得好友昵称名称
					toName = toFriendInfo.getNickNameWithRemark();
					// 好友唯一标识 好友user_uid
					toId = toFriendInfo.getUser_uid();
					// 好友头像的路径(本地的)
					toUserAvatarFileName = toFriendInfo == null ? null:toFriendInfo.getUserAvatarFileName();
				}
			} else if (chatType == 1) {
				// 陌生人的头像则从alarmsProvider中读取
				toUserAvatarFileName = MyApplication.getInstance2().getIMClientManager()
						.getAlarmsProvider().getExtra1String(8, toId);
			}

			// The picker returns the chosen contact as a Serializable under "selected_user".
			ContactMeta selectedContactUser = (ContactMeta) data.getSerializableExtra("selected_user");

			// 展示名片发送结果
			showUserChooseResultConfirm(parentActivity, listAdapter, toName, toId, toUserAvatarFileName, selectedContactUser, toFriendInfo);
		}
	}

    /**
     * 展示名片发送结果.
     *
     * @param parentActivity 承载当前面板的父Activity
     * @param listAdapter 输出结果可显示的列表适配器
     * @param toName 对方昵称或备注
     * @param toId 对方uid或临时gidOfTempChat
     * @param toUserAvatarFileName 对方头像文件地址
     * @param selectedContactUser 选中的名片（好友）
     * @param toFriendInfo 对方如果是好友，这是好友的RosterElementEntity对象（非好友当然这个对象为null）
     */
	private void showUserChooseResultConfirm(final Activity parentActivity, final AbstractChattingListAdapter listAdapter, String toName, String toId , String toUserAvatarFileName
			, ContactMeta selectedContactUser, RosterElementEntity toFriendInfo) {
		// 供下面的匿名类和lambda表达式使用
		String finalToId = toId;
		// Effectively final copies for the anonymous class and the observer lambda below.
		String finalToName = toName;
		String finalToUserAvatarFileName = toUserAvatarFileName;
		// The anonymous subclass supplies the avatar loading, the send on OK and the keyboard
		// handling for the confirm view.
		new UserChooseResultConfirm(parentActivity, toName, toId, selectedContactUser) {
			@Override
			protected void loadHeadIcon(ImageView toImageView)
			{
				// Group chats load the group image by gid; other chats load the peer's avatar by
				// id and file name, with a default drawable.
				if(AbstractChattingActivity.this.chatType == 2) {
					ImageCacheLoader.loadGroupImgWithGlide(Glide.with(parentActivity), finalToId, toImageView, 0, true, -1);
				} else{
					ImageCacheLoader.loadAvatarImgWithGlide(parentActivity, toId, finalToUserAvatarFileName, toImageView, 25, R.drawable.default_avatar_yuan_50_3x, true, false);
				}
			}

			// The card goes out first through the helper for the chat type. The observer passed
			// with it then sends the optional typed text through the plain-text helper of the same
			// type.
			@Override
			protected void doClickOK(final String toSayContent) {
				// 监听器接受通知后立即执行的功能（确保名片发送成功后，再发送文本消息！）
				Observer obsAfterSucess = (observable, data)-> {
						// 防止空消息也被发送
						if (!CommonUtils.isStringEmpty(toSayContent, true)) {
							if (AbstractChattingActivity.this.chatType == 0) {
								MessageHelper.sendPlainTextMessageAsync(parentActivity, finalToId, toSayContent, null);
							} else if (AbstractChattingActivity.this.chatType == 1) {
								TMessageHelper.sendPlainTextMessageAsync(parentActivity, finalToId, finalToName, toSayContent, null);
							} else if (AbstractChattingActivity.this.chatType == 2) {
								GMessageHelper.sendPlainTextMessageAsync(parentActivity, finalToId, toSayContent, null);
							}
						}
				};

				// 当前是个人聊天的处理
				if (AbstractChattingActivity.this.chatType == 0)  {
					MessageHelper.sendContactMessageAsync(parentActivity, finalToId, selectedContactUser, obsAfterSucess);
				}
				// 当前是临时聊天的处理
				else if (AbstractChattingActivity.this.chatType == 1) {
					TMessageHelper.sendContactMessageAsync(parentActivity, finalToId, finalToName, selectedContactUser, obsAfterSucess);
				}
				// 当前是群聊天的处理
				else if(AbstractChattingActivity.this.chatType == 2) {
					GMessageHelper.sendContactMessageAsync(parentActivity, finalToId, selectedContactUser, obsAfterSucess);
				}
			}

			@Override
			protected void afterClickOK(EditText toSay) {
				// Hides the keyboard and jumps the list to its last item after OK.
				ToolKits.hideInputMethod(parentActivity, toSay);
				// 当用户确认发送消息后就立即回到最后一条上去
				listAdapter.showLastItem();
			}

			@Override
			protected void doClickCancel(EditText toSay) {
				// Cancel only hides the keyboard; nothing is sent.
				ToolKits.hideInputMethod(parentActivity, toSay);
			}
		};
	}

    /**
     * 地图视图选择好后用户确认复用时本方法被调用！
     *
     * @param parentActivity 承载当前面板的父Activity
     * @param data 选择的地理位置数据
     *  */
	protected void onActivityResult_locationSelectedComplete(final Activity parentActivity, Intent data) {
		// A null result is ignored without a message.
		if (data != null) {

			// In a one-to-one chat the location is sent only while the peer is still a friend;
			// otherwise the method returns silently.
			if (chatType == 0) {
				RosterElementEntity friendRee = MyApplication.getInstance(this)
						.getIMClientManager().getFriendsListProvider().getFriendInfoByUid(toId);
				if(friendRee == null) {
					// 对方已不是好友时直接返回
					return;
				}
			}

			// 获取一个位置消息对象（包含了经度、纬度等）
			LocationMeta lm = (LocationMeta) data.getSerializableExtra("selected_location");
			if (lm != null) {
				// Only logs the fields of the chosen location before sending.
				Log.d(TAG, "【好友聊天】马上发出位置消息指令：-> " + lm.getLocationTitle() + " ," + lm.getLocationContent() + " ,经度：" + lm.getLongitude() + "，纬度：" + lm.getLatitude() + ", 图片：" + lm.getPrewviewImgFileName());

				// 当前是个人聊天的处理
				if( chatType == 0) {
					// 地图选择结果发送
					MessageHelper.sendLocationMessageAsync(parentActivity, toId, lm, null);
				}
				// 当前是临时聊天的处理
				else if (chatType == 1) {
					// 地图选择结果发送
					TMessageHelper.sendLocationMessageAsync(parentActivity, this.toId, toName, lm, null);
				}
				// 当前是群聊天的处理
				else if( chatType == 2) {
					// 地图选择结果发送
					GMessageHelper.sendLocationMessageAsync(parentActivity, toId, lm, null);
				}
			} else {
				// The picker returned no LocationMeta, so the user gets a prompt and nothing is
				// sent.
				WidgetUtils.showWithDialog(this, $$(R.string.general_prompt), $$(R.string.get_location_is_null));
			}
		}
	}

	/**
	 * 判断给定的消息是否在允许撤回的时间范围（2分钟）内.
	 *
	 * @param message 要判断的消息实体
	 * @return yes表示在时间限制范围内，反之不再范围内
	 */
	public static boolean messageIsNotTimeoutForRevoke(Message message) {
		// Compared against the device clock.
		long cur = System.currentTimeMillis();
		// A date of 0 or less is never revocable. Otherwise the age must be under 120000 ms: sent
		// at t, now t+119999 gives true, and t+120000 gives false.
		return message.getDate() > 0 && (cur - message.getDate()) < 120000L;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Raw screen coordinates are stored on every ACTION_DOWN, which comes before the long
		// press, so the bubble menu opens under the finger.
		if(ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			floatMenuShowPoint.x = (int)ev.getRawX();
			floatMenuShowPoint.y = (int)ev.getRawY();
		}

		// An exception thrown while dispatching the touch is logged, and the touch is reported as
		// unhandled (false) instead of crashing the activity.
		try
		{
			return super.dispatchTouchEvent(ev);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		return false;
	}

}
