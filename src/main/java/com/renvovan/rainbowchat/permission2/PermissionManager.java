package com.renvovan.rainbowchat.permission2;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;

/**
 * 动态权限申请管理类.
 * <p>
 * The granted observer gets (null, list of the granted permissions), the denied one (null, list of
 * the denied permissions); either may be null. Permissions already held are answered at once;
 * others are asked for through a headless fragment of the calling activity.
 */
public class PermissionManager
{
	public static void requestPermission_STORAGE(Activity activity, Observer granted, Observer denied, boolean showTip)
	{
		// Since Android 10 the app's own storage dirs (all it uses) need no permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			notify(granted, new ArrayList<>());
		else
			request(activity, granted, denied, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static void requestPermission_CARMERA(Activity activity, Observer granted, Observer denied)
	{
		request(activity, granted, denied, Manifest.permission.CAMERA);
	}

	public static void requestPermission_RECORD_AUDIO(Activity activity, Observer granted, Observer denied)
	{
		request(activity, granted, denied, Manifest.permission.RECORD_AUDIO);
	}

	public static void requestPermission_CAMERA_$_RECORD_AUDIO(Activity activity, Observer granted, Observer denied)
	{
		request(activity, granted, denied, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
	}

	private static void request(Activity activity, Observer granted, Observer denied, String... permissions)
	{
		List<String> missing = new ArrayList<>();
		for (String p : permissions)
		{
			if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED)
				missing.add(p);
		}
		if (missing.isEmpty())
			notify(granted, Arrays.asList(permissions));
		else if (activity instanceof FragmentActivity)
		{
			RequestFragment f = new RequestFragment();
			f.granted = granted;
			f.denied = denied;
			f.permissions = missing.toArray(new String[0]);
			((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(f, "permission2").commitNowAllowingStateLoss();
		}
		else
			notify(denied, missing);
	}

	private static void notify(Observer o, List<String> permissions)
	{
		if (o != null)
			o.update(null, permissions);
	}

	/** Asks for the permissions once it is attached and reports the answer. */
	public static class RequestFragment extends Fragment
	{
		private Observer granted, denied;
		private String[] permissions;

		@Override
		public void onStart()
		{
			super.onStart();
			if (permissions != null)
				requestPermissions(permissions, 1);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] names, int[] results)
		{
			List<String> refused = new ArrayList<>();
			if (names.length == 0 && permissions != null)
				refused.addAll(Arrays.asList(permissions));
			for (int i = 0; i < names.length; i++)
			{
				if (i >= results.length || results[i] != PackageManager.PERMISSION_GRANTED)
					refused.add(names[i]);
			}
			permissions = null;
			getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			if (names.length > 0 && refused.isEmpty())
				PermissionManager.notify(granted, Arrays.asList(names));
			else
				PermissionManager.notify(denied, refused);
		}
	}
}
