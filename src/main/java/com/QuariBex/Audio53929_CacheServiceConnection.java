/*
 * Stores the bound cache service on the activity, marks it bound and points it at this activity's
 * own cache file. On disconnect, the bound flag is cleared and cacheStore is dropped.
 */
package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio53929_CacheServiceConnection implements ServiceConnection {
	final Audio53929 activity;
	
	Audio53929_CacheServiceConnection(Audio53929 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
		final ServiceBinder binder = (ServiceBinder) service;
		activity.audioCacheService = (AudioCacheService) binder.getService();
		activity.cacheServiceBound = true;
		// Done on every connect, so this player's entries go to its own file name and not the one
		// that Audio53996 uses.
		activity.audioCacheService.switchCacheFile("Audio53929_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName arg0) {
		activity.cacheServiceBound = false;
		activity.cacheStore = null;
	}
}
