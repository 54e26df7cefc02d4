/*
 * Lists a user's profile voices from the server and plays one at a time through a single
 * VoicePlayer; the own list can also record, upload and delete voices. Recording is driven by
 * UploadPVoiceWrapper, and the visibility of the recording popup is how onPause tells whether a
 * recording is in progress. A finished recording is passed by file name to UploadPVoiceAsync, and
 * a successful upload or a delete reloads the list through loadData. For the own list, finish
 * reports the adapter's row count back to the caller.
 */
package com.renvovan.rainbowchat.logic.profile.voice;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.eva.android.VoicePlayer;
import com.eva.android.widget.AListAdapter2;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.TimeToolKit;
import com.renvovan.rainbowchat.logic.profile.ProfileHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;

/**
 * A user's profile voices: the server's list, a row plays its voice. The own list (mine) can
 * record a new voice intro (UploadPVoiceWrapper) and delete voices; on leaving it returns the
 * voice count as the int extra "__current_count_".
 */
public class PVoiceViewActivity extends DataLoadableActivity
{
	private String uid = null;
	/**
	 * True for one's own list; it decides the record button, the wrapper, the delete buttons, the
	 * title and whether finish returns a count.
	 */
	private boolean mine = false;

	private ListView listView = null;
	private TextView viewEmpty = null;
	private Button btnRecord = null;
	/**
	 * Made visible when recording starts and hidden by the wrapper's closeUI or by onPause;
	 * onPause reads its visibility to see whether a recording is running.
	 */
	private View layoutRecordingPopup = null;
	private PVoicesAdapter listAdapter = null;

	private VoicePlayer voicePlayer = null;
	/**
	 * Name of the last voice started; the next click compares against it to tell a stop click from
	 * a switch to another voice, and it is not cleared when playback ends by itself.
	 */
	private String playingFileName = null;
	/**
	 * Created only for the own list and null otherwise, which onPause checks before touching it.
	 */
	private UploadPVoiceWrapper uploadPVoiceWrapper = null;

	@Override
	protected void initDataFromIntent()
	{
		ArrayList datas = IntentFactory.parsePhotosOrPVoiceViewActivityIntent(getIntent());
		this.uid = (String)datas.get(0);
		this.mine = (Boolean)datas.get(1);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.profile_pvoice_view_titleBar;
		setContentView(R.layout.profile_pvoice_view);

		this.listView = findViewById(R.id.profile_pvoice_view_listView);
		this.viewEmpty = findViewById(R.id.profile_pvoice_view_emptyView);
		this.layoutRecordingPopup = findViewById(R.id.profile_pvoice_view_recordingPopup);
		this.listAdapter = new PVoicesAdapter(this);
		this.listView.setAdapter(this.listAdapter);
		this.voicePlayer = new VoicePlayer(this, null);

		if(this.mine)
		{
			this.btnRecord = getCustomeTitleBar().getRightGeneralButton();
			this.btnRecord.setText(R.string.profile_pvoice_view_record);
			this.btnRecord.setVisibility(View.VISIBLE);

			// The wrapper looks up its views in this activity's layout, hides the popup through
			// closeUI, and hands back the recorded file's name through processUploadImpl, where a
			// null name starts no upload.
			this.uploadPVoiceWrapper = new UploadPVoiceWrapper(this)
			{
				@Override
				protected View findViewById(int id)
				{
					return PVoiceViewActivity.this.findViewById(id);
				}

				@Override
				public void closeUI()
				{
					layoutRecordingPopup.setVisibility(View.GONE);
				}

				@Override
				protected void processUploadImpl(String voiceFileNameAfterPreprocess)
				{
					if(voiceFileNameAfterPreprocess != null)
						new UploadPVoiceAsync().execute(voiceFileNameAfterPreprocess);
				}
			};
		}
		setTitle(this.mine ? R.string.profile_pvoice_view_title_mine : R.string.profile_pvoice_view_title);
	}

	@Override
	protected void initListeners()
	{
		if(this.btnRecord != null)
			this.btnRecord.setOnClickListener(v -> {
				// Playback is stopped before the popup appears and recording starts, so no voice
				// keeps playing during the recording.
				voicePlayer.stop();
				layoutRecordingPopup.setVisibility(View.VISIBLE);
				uploadPVoiceWrapper.start();
			});

		// A row plays its voice; a second click on the playing one stops it
		this.listView.setOnItemClickListener((parent, view, position, id) -> {
			ArrayList<String> row = listAdapter.getItem(position);
			if(row == null)
				return;
			// For example, with voice A playing, a click on A stops it and returns, while a click
			// on B stops A and then plays B; with nothing playing, the clicked voice just plays.
			if(voicePlayer.isPlaying())
			{
				voicePlayer.stop();
				if(row.get(0).equals(playingFileName))
					return;
			}
			playingFileName = row.get(0);
			// Plays straight from the server download address; if play returns false, a warning
			// toast is shown, and playingFileName already names this row.
			if(!voicePlayer.play(UploadPVoiceHelper.getPVoiceDownloadURL(this, row.get(0))))
				WidgetUtils.showToast(this, $$(R.string.profile_pvoice_view_play_faild), WidgetUtils.ToastType.WARN);
		});
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		return HttpRestHelper.queryPVoicesListFromServer(this.uid);
	}

