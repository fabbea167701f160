package com.bridalia.surahmaryamyusuf.di;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Hands the bound AudioCacheService to the screen, and takes it back when it goes. */
public class CacheServiceConnection implements ServiceConnection {

	private final Audio113911 activity;

	public CacheServiceConnection(Audio113911 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		this.activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// From here until the next connection, the activity's cacheService is null.
		this.activity.cacheService = null;
	}
}
