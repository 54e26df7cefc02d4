/*
 * Builds and fills the rows of a chat message list, keyed by an integer message type (0 text, 1
 * image, 2 voice, 3 and 4 gifts, 5 file, 6 short video, 7 contact card, 8 location, 90 system
 * info, 91 revoked). inflateChattingListItemView picks a left or right layout for the type.
 * setChatMessageItemContentValue then fills the row's ChattingListViewHolder from the message
 * content string. The process*OfSentForGetView methods map a sent message's secondary send status
 * to hint and progress visibility, and for pending images and voices they start the upload. Images
 * load through AsyncBitmapLoader callbacks that draw the bitmap and call notifyDataSetChanged on
 * the adapter, while contact avatars and remote location previews go through Glide; the only
 * shared state is the log tag.
 */
package com.renvovan.rainbowchat.logic.chat_root;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.eva.android.BitmapHelper;
import com.eva.android.widget.AsyncBitmapLoader;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.x.RoundedBitmapDrawableUtility;
import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.TimeToolKit;
import com.renvovan.rainbowchat.logic.chat_friend.gift.GiftsProvider;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.Gift;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.GiftsMeta;
import com.renvovan.rainbowchat.logic.chat_root.face.EmojiUtil;
import com.renvovan.rainbowchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.FileMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.sendfile.SendFileHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendlocation.utils.LocationUtils;
import com.renvovan.rainbowchat.logic.chat_root.sendshortvideo.ReceivedShortVideoHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendvoice.SendVoiceHelper;

import java.util.Observable;
import java.util.Observer;

/**
 * 聊天消息列表中各种子项目View的封装实体类参考实现扩展.
 * 
 * <p>
 * 参见：{@link AbstractChattingListAdapter}
 */
public class AbstractChattingListAdapterExt
{
	/**
	 * Log tag used by every warning and debug line in this class.
	 */
	private static final String TAG = AbstractChattingListAdapterExt.class.getSimpleName();
	
	/**
	 * 初始化聊天项目View（根据不同聊天消息类型UI会略有不同）.
	 * 
	 * @param inflater
	 * @param msgType 消息类型
	 * @param is4RightItem true表示右方（自己发出的）消息
	 * @return 加载失败或类型未知时返回null
	 */
	static View inflateChattingListItemView(LayoutInflater inflater, int msgType, boolean is4RightItem)
	{
		// Stays null when the type has no case or when inflation throws, so callers must handle a
		// null row view.
		View convertView = null;
		// 创建or根据需求改变item布局.
		switch (msgType)
		{
			// 文本消息
			case 0:
				// Each case catches any exception, logs it as a warning and leaves convertView
				// null rather than failing the whole list.
				try
				{
					// is4RightItem picks the right-hand layout for messages sent by this user and
					// the left-hand one for received messages; the view is inflated without a
					// parent.
					convertView = inflater.inflate(is4RightItem
							?R.layout.chatting_list_item_right
							:R.layout.chatting_list_item_left, null);
				}
				catch (Exception e)
				{
					Log.w(TAG, e);
				}
				break;
			// 图片消息
			case 1:
				try
				{
					convertView = inflater.inflate(is4RightItem
							?R.layout.chatting_list_item_right_image
							:R.layout.chatting_list_item_left_image, null);
				}
				catch (Exception e)
				{
					Log.w(TAG, e);
				}
				break;
			// 语音消息
			case 2:
				try
				{
					convertView = inflater.inflate(is4RightItem
							?R.layout.chatting_list_item_right_voice
							:R.layout.chatting_list_item_left_voice, null);
				}
				catch (Exception e)
				{
					Log.w(TAG, e);
				}
				break;
			// 赠送礼物消息
			case 3:
				try
				{
					convertView = inflater.inflate(is4RightItem
							?R.layout.chatting_list_item_right_gift4send
							:R.layout.chatting_list_item_left_gift4send, null);
				}
				catch (Exception e)
				{
					Log.w(TAG, e);
				}
				break;
			// 索取礼物消息
			case 4:
				try
				{
					convertView = inflater.inflate(is4RightItem
							?R.layout.chatting_list_item_right_gift4get
							:R.layout.chatting_list_item_left_gift4get, null);
				}
				catch (Exception e)
				{
					Log.w(TAG, e);
				}
				break;
				
			// 文件消息
			case 5:
				try
				{
					convertView = inflater.inflate(is4RightItem
							?R.layout.chatting_list_item_right_file
							:R.layout.chatting_list_item_left_file, null);
				}
				catch (Exception e)
				{
					Log.w(TAG, e);
				}
				break;
				
			// 系统信息
			case 90:
				try
				{
					convertView = inflater.inflate(R.layout.chatting_list_item_systeminfo, null);
				}
				catch (Exception e)
				{
					Log.w(TAG, e);
				}
				break;
				// 消息撤回功能
				case 91:
					try
					{
						convertView = inflater.inflate(R.layout.chatting_list_item_revoked, null);
					}
					catch (Exception e)
					{
						Log.w(TAG, e);
					}
					break;

			// 短视频消息
			case 6:
				try
				{
					convertView = inflater.inflate(is4RightItem
							?R.layout.chatting_list_item_right_shortvideo
							:R.layout.chatting_list_item_left_shortvideo, null);
				}
				catch (Exception e)
				{
					Log.w(TAG, e);
				}
				break;
				
			// 名片消息
			case 7:
				try
				{
					convertView = inflater.inflate(is4RightItem
							?R.layout.chatting_list_item_right_contact
							:R.layout.chatting_list_item_left_contact, null);
				}
				catch (Exception e)
				{
					Log.w(TAG, e);
				}
				break;
			// 位置消息
			case 8:
				try
				{
					convertView = inflater.inflate(is4RightItem
							?R.layout.chatting_list_item_right_location
							:R.layout.chatting_list_item_left_location, null);
				}
				catch (Exception e)
				{
					Log.w(TAG, e);
				}
				break;
				
			// Any type not listed, for example 9 or -1, falls here and the method returns null.
			default:
				break;
		}
		
		return convertView;
	}
	
