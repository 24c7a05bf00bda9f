package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service for the Audio53926 player screen and points it at the screen's own
 * cache file.
 */
final class CacheConnection implements ServiceConnection {
	final Audio53926 player;
	
	CacheConnection(Audio53926 player) {
		this.player = player;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The cast holds only when the service returns a ServiceBinder whose getService is an
		// AudioCacheService; any other binder throws ClassCastException here.
		player.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		player.cacheServiceBound = true;
		// Each activity uses its own cache file name.
		player.audioCacheService.switchCacheFile("Audio53926_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		player.cacheServiceBound = false;
		// Only the bound flag and the store are reset. audioCacheService still points at the
		// disconnected service.
		player.cacheStore = null;
	}
}
