package com.renvovan.rainbowchat.logic.chat_friend.gift;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.eva.android.ObserverMain;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.Gift;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.GiftInPackage;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.GiftsMeta;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;

import java.util.Observable;

/**
 * The gift window: the gift catalogue, the user's gift bag and, in a friend chat, buttons to
 * send the picked gift to the friend or to ask the friend for it. Opened from the friend chat
 * (with the friend's uid) or from the friend list (no uid: catalogue and bag only).
 */
public class GiftsToolsPopupWindow extends PopupWindow
{
	private Activity parentActivity = null;
	/** The friend gifts go to (null when opened from the friend list) */
	private String friendUid = null;

	private TextView viewPackage = null;
	private TextView viewSelected = null;
	private GiftsPagerForSend giftsPager = null;

	/** The gift picked in the catalogue */
	private Gift selectedGift = null;

	/** Refreshes the bag when a gift arrives while the window exists */
	private final ObserverMain receivedGiftObserver = new ObserverMain()
	{
		@Override
		protected void updateInMain(Observable observable, Object data)
		{
			if(data instanceof Object[] && ((Object[])data).length > 1)
				showPackage((GiftInPackageMeta)((Object[])data)[1]);
		}
	};

	/**
	 * @param fromFriendList true when opened from the friend list
	 * @param friendUid the chat's friend, null from the friend list
	 */
	public GiftsToolsPopupWindow(boolean fromFriendList, Activity parentActivity, String friendUid)
	{
		super(LayoutInflater.from(parentActivity).inflate(R.layout.gifts_tools_popup_window, null)
				, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.parentActivity = parentActivity;
		this.friendUid = friendUid;

		// A background lets a touch outside close the window
		setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		setOutsideTouchable(true);

		View root = getContentView();
		viewPackage = root.findViewById(R.id.gifts_tools_popup_window_packageView);
		viewSelected = root.findViewById(R.id.gifts_tools_popup_window_selectedView);
		giftsPager = new GiftsPagerForSend(parentActivity)
		{
			@Override
			protected void fireGiftSelected(Gift gift)
			{
				selectedGift = gift;
				viewSelected.setText(GiftsToolsPopupWindow.this.parentActivity.getString(R.string.gifts_tools_selected, gift.getGift_name(), gift.getPrice()));
			}
		};
		((FrameLayout)root.findViewById(R.id.gifts_tools_popup_window_pagerFL)).addView(giftsPager
				, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		root.findViewById(R.id.gifts_tools_popup_window_closeBtn).setOnClickListener((v) -> dismiss());
		// Sending needs a friend
		root.findViewById(R.id.gifts_tools_popup_window_sendLL).setVisibility(fromFriendList || friendUid == null ? View.GONE : View.VISIBLE);
		root.findViewById(R.id.gifts_tools_popup_window_sendBtn).setOnClickListener((v) -> sendSelectedGift(true));
		root.findViewById(R.id.gifts_tools_popup_window_askBtn).setOnClickListener((v) -> sendSelectedGift(false));
	}

	/**
	 * The parent screen is in front: gifts arriving now refresh the bag.
	 */
	public void forParentResume()
	{
		MyApplication.getInstance(parentActivity).getIMClientManager().getTransDataListener().setReceivedGiftObserverForGiftToolsUI(receivedGiftObserver);
	}

	/**
	 * The parent screen goes away.
	 */
	public void forParentPause()
	{
		MyApplication.getInstance(parentActivity).getIMClientManager().getTransDataListener().setReceivedGiftObserverForGiftToolsUI(null);
	}

	/**
	 * A screen opened from the window returned (request 1003): the data may have changed.
	 */
	public void forParentAvtivityResult()
	{
		loadGiftsData();
	}

	/**
	 * Loads the catalogue and the user's bag from the server and shows them.
	 */
	public void loadGiftsData()
	{
		viewPackage.setText(R.string.gifts_tools_loading);
		new GiftsProvider.LoadGiftsMetaAsyncTask(parentActivity).setShowProgress(false).execute(
				GiftsProvider.getIntance().getGiftsMeta(false), new ObserverMain()
				{
					@Override
					protected void updateInMain(Observable observable, Object data)
					{
						giftsPager.refresh((GiftsMeta)data);
					}
				});
		new GiftsProvider.LoadGiftInPackageMetaAsyncTask(parentActivity).setShowProgress(false).execute(
				GiftsProvider.getIntance().getGiftInPackageMeta(false, parentActivity), new ObserverMain()
				{
					@Override
					protected void updateInMain(Observable observable, Object data)
					{
						showPackage((GiftInPackageMeta)data);
					}
				});
	}

	private void showPackage(GiftInPackageMeta gim)
	{
		StringBuilder sb = new StringBuilder();
		if(gim != null)
		{
			for(GiftInPackage gip : gim.getGiftsInPackageData().values())
			{
				if(gip.getQuantity() <= 0)
					continue;
				if(sb.length() > 0)
					sb.append("，");
				sb.append(gip.getGift_name()).append("×").append(gip.getQuantity());
			}
		}
		if(sb.length() > 0)
			viewPackage.setText(parentActivity.getString(R.string.gifts_tools_package, sb.toString()));
		else
			viewPackage.setText(R.string.gifts_tools_package_empty);
	}

	/**
	 * Sends the picked gift to the friend (forSend) or asks the friend for it.
	 */
	private void sendSelectedGift(boolean forSend)
	{
		if(selectedGift == null)
		{
			WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.gifts_tools_none_selected), WidgetUtils.ToastType.INFO);
			return;
		}
		if(forSend)
			MessageHelper.sendGift$For$SendMessageAsync(parentActivity, friendUid, selectedGift.getGift_ident(), (o, arg) -> dismiss());
		else
			MessageHelper.sendGift$For$GetMessageAsync(parentActivity, friendUid, selectedGift.getGift_ident(), (o, arg) -> dismiss());
	}
}
