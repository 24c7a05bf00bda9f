/*
 * On connect, keeps the cache service on the activity, sets the bound flag and switches the
 * service to this activity's cache file. On disconnect, it clears that flag and sets cacheStore to
 * null.
 */
package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio53996_CacheServiceConnection implements ServiceConnection {
	final Audio53996 activity;
	
	Audio53996_CacheServiceConnection(Audio53996 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
		final ServiceBinder binder = (ServiceBinder) service;
		activity.audioCacheService = (AudioCacheService) binder.getService();
		activity.cacheServiceBound = true;
		// Repeated on each connect so entries land in this player's own file and not Audio53929's.
		activity.audioCacheService.switchCacheFile("Audio53996_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName arg0) {
		activity.cacheServiceBound = false;
		activity.cacheStore = null;
	}
}
