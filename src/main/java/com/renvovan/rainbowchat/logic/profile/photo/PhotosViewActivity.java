/*
 * Lists a user's album photos from the server and opens each one in the image viewer; the own
 * album can also upload a photo picked from the gallery and delete photos. queryData fetches the
 * list and refreshToView parses its JSON rows into PhotosAdapter, whose dataSetChanged switches
 * between the list and the empty view. A successful upload and a finished delete both call
 * loadData, so the list is read again from the server rather than patched locally. For the own
 * album, finish reports the adapter's row count back to the caller.
 */
package com.renvovan.rainbowchat.logic.profile.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eva.android.PictureHelper;
import com.eva.android.UriToFileHelper;
import com.eva.android.widget.AListAdapter2;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.TimeToolKit;
import com.renvovan.rainbowchat.logic.profile.ProfileHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.io.File;
import java.util.ArrayList;

/**
 * A user's photo album: the server's list, each photo opening in the image viewer. The own album
 * (mine) can add a photo from the gallery and delete photos; on leaving it returns the photo count
 * as the int extra "__current_count_".
 */
public class PhotosViewActivity extends DataLoadableActivity
{
	/**
	 * onActivityResult ignores any result that carries a different code.
	 */
	private final static int REQUEST_CODE_CHOOSE_PHOTO = 1;

	private String uid = null;
	/**
	 * True for one's own album; it decides the add button, the delete buttons, the title and
	 * whether finish returns a count.
	 */
	private boolean mine = false;

	private ListView listView = null;
	private TextView viewEmpty = null;
	/**
	 * Stays null unless mine, and initListeners uses that null to decide whether to wire the add
	 * action.
	 */
	private Button btnAdd = null;
	private PhotosAdapter listAdapter = null;

	@Override
	protected void initDataFromIntent()
	{
		// Position 0 is the album owner's uid and position 1 is the mine flag.
		ArrayList datas = IntentFactory.parsePhotosOrPVoiceViewActivityIntent(getIntent());
		this.uid = (String)datas.get(0);
		this.mine = (Boolean)datas.get(1);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.profile_photos_view_titleBar;
		setContentView(R.layout.profile_photos_view);

		this.listView = findViewById(R.id.profile_photos_view_listView);
		this.viewEmpty = findViewById(R.id.profile_photos_view_emptyView);
		this.listAdapter = new PhotosAdapter(this);
		this.listView.setAdapter(this.listAdapter);

		if(this.mine)
		{
			// The title bar's right general button is reused as the add button, and it is only
			// shown for the own album.
			this.btnAdd = getCustomeTitleBar().getRightGeneralButton();
			this.btnAdd.setText(R.string.profile_photos_view_add);
			this.btnAdd.setVisibility(View.VISIBLE);
		}
		setTitle(this.mine ? R.string.profile_photos_view_title_mine : R.string.profile_photos_view_title);
	}

	@Override
	protected void initListeners()
	{
		if(this.btnAdd != null)
			this.btnAdd.setOnClickListener(v -> PictureHelper.choosePhoto3(this, REQUEST_CODE_CHOOSE_PHOTO));

		// A photo opens full size in the image viewer
		this.listView.setOnItemClickListener((parent, view, position, id) -> {
			// The row's first column is the file name that the download address is built from, so
			// this opens the full-size file, not the th_ thumbnail; the cache folder path is
			// passed along to the viewer.
			ArrayList<String> row = listAdapter.getItem(position);
			if(row != null)
				startActivity(com.eva.android.IntentFactory.createImageViewActivityIntent_fromUrl(this
						, UploadPhotoHelper.getPhotoDownloadURL(this, row.get(0)), getCacheDir().getAbsolutePath()));
		});
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		return HttpRestHelper.queryPhotosListFromServer(this.uid);
	}