	// 根据次要发送状态显示上传提示，必要时发起图片或语音的上传，上传成功后通知observerForImageAndVoiceUploadProcessOK
	static void processImageOrVoiceMessageOfSentForGetView(final Context context, final Message entity
			, final View tvSendstatusSencondaryLayout
			, final TextView tvSendstatusSencondaryHintView
			, final Observer observerForImageAndVoiceUploadProcessOK
			, int msgType)
	{
		// Secondary statuses as this method handles them: 0 and 3 hide the extra hint, 1 is
		// waiting for upload, 2 is uploading and 4 is failed; any other value leaves the views
		// untouched.
		switch(entity.getSendStatusSecondary())
		{
			// 这两种次要状态下不需要显示附加状态组件
			case 0:
			// The two-argument helper passes a null hint, so only the layout is hidden and the
			// hint text stays as it was.
			case 3:
				setVisibleForImageAndVoiceMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, false);
				break;
			// 待上传
			case 1:
				setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, true
						, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_pending));
				
				// For these messages the text field holds the local image or voice file name; when
				// it is null the pending hint is still shown but no upload is started.
				if(entity.getText() != null)
				{
					final String imageOrVoiceFileName = entity.getText();
					// File name and fingerprint are copied into finals so the callback below can
					// report them after the upload finishes.
					final String fingerPring = entity.getFingerPrintOfProtocal();

					// Callback handed to the upload helper: SendImageHelper when msgType is 1,
					// SendVoiceHelper when it is 2; for any other type the callback is built but
					// never used.
					Message.SendStatusSecondaryResult sendStatusSecondaryResult = new Message.SendStatusSecondaryResult()
					{
						// Marks the message as uploaded (3), hides the hint and passes the file
						// name and fingerprint as a two-element Object array to the observer, with
						// a null Observable argument.
						public void processOk()
						{
							// 状态AA. 为次要状态改为OK
							entity.setSendStatusSecondary(3);
							// 隐藏附加状态组件
							setVisibleForImageAndVoiceMessageSecondaryProgress(tvSendstatusSencondaryLayout
									, tvSendstatusSencondaryHintView, false);

							if(observerForImageAndVoiceUploadProcessOK != null)
							{
								observerForImageAndVoiceUploadProcessOK.update(null, new Object[]{imageOrVoiceFileName, fingerPring});
							}
						}
						
						// Moves the message to status 2 and shows the sending hint, so later
						// redraws fall into case 2 instead of case 1.
						public void processing() 
						{							
							// 为次要状态改为Sending
							entity.setSendStatusSecondary(2);
							// 显示附加状态组件
							setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, true
									, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_sending));
						}

						// Sets secondary status 4 and main send status 2 on the entity only; the
						// failed hint appears the next time the row is drawn and reaches case 4.
						public void processFaild() 
						{	
							// 状态AA.为次要状态改为FAILD
							entity.setSendStatusSecondary(4);
							// 把消息状态改为发送失败
							entity.setSendStatus(2);
						}
					};
					// 1：图片消息，2：语音消息
					if(msgType == 1)
						SendImageHelper.processImageUpload(context, imageOrVoiceFileName
								, sendStatusSecondaryResult, false);
					else if(msgType == 2)
						SendVoiceHelper.processVoiceUpload(context, imageOrVoiceFileName
								, sendStatusSecondaryResult, false);
				}
				break;
			// 上传中
			case 2:
				// Status 2 only redraws the sending hint; no new upload is started.
				setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, true
						, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_sending));
				break;
			// 发送失败的图片、语音等image类消息，在次要状态时同样显示为失败
			case 4:
				setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, true
						, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_faild));
				break;
		}
	}


	/**
	 * 根据次要发送状态更新大文件消息的进度条显示.
	 * 
	 * @param entity
	 * @param chattingListViewHolder
	 */
	static void processBigFileMessageOfSentForGetView(
			final Message entity, ChattingListViewHolder chattingListViewHolder)
	{
		// Big-file rows use the holder's progress bar instead of a text hint.
		switch(entity.getSendStatusSecondary())
		{
			// Case 3 has no break: it writes the final progress to the bar and then falls into
			// case 0, which hides the layout and zeroes the stored progress.
			case 3:
				chattingListViewHolder.evProgressBar.setProgress(entity.getSendStatusSecondaryProgress());
			case 0:
				chattingListViewHolder.evSendstatusSencondaryLayout.setVisibility(View.GONE);
				// 因为本功能的进度会反复的显示（进度满后会先重置为0，再按进度值累加），故不论任何状态都先改为0
				// 否则会像BUG一样看起来进度条怪怪的
				entity.setSendStatusSecondaryProgress(0);
				break;
			// Pending shows the layout but leaves the progress bar at whatever value it already
			// had.
			case 1:
				chattingListViewHolder.evSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				break;
			// Uploading shows the layout and copies the stored progress into the bar.
			case 2:
				chattingListViewHolder.evSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				chattingListViewHolder.evProgressBar.setProgress(entity.getSendStatusSecondaryProgress());
				break;
			// A failed upload hides the layout but keeps the stored progress, unlike cases 0 and
			// 3.
			case 4:
				chattingListViewHolder.evSendstatusSencondaryLayout.setVisibility(View.GONE);
				break;
		}
	}


	/**
	 * 根据次要发送状态更新短视频消息的进度提示.
	 * 
	 * @param entity
	 * @param chattingListViewHolder
	 */
	static void processShortVideoMessageOfSentForGetView(
			final Message entity, ChattingListViewHolder chattingListViewHolder)
	{
		// Short video rows show progress as text in the hint view rather than in a progress bar.
		switch(entity.getSendStatusSecondary())
		{
			// Done or idle rows hide the layout and clear the text, so a reused row does not keep
			// an old percentage.
			case 0:
			case 3:
				chattingListViewHolder.evSendstatusSencondaryLayout.setVisibility(View.GONE);
				chattingListViewHolder.evSendstatusSencondaryHintView.setText("");
				break;
			// Pending shows the fixed text "%0" before any progress has been reported.
			case 1:
				chattingListViewHolder.evSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				chattingListViewHolder.evSendstatusSencondaryHintView.setText("%0");
				break;
			// The stored progress is appended after a percent sign, so a progress of 37 displays
			// as "%37".
			case 2:
				chattingListViewHolder.evSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				chattingListViewHolder.evSendstatusSencondaryHintView.setText("%"+entity.getSendStatusSecondaryProgress());
				break;
			// Failure hides the layout without clearing the hint text.
			case 4:
				chattingListViewHolder.evSendstatusSencondaryLayout.setVisibility(View.GONE);
				break;
		}
	}
	
	/**
	 * Changes visibility only; the null hint leaves the current hint text in place.
	 */
	static void setVisibleForImageAndVoiceMessageSecondaryProgress(View tvSendstatusSencondaryLayout, TextView tvSendstatusSencondaryHintView,boolean visible)
	{
		setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, visible, null);
	}
	
	/**
	 * Tolerates nulls: a null layout skips the visibility change, and a null view or null hint
	 * leaves the text unchanged.
	 */
	static void setVisibleForImageMessageSecondaryProgress(View tvSendstatusSencondaryLayout, TextView tvSendstatusSencondaryHintView, boolean visible, String hintString)
	{
		if(tvSendstatusSencondaryLayout != null)
		{
			if(visible)
				tvSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
			else
				tvSendstatusSencondaryLayout.setVisibility(View.GONE);
		}
		
		if(tvSendstatusSencondaryHintView != null && hintString != null)
		{
			tvSendstatusSencondaryHintView.setText(hintString);
		}
	}
	
	/**
	 * 通过消息类型来设置UI.
	 * 
	 * @param context
	 * @param listAdapter
	 * @param chattingListViewHolder
	 * @param msgContent
	 * @param msgType
	 * @param mbLoader
	 * @param is4RightItem
	 */
	static void setChatMessageItemContentValue(final Context context, final BaseAdapter listAdapter, final ChattingListViewHolder chattingListViewHolder, 
			final String msgContent, int msgType, AsyncBitmapLoader mbLoader, boolean is4RightItem)
	{
		// msgContent means something different for each type: a file name for images and voices, a
		// gift identifier for gifts, JSON for files, short videos, contacts and locations, and
		// plain text for everything else, including types 0, 90 and 91.
		switch (msgType)
		{
			// 图片消息
			case 1:
				// A null image name leaves the row showing whatever image it last had.
				String imageFileName = msgContent;
				if(imageFileName != null)
				{
                    // 右方消息的图像是本地发送的图像
                    if(is4RightItem) {
                        // Right-hand images load from the local file name only, since a null URL
                        // is passed to the loader.
                        loadImageForMessage(context, listAdapter, (ImageView)chattingListViewHolder.mvContent, null, imageFileName, mbLoader);
                    }
                    // 左方消息的图像是他人发送的图像（加载缩略图）
                    else{
                        // Received images use the thumbnail, whose name gets a "th_" prefix for
                        // both the download and the local cache, so "a.jpg" is fetched and stored
                        // as "th_a.jpg".
                        final String imageURL = SendImageHelper.getImageDownloadURL(context, "th_"+imageFileName, false);
						String imgLocalSavedName = "th_"+imageFileName;
						loadImageForMessage(context, listAdapter, (ImageView)chattingListViewHolder.mvContent, imageURL, imgLocalSavedName, mbLoader);
					}
				}
				break;
			// 语音消息
			case 2:
				String voiceFileName = msgContent;
				if(voiceFileName != null)
				{
					// Duration is parsed from the voice file name and shown as seconds followed by
					// two apostrophes, so 5 seconds displays as 5''.
					int seconds = SendVoiceHelper.getDurationFromVoiceFileName(voiceFileName);
					((TextView)chattingListViewHolder.mvContent).setText(String.valueOf(seconds)+"''");
				}
				break;
			// 礼物消息
			case 3:
			case 4:
				final String giftIdent = msgContent;
				// Gift icon, dialogue and price all come from this shared gift metadata, looked up
				// by the gift identifier.
				final GiftsMeta giftsMeta = GiftsProvider.getIntance().getGiftsMeta(false);
				// When the gift list is already loaded the row is filled at once; otherwise the
				// list is loaded asynchronously and the icon, dialogue and price are filled in the
				// callback.
				if(giftsMeta.isHasLoaded())
				{
					// 过滤无效的gift_ident消息时防NPE
					if(giftsMeta.getGift(giftIdent) != null)
					{
						// Only type 4 (request) rows show the dialogue and only type 3 (send) rows
						// show the price; each is also skipped when the holder has no matching
						// view.
						GiftsMeta.showGiftDrawable(context, (ImageView)chattingListViewHolder.mvContent, giftsMeta.getGift(giftIdent).getRes_drawable_id());
						// 只为接收者的gift显示gift的台词
						if(chattingListViewHolder.evDialogueForGiftView != null && msgType == 4)
						{
							chattingListViewHolder.evDialogueForGiftView.setText(giftsMeta.getGift(giftIdent).getRes_dialogue());
						}
						// 只为赠送者显示礼物价格
						if(chattingListViewHolder.evPriceForSendView != null && msgType == 3)
						{
							chattingListViewHolder.evPriceForSendView.setText(String.valueOf(giftsMeta.getGift(giftIdent).getPrice()));
						}
					}

				}
				else
				{
					// The loading task runs without a progress dialog; its callback receives the
					// loaded GiftsMeta as its data argument and writes into the holder captured
					// here.
					new GiftsProvider.LoadGiftsMetaAsyncTask(context).setShowProgress(false).execute(giftsMeta, new Observer() {
						@Override
						public void update(Observable observable, Object data) {
							// An unknown identifier in the loaded list only logs a warning, so the
							// row keeps its previous icon and texts.
							GiftsMeta gm = (GiftsMeta)data;
							Gift g = gm.getGift(giftIdent);

							if(g != null){
								GiftsMeta.showGiftDrawable(context, (ImageView)chattingListViewHolder.mvContent, g.getRes_drawable_id());

								// 只为接收者的gift显示gift的台词
								if(chattingListViewHolder.evDialogueForGiftView != null && msgType == 4)
									chattingListViewHolder.evDialogueForGiftView.setText(g.getRes_dialogue());

								// 只为赠送者显示礼物价格
								if(chattingListViewHolder.evPriceForSendView != null && msgType == 3)
									chattingListViewHolder.evPriceForSendView.setText(String.valueOf(g.getPrice()));
							}
							else
								Log.w(TAG, "gm.getGift(giftIdent) is null!!!!");
						}
					});
				}
				break;
			// 文件消息
			case 5:

				// File rows decode name and length from JSON; if parsing returns null the row is
				// left unchanged.
				FileMeta fileMeta = FileMeta.fromJSON(msgContent);
				if(fileMeta != null) {
					String originFileName = fileMeta.getFileName();
					fileMeta.getFileMd5();
					long fileSize = fileMeta.getFileLength();

					((TextView)chattingListViewHolder.mvContent).setText(originFileName);

					// The size text comes from CommonUtils.getConvenientFileSize, and the icon is
					// chosen from the original file name by SendFileHelper.
					chattingListViewHolder.ev_chatcontent_filesize_forFile.setText(CommonUtils.getConvenientFileSize(fileSize, 2));
					chattingListViewHolder.ev_chatcontent_fileicon_forFile.setImageDrawable(context.getResources().getDrawable(SendFileHelper.getFileIconDrawableId(originFileName)));
				}
				break;
			// 短视频消息
			case 6:
				// Reuses the FileMeta variable declared in the file case; a null result again
				// leaves the row unchanged.
				fileMeta = FileMeta.fromJSON(msgContent);
				if(fileMeta != null) {
					String videoFileName = fileMeta.getFileName();
					String fileMd5 = fileMeta.getFileMd5();
					fileMeta.getFileLength();

					if(videoFileName != null)
					{
						// The duration is parsed from the video file name by the same helper that
						// parses voice file names.
						int duration = SendVoiceHelper.getDurationFromVoiceFileName(videoFileName);
						// convert seconds to mm:ss
						String mmss = TimeToolKit.getMMSSFromSS(duration);
						((TextView)chattingListViewHolder.mvContent).setText(mmss);
					}

					// 右方消息的图像是本地发送的图像
					String imgLocalSavedName = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(videoFileName);
					// The thumbnail's local name is derived from the video name; sent videos load
					// it locally only, while received ones also build a download URL from that
					// name and the file's MD5.
					if(is4RightItem) {
						loadThumbImageForShortVideo(context, listAdapter, chattingListViewHolder.ev_chatcontent_previewimg_forShorVideo, null, imgLocalSavedName, mbLoader);
					}
					// 左方消息的图像是他人发送的图像
					else {
						// the 缩略图的下载地址
						final String thumbDownloadURL = ReceivedShortVideoHelper.getShortVideoThumbDownloadURL(context, imgLocalSavedName, fileMd5);
						loadThumbImageForShortVideo(context, listAdapter, chattingListViewHolder.ev_chatcontent_previewimg_forShorVideo, thumbDownloadURL, imgLocalSavedName, mbLoader);
					}
				}
				break;
			// 名片消息
			case 7:
				// Contact cards fall back to fixed placeholder texts when the nickname is empty or
				// the UID is null; the UID line always starts with "UID: ".
				ContactMeta cm = ContactMeta.fromJSON(msgContent);
				if (cm != null) {
					String uid = cm.getUid();
					String nickName = cm.getNickName();
					// 把联系人名片ui中的文本内容显示出来
					((TextView)chattingListViewHolder.mvContent).setText(CommonUtils.isStringEmpty(nickName)?"\u6635\u79f0\u672a\u5b9a\u4e49":nickName);
					chattingListViewHolder.ev_chatcontent_desc_forContact.setText("UID: " + (uid == null?"\u672a\u5b9a\u4e49":uid));
					// 加载联系人头像
					loadHeadIconForContact(context, uid, listAdapter
						, chattingListViewHolder.ev_chatcontent_headicon_forContact, mbLoader);
				}
				break;
			// 位置消息
			case 8:
				// The title falls back to the general_location_desc string when empty. The
				// description falls back to the coordinates, so longitude 116.4 and latitude 39.9
				// produce text ending in 116.4 and 39.9.
				LocationMeta lm = LocationMeta.fromJSON(msgContent);
				if (lm != null) {
					String locationTitle = lm.getLocationTitle();
					String locationContent = lm.getLocationContent();
					String prewviewImgFileName = lm.getPrewviewImgFileName();
					double longitude = lm.getLongitude();
					double latitude = lm.getLatitude();
					// 把地理位置信息显示出来
					((TextView)chattingListViewHolder.mvContent).setText(CommonUtils.isStringEmpty(locationTitle, true)?context.getResources().getString(R.string.general_location_desc):locationTitle);
					chattingListViewHolder.ev_chatcontent_desc_forLocation.setText(CommonUtils.isStringEmpty(locationContent, true)?"\u7ecf\u5ea6:"+longitude+" \u7eac\u5ea6:"+latitude:locationContent);

					// Sent locations load the preview from the local file through
					// AsyncBitmapLoader, while received ones go through Glide from a remote URL.
					if(is4RightItem) {
						// 右方消息的图像是本地发送的图像
						loadPreviewImgForLocation(context, listAdapter, chattingListViewHolder.ev_chatcontent_previewimg_forLocation, null, prewviewImgFileName, mbLoader);
					} else{
						// 位置预览图的下载地址（无预览图文件名时按经纬度获取）
						String thumbDownloadURL = null;
						// Without a preview file name, the URL is built from the coordinates
						// instead of from a stored image.
						if(CommonUtils.isStringEmpty(prewviewImgFileName)) {
							thumbDownloadURL = LocationUtils.getPreviewImageDownloadURL2(context, longitude, latitude);
						}
						else {
							thumbDownloadURL = LocationUtils.getPreviewImageDownloadURL(context, prewviewImgFileName, false);
						}

						Log.d(TAG, "[AAAAAAAAAAAA]httpURL="+thumbDownloadURL);
						// Glide shows the default location preview until the download completes.
						Glide.with(context)
								.load(thumbDownloadURL)
								.placeholder(R.drawable.chatting_location_preview_default)	// 显示默认位置预览图
								.into(chattingListViewHolder.ev_chatcontent_previewimg_forLocation);
					}
				}
				break;

			// 其它消息按文本显示（使用默认的表情解释器）
			default:
				// EmojiUtil turns emoticon codes in the text into image spans before the text is
				// set.
				SpannableString ss2 = EmojiUtil.replaceEmoticons(context, msgContent, 50, 50, 0);
				((TextView)chattingListViewHolder.mvContent).setText(ss2);
				break;
		}

	}
	
	/**
	 * 设置聊天列表中某项图片消息的图像（异步加载，显示为圆角）.
	 * 
	 * @param context
	 * @param listAdapter
	 * @param viewAdavar
	 * @param imageUrl
	 * @param imageFileNameForLocal
	 * @param asyncBitmapLoader
	 */
	private static void loadImageForMessage(final Context context, final BaseAdapter listAdapter, final ImageView viewAdavar
            , final String imageUrl, final String imageFileNameForLocal, AsyncBitmapLoader asyncBitmapLoader)
	{
		// 图像缓存中不存在，则进行异步加载. 并且图片加载不成功时在图像View中加入默认图片
		Bitmap cachedImage = asyncBitmapLoader.loadBitmap(viewAdavar
                , imageUrl, imageFileNameForLocal, new AsyncBitmapLoader.ImageCallBack()
		{

			// Runs when an uncached image finishes loading; notifyDataSetChanged makes the list
			// redraw so the row picks up the new bitmap.
			@Override
			public void imageLoad(ImageView imageView, Bitmap bitmap)
			{
				toRound4ImageMessage(context, bitmap, imageView);  // 将处理后的bitmap将图片设置到对应imageview中
				listAdapter.notifyDataSetChanged();		// 通知adapter更新数据
			}

			// On failure the failure drawable is shown with the same rounded style, and the
			// adapter is not notified.
			@Override
			public void imageLoadFaild(ImageView imageView)
			{
				toRound4ImageMessage(context, R.drawable.chatting_send_pic_faild, imageView);
			}
		}, 450, 450);	// 加载尺寸为450x450

		// 缓存中没有时先显示默认图片，已存在则直接显示
		if (cachedImage == null)
		{
			// 要设置默认图片原因：由于图片是复用item的，必须要设置默认图片，不然此图片又是复用的，会乱套，不知道显示什么图片
			toRound4ImageMessage(context, R.drawable.chatting_send_pic_defalt, viewAdavar);
		}
		else
		{
			// A cache hit is drawn at once with no callback and no adapter refresh.
			toRound4ImageMessage(context, cachedImage, viewAdavar);
		}
	}
	
	/**
	 * 本方法专用于短视频的缩略图，缩略图显示带圆脚.
	 * 
	 * 设置聊天列表中某项图像消息的图像.
	 * 
	 * @param context
	 * @param listAdapter
	 * @param view
	 * @param imageUrl
	 * @param imageFileNameForLocal
	 * @param asyncBitmapLoader
	 */
	private static void loadThumbImageForShortVideo(final Context context, final BaseAdapter listAdapter, final ImageView view
            , final String imageUrl, final String imageFileNameForLocal, AsyncBitmapLoader asyncBitmapLoader)
	{
		// The same drawable serves as both placeholder and failure image, with a 14 dp corner and
		// a 1-wide white border, matching image message bubbles.
		loadImageForCommon(context, listAdapter, view, imageUrl, imageFileNameForLocal, asyncBitmapLoader
			, R.drawable.common_default_short_video_thumb_120dp_3x, R.drawable.common_default_short_video_thumb_120dp_3x
			, 14, 1, R.color.white);
	}
	
	/**
	 * 本方法专用于地理位置自己位置预览图的显示.
	 * 
	 * 设置聊天列表中某项图像消息的图像.
	 * 
	 * @param context
	 * @param listAdapter
	 * @param view
	 * @param imageUrl
	 * @param imageFileNameForLocal
	 * @param asyncBitmapLoader
	 */
	private static void loadPreviewImgForLocation(final Context context, final BaseAdapter listAdapter, final ImageView view
            , final String imageUrl, final String imageFileNameForLocal, AsyncBitmapLoader asyncBitmapLoader)
	{
		// A corner radius of -1 turns rounding off, so the border arguments are never used and the
		// preview is shown as a plain bitmap.
		loadImageForCommon(context, listAdapter, view, imageUrl, imageFileNameForLocal, asyncBitmapLoader
			, R.drawable.chatting_location_preview_default, R.drawable.chatting_location_preview_default
			, -1, -1, -1);
	}
	
	/**
	 * 设置聊天列表中某项图像消息的图像.
	 * 
	 * @param context
	 * @param listAdapter
	 * @param view
	 * @param imageUrl 当给定的缓存中已有图片时，此参数可忽略
	 * @param imageFileNameForLocal
	 * @param asyncBitmapLoader
	 * @param imgForDetault 图像加载时显示的默认图片（= -1时表示不设置默认图像）
	 * @param imgForFial 图像加载失败时显示的图片（= -1时表示不设置失败图像）
	 * @param cornerRadius 圆角大小，单位：dp（<= 0时不做圆角处理）
	 * @param borderWidth 图片边框粗细
	 * @param borderColor 图片边框颜色
	 */
	private static void loadImageForCommon(final Context context, final BaseAdapter listAdapter, final ImageView view
            , final String imageUrl, final String imageFileNameForLocal, AsyncBitmapLoader asyncBitmapLoader
            , final int imgForDetault, final int imgForFial, final int cornerRadius
            , final int borderWidth, final int borderColor)
	{
		// 此方法内，如果本地没有缓存，则进行远程（asy方式）加载
		Bitmap cachedImage = asyncBitmapLoader.loadBitmap(view
                , imageUrl, imageFileNameForLocal, new AsyncBitmapLoader.ImageCallBack()
		{
			// A corner radius of 0 or less shows the bitmap unrounded; a positive radius is
			// converted from dp to pixels before rounding.
			@Override
			public void imageLoad(ImageView imageView, Bitmap bitmap)
			{
				// 圆角大小不为0时再设置圆角，否则就按原始bitmap直显示
				if(cornerRadius > 0)
					RoundedBitmapDrawableUtility.toRound(context, bitmap, imageView, WidgetUtils.dip2px(context, cornerRadius), borderWidth, borderColor);
				else
					imageView.setImageBitmap(bitmap);
				
				// Refreshes the list so the row bound to this view redraws with the loaded image.
				listAdapter.notifyDataSetChanged();		// 通知adapter更新数据
			}

			// When imgForFial is -1, a failed load leaves whatever the view already shows, usually
			// the default image set below.
			@Override
			public void imageLoadFaild(ImageView imageView)
			{
				// 只有在设置了失败图片的情况下才显示
				if(imgForFial != -1)
				{
					// 圆角大小不为0时再设置圆角，否则就按原始bitmap直显示
					if(cornerRadius > 0)
						RoundedBitmapDrawableUtility.toRound(context, imgForFial, imageView, WidgetUtils.dip2px(context, cornerRadius), borderWidth, borderColor);
					else
						imageView.setImageResource(imgForFial);
				}
			}
		});
		
		// 缓存中没有时先显示默认图片，已存在则直接显示
		if (cachedImage == null)
		{
			// 要设置默认图片原因：由于图片是复用item的，必须要设置默认图片，不然此图片又是复用的，会乱套，不知道显示什么图片
			if(imgForDetault != -1)
			{
				// 圆角大小不为0时再设置圆角，否则就按原始bitmap直显示
				if(cornerRadius > 0)
					RoundedBitmapDrawableUtility.toRound(context, imgForDetault, view, WidgetUtils.dip2px(context, cornerRadius), borderWidth, borderColor);
				else
					view.setImageResource(imgForDetault);
			}
		}
		else
		{
			// 圆角大小不为0时再设置圆角，否则就按原始bitmap直显示
			if(cornerRadius > 0)
				RoundedBitmapDrawableUtility.toRound(context, cachedImage, view, WidgetUtils.dip2px(context, cornerRadius), borderWidth, borderColor);
			else
				view.setImageBitmap(cachedImage);
		}
	}

	
	/**
	 * 设置联系人名片加载头像的图片.
	 * 
	 * @param context
	 * @param uid
	 * @param listAdapter
	 * @param viewHeadIcon
	 * @param asyncBitmapLoader
	 */
	private static void loadHeadIconForContact(final Context context, final String uid, final BaseAdapter listAdapter, ImageView viewHeadIcon
			, AsyncBitmapLoader asyncBitmapLoader)
	{
		// A holder without a head icon view skips avatar loading entirely.
		if(viewHeadIcon != null)
		{
			// 先清除该View上之前的Glide加载并显示默认头像
			Glide.with(context).clear(viewHeadIcon);

			// Clearing any earlier Glide request and resetting to the default icon keeps a reused
			// row from briefly showing another contact's avatar.
			viewHeadIcon.setImageResource(R.drawable.main_alarms_chat_message_icon);

			if(uid != null)
			{
				// Only a non-null UID triggers the avatar load, with the same default drawable
				// passed in for the loader's own use.
				ImageCacheLoader.loadAvatarImgWithGlide(context, uid, null,viewHeadIcon
						, 0, R.drawable.main_alarms_chat_message_icon, true, false);
			}
		}
	}
	
	
	
	/**
	 * 将图片资源转成圆角图片后显示.
	 * 
	 * @param c
	 * @param imageResID 图片资源ID
	 * @param toIV 最终要显示的View对象
	 */
	private static void toRound4ImageMessage(Context c, int imageResID, ImageView toIV)
	{
		// If the resource cannot be converted to a bitmap, the view keeps its current image.
		Bitmap bm = BitmapHelper.drawableToBitmap(c, imageResID);	// 转换成bitmap
		if(bm != null)
			AbstractChattingListAdapterExt.toRound4ImageMessage(c, bm, toIV);
	}

	/**
	 * 将聊天消息的图片转成圆角（带白色边框）后显示.
	 * 
	 * @param c
	 * @param originalBm 原始图片
	 * @param toIV 最终要显示的View对象
	 */
	private static void toRound4ImageMessage(Context c, Bitmap originalBm , ImageView toIV)
	{
        // Every image message bubble goes through here: a 14 dp corner converted to pixels, a
        // border width of 1 and the white colour resource.
        RoundedBitmapDrawableUtility.toRound(c, originalBm, toIV, WidgetUtils.dip2px(c, 14.0F), 1, R.color.white);
	}
}
