package com.renvovan.rainbowchat.logic.chat_root.sendlocation;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.eva.android.widget.ActivityRoot;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta;

/**
 * 选择位置界面（替代品）.
 * <p>
 * Stand-in: GPS and the map service are outside this build. The position is Android's last known
 * location (0,0 when there is none or no permission) with an address the user types; "send"
 * returns RESULT_OK with extra "selected_location" (a LocationMeta), which the chat's
 * onActivityResult for request 1013 reads. No preview image is made: the chat then shows its
 * default preview.
 */
public class GetLocationActivity extends ActivityRoot
{
	private final static String TAG = GetLocationActivity.class.getSimpleName();

	private TextView viewCoordinate = null;
	private EditText editAddress = null;
	private Button btnSend = null;

	private double latitude = 0;
	private double longitude = 0;

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customeTitleBarResId = R.id.get_location_activity_titleBar;
		setContentView(R.layout.get_location_activity);
		setTitle(R.string.get_location_title);

		viewCoordinate = findViewById(R.id.get_location_activity_coordinateView);
		editAddress = findViewById(R.id.get_location_activity_addressView);
		btnSend = findViewById(R.id.get_location_activity_sendBtn);

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			readLastKnownLocation();
		else
		{
			showCoordinate();
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
		}
	}

	@Override
	protected void initListeners()
	{
		btnSend.setOnClickListener((v) -> {
			String address = editAddress.getText().toString().trim();
			LocationMeta lm = new LocationMeta();
			lm.setLocationTitle(address);
			lm.setLatitude(latitude);
			lm.setLongitude(longitude);

			Intent data = new Intent();
			data.putExtra("selected_location", lm);
			setResult(RESULT_OK, data);
			finish();
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		readLastKnownLocation();
	}

	/** The newest last known fix of the GPS and network providers. */
	private void readLastKnownLocation()
	{
		Location best = null;
		try
		{
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			for(String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
			{
				Location l = null;
				try
				{
					l = lm.getLastKnownLocation(provider);
				}
				catch (Exception e)
				{
					// 无权限或无此定位方式
					Log.w(TAG, e);
				}
				if(l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			}
		}
		catch (Exception e)
		{
			// 无权限或无此定位方式
			Log.w(TAG, e);
		}
		if(best != null)
		{
			latitude = best.getLatitude();
			longitude = best.getLongitude();
		}
		showCoordinate();
	}

	private void showCoordinate()
	{
		viewCoordinate.setText(getString(R.string.location_coordinate, String.valueOf(latitude), String.valueOf(longitude)));
	}
}
