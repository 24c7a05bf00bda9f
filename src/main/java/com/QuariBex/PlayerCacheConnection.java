/*
 * Stores the bound cache service on the Audio53921 player and switches the service to this
 * player's own cache file, keeping its records apart from other players' files. Disconnect clears
 * the bound flag and the player's cache.
 */
package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerCacheConnection implements ServiceConnection {
    final Audio53921 player;

    PlayerCacheConnection(Audio53921 audio) {
        this.player = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        player.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        player.cacheServiceBound = true;
        player.audioCacheService.switchCacheFile("Audio53921_cache.dat");
        Audio53921.isCacheUpdateEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        player.cacheServiceBound = false;
        Audio53921.clearCache(player);
        Audio53921.isCacheUpdateEnabled();
    }
}
