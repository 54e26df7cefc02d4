/*
 * Shows a location message's title, content and coordinates, read from the intent. A blank title
 * falls back to the generic location label, and a missing location closes the screen at once.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendlocation;

import android.os.Bundle;
import android.widget.TextView;

import com.eva.android.widget.ActivityRoot;
import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rainbowchat.utils.IntentFactory;

/**
 * 查看位置界面：显示位置消息的地址和坐标（地图服务不在本构建之内）.
 */
public class ViewLocationActivity extends ActivityRoot
{
	private LocationMeta location = null;

	@Override
	protected void initDataFromIntent()
	{
		location = IntentFactory.parseViewLocationActivityIntent(getIntent());
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customeTitleBarResId = R.id.view_location_activity_titleBar;
		setContentView(R.layout.view_location_activity);
		setTitle(R.string.general_location_desc);

		// Returning after finish() keeps the views below from being filled from a null location.
		if(location == null)
		{
			finish();
			return;
		}
		// When the title is empty according to CommonUtils.isStringEmpty, the generic location
		// label is shown instead.
		String title = location.getLocationTitle();
		((TextView) findViewById(R.id.view_location_activity_titleView)).setText(CommonUtils.isStringEmpty(title, true) ? $$(R.string.general_location_desc) : title);
		((TextView) findViewById(R.id.view_location_activity_contentView)).setText(location.getLocationContent());
		((TextView) findViewById(R.id.view_location_activity_coordinateView)).setText(
				getString(R.string.location_coordinate, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude())));
	}
}
