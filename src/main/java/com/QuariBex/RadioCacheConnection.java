/*
 * Stores the bound cache service on the Audio53922 player and switches the service to that
 * player's own cache file, keeping its records apart from Audio53921's file. Disconnect clears the
 * bound flag and the player's cache.
 */
package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioCacheConnection implements ServiceConnection {
    final Audio53922 player;

    RadioCacheConnection(Audio53922 audio) {
        this.player = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        player.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        player.cacheServiceBound = true;
        player.audioCacheService.switchCacheFile("Audio53922_cache.dat");
        Audio53922.isCacheUpdateEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        player.cacheServiceBound = false;
        Audio53922.clearCache(player);
        Audio53922.isCacheUpdateEnabled();
    }
}
