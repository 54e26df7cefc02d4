package com.renvovan.rainbowchat.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The app's background service, bound by the portal (AbstractMainActivity) while it lives, so the
 * process keeps a running component while the user is logged in.
 */
public class GeniusService extends Service
{
	private final IBinder binder = new LocalBinder();

	/**
	 * The binder handed to clients in this process.
	 */
	public class LocalBinder extends Binder
	{
		public GeniusService getService()
		{
			return GeniusService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
}
