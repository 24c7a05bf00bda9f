/*
 * Binds the Audio53917 owner to the cache service: on connect it stores the service, marks it
 * bound and switches it to this owner's cache file.
 */
package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio53917_CacheServiceConnection
    implements ServiceConnection
{
    Audio53917_CacheServiceConnection(Audio53917 screen)
    {
        audio = screen;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        audio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        audio.cacheServiceBound = true;
        // The cache file is selected right after the reference is stored, before the connect
        // callback returns.
        audio.audioCacheService.switchCacheFile("Audio53917_cache.dat");
        Audio53917.isCacheUpdateEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // On disconnect the bound flag is cleared and the owner's cache is cleared.
        audio.cacheServiceBound = false;
        Audio53917.clearCache(audio);
        Audio53917.isCacheUpdateEnabled();
    }

    final Audio53917 audio;
}
