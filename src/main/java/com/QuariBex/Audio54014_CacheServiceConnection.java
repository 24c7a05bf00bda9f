/*
 * Binds the activity to the cache service. On connect it stores the service, sets the bound flag
 * and points the service at this activity's own cache file. On disconnect it clears the bound flag
 * and the activity's cacheStore.
 */
package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio54014_CacheServiceConnection implements ServiceConnection
{
    final Audio54014 activity;


    Audio54014_CacheServiceConnection(Audio54014 a)
    {
        activity = a;
    }


    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheServiceBound = true;

        // This must run after audioCacheService is assigned, because the call goes through that
        // field.
        activity.audioCacheService.switchCacheFile("Audio54014_cache.dat");
    }


    public final void onServiceDisconnected(ComponentName name)
    {
        activity.cacheServiceBound = false;
        activity.cacheStore = null;
    }
}
