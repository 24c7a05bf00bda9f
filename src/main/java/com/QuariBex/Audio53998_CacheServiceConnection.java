package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores AudioCacheService for Audio53998 and points it at this screen's own cache file.
 */
final class Audio53998_CacheServiceConnection implements ServiceConnection {

	final Audio53998 player;
	
	Audio53998_CacheServiceConnection(Audio53998 p) {
		this.player = p;
	}
	
	/** Method to do whatever is to be done on connection to the cache service. */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// Get whatever gets returned to us from the binder
		ServiceBinder serviceBinder = (ServiceBinder) binder;
		// The service must be assigned before switchCacheFile, which is called on it.
		player.audioCacheService = (AudioCacheService) serviceBinder.getService();
		player.cacheServiceBound = true;
		
		// Process current cache file stuff
		player.audioCacheService.switchCacheFile("Audio53998_cache.dat");
	}
	
	/** Method to do whatever is to be done on disconnection from the cache service. */
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// audioCacheService keeps its reference; only the bound flag and cacheStore are reset.
		player.cacheServiceBound = false;
		
		// Losing the cache service also clears the player's service state.
		player.cacheStore = null;
	}
	
}