	@Override
	protected void refreshToView(Object dataToView)
	{
		// A null reply empties the list; otherwise the parsed [file_name, size, time] rows replace
		// the adapter's data as a whole.
		this.listAdapter.setListData(dataToView == null ? null : ProfileHelper.parseRows((String)dataToView));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The super call comes first so the base class still sees every result; only a successful
		// gallery pick with data goes further.
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_CODE_CHOOSE_PHOTO && resultCode == RESULT_OK && data != null)
		{
			// The picked content address is turned into a local file because the upload reads from
			// a path; a null result or something that is not a plain file gets a warning instead
			// of an upload.
			File f = UriToFileHelper.uri2File(this, data.getData());
			if(f == null || !f.isFile())
				WidgetUtils.showToast(this, $$(R.string.profile_photos_view_invalid_file), WidgetUtils.ToastType.WARN);
			else
				new UploadPhotoAsync().execute(f.getAbsolutePath());
		}
	}

	@Override
	public void finish()
	{
		// The own album tells the profile screen how many photos are left
		if(this.mine)
			ProfileHelper.setCountResult(this, this.listAdapter.getCount());
		super.finish();
	}

	/**
	 * Uploads the picked picture to the own album, then reloads the list.
	 */
	private class UploadPhotoAsync extends DataLoadingAsyncTask<String, Integer, Boolean>
	{
		public UploadPhotoAsync()
		{
			super(PhotosViewActivity.this, PhotosViewActivity.this.$$(R.string.profile_photos_view_uploading));
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			String path = params[0];
			// The extension is kept only when the last dot comes after the last slash, so a dot in
			// a folder name does not count: "/a.b/pic" gets ".jpg", and "/x/pic.png" keeps ".png".
			String ext = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.substring(path.lastIndexOf('.')) : ".jpg";
			// The server-side name is the uid, an underscore, the current time in ms and the
			// extension; for example, uid "42" at time 1234 gives "42_1234.png".
			String fileName = uid + "_" + System.currentTimeMillis() + ext;
			return ProfileHelper.uploadAlbumFile(path, fileName, uid, UploadPhotoHelper.getPhotoUploadURL(PhotosViewActivity.this));
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// Only a TRUE result counts as success; null or false shows the failure toast and
			// leaves the list as it was.
			if(Boolean.TRUE.equals(result))
			{
				WidgetUtils.showToast(PhotosViewActivity.this, $$(R.string.profile_photos_view_upload_success), WidgetUtils.ToastType.OK);
				loadData();
			}
			else
				WidgetUtils.showToast(PhotosViewActivity.this, $$(R.string.profile_photos_view_upload_faild), WidgetUtils.ToastType.ERROR);
		}
	}

	/**
	 * Rows [file_name, size, time ms]: the thumbnail, the upload time and, in the own album, a
	 * delete button.
	 */
	private class PhotosAdapter extends AListAdapter2<ArrayList<String>>
	{
		public PhotosAdapter(Activity context)
		{
			super(context, R.layout.profile_photos_view_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled row views are reused, so every piece of view state below is set on each
			// call, including the delete button's visibility and listener, so that no row shows
			// another row's values.
			if(convertView == null)
				convertView = layoutInflater.inflate(itemResId, parent, false);
			final ArrayList<String> row = getItem(position);

			ImageView viewPhoto = convertView.findViewById(R.id.profile_photos_view_item_photoView);
			TextView viewTime = convertView.findViewById(R.id.profile_photos_view_item_timeView);
			Button btnDelete = convertView.findViewById(R.id.profile_photos_view_item_deleteBtn);

			// Rows with fewer than three columns show no time; otherwise the third column is
			// turned into a date and then into a short display string.
			viewTime.setText(row.size() > 2
					? TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(row.get(2)), true, false) : "");
			// The row shows the server's "th_"-prefixed thumbnail, not the full photo, with a
			// default drawable passed in as the fallback image.
			ImageCacheLoader.loadImgWithGlide(context, UploadPhotoHelper.getPhotoDownloadURL(context, "th_" + row.get(0))
					, null, viewPhoto, 6, R.drawable.common_default_img_no_border_50dp_3x_r18px, -1, false, false);

			btnDelete.setVisibility(mine ? View.VISIBLE : View.GONE);
			// The row is captured for each call, so the listener deletes the photo this view
			// currently shows; loadData is the reload that confirmDelete runs once the delete
			// request returns.
			btnDelete.setOnClickListener(v -> ProfileHelper.confirmDelete(PhotosViewActivity.this, true, uid, row.get(0), () -> loadData()));
			return convertView;
		}

		@Override
		protected void dataSetChanged()
		{
			// An empty list hides the ListView and shows the empty view instead; both visibilities
			// are set every time, so the two views never show together.
			viewEmpty.setVisibility(getCount() <= 0 ? View.VISIBLE : View.GONE);
			listView.setVisibility(getCount() <= 0 ? View.GONE : View.VISIBLE);
		}
	}
}