	@Override
	protected void refreshToView(Object dataToView)
	{
		// A null reply empties the list; otherwise the parsed [file_name, size, time] rows replace
		// the adapter's data as a whole.
		this.listAdapter.setListData(dataToView == null ? null : ProfileHelper.parseRows((String)dataToView));
	}

	@Override
	protected void onPause()
	{
		// Each time the screen leaves the foreground, playback stops first, then any running
		// recording is ended with stop(true) and its popup is hidden.
		super.onPause();
		this.voicePlayer.stop();
		// Leaving the screen drops a recording in progress
		if(this.uploadPVoiceWrapper != null && this.layoutRecordingPopup.getVisibility() == View.VISIBLE)
		{
			this.uploadPVoiceWrapper.stop(true);
			this.layoutRecordingPopup.setVisibility(View.GONE);
		}
	}

	@Override
	public void finish()
	{
		// The own list tells the profile screen how many voices are left
		if(this.mine)
			ProfileHelper.setCountResult(this, this.listAdapter.getCount());
		super.finish();
	}

	/**
	 * Uploads the recorded voice (by its name in the recording folder), then reloads the list.
	 */
	private class UploadPVoiceAsync extends DataLoadingAsyncTask<String, Integer, Boolean>
	{
		public UploadPVoiceAsync()
		{
			super(PVoiceViewActivity.this, PVoiceViewActivity.this.$$(R.string.general_submitting));
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			// params[0] is only the file name; the local path is the recording folder plus that
			// name, and the same name is used on the server.
			String fileName = params[0];
			return ProfileHelper.uploadAlbumFile(UploadPVoiceHelper.getSendVoiceSavedDirHasSlash(PVoiceViewActivity.this) + fileName
					, fileName, uid, UploadPVoiceHelper.getPVoiceUploadURL(PVoiceViewActivity.this));
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// Only a TRUE result counts as success; null or false shows the failure toast and
			// leaves the list unchanged.
			if(Boolean.TRUE.equals(result))
			{
				WidgetUtils.showToast(PVoiceViewActivity.this, $$(R.string.profile_pvoice_view_upload_success), WidgetUtils.ToastType.OK);
				loadData();
			}
			else
				WidgetUtils.showToast(PVoiceViewActivity.this, $$(R.string.profile_pvoice_view_upload_faild), WidgetUtils.ToastType.ERROR);
		}
	}

	/**
	 * Rows [file_name, size, time ms]: a numbered voice with its time and, in the own list, a
	 * delete button.
	 */
	private class PVoicesAdapter extends AListAdapter2<ArrayList<String>>
	{
		public PVoicesAdapter(Activity context)
		{
			super(context, R.layout.profile_pvoice_view_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled row views are reused, so the name, time and delete button are set again on
			// every call.
			if(convertView == null)
				convertView = layoutInflater.inflate(itemResId, parent, false);
			final ArrayList<String> row = getItem(position);

			TextView viewName = convertView.findViewById(R.id.profile_pvoice_view_item_nameView);
			TextView viewTime = convertView.findViewById(R.id.profile_pvoice_view_item_timeView);
			Button btnDelete = convertView.findViewById(R.id.profile_pvoice_view_item_deleteBtn);

			// The label comes from the row's 1-based position, not the file name, so the third row
			// shows number 3 and numbers shift after a delete and reload.
			viewName.setText(com.eva.android.ToolKits.i18n(context, R.string.profile_pvoice_view_item_name, position + 1));
			// Rows with fewer than three columns show no time; otherwise the third column becomes
			// a date and then a short display string.
			viewTime.setText(row.size() > 2
					? TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(row.get(2)), true, false) : "");

			btnDelete.setVisibility(mine ? View.VISIBLE : View.GONE);
			// The captured row makes the listener delete this view's current voice; loadData is
			// the reload that confirmDelete runs afterwards.
			btnDelete.setOnClickListener(v -> ProfileHelper.confirmDelete(PVoiceViewActivity.this, false, uid, row.get(0), () -> loadData()));
			return convertView;
		}

		@Override
		protected void dataSetChanged()
		{
			// An empty list hides the ListView and shows the empty view instead; both visibilities
			// are set every time.
			viewEmpty.setVisibility(getCount() <= 0 ? View.VISIBLE : View.GONE);
			listView.setVisibility(getCount() <= 0 ? View.GONE : View.VISIBLE);
		}
	}
}
