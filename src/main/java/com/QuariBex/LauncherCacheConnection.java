/*
 * On connect, stores the service, sets the bound flag and switches the service to this screen's
 * file; on disconnect, clears the flag and cacheStore.
 */
package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and points it at the launcher screen's own cache file.
 */
final class LauncherCacheConnection implements ServiceConnection
{
    final Audio53924 activity;


    LauncherCacheConnection(Audio53924 a)
    {
        activity = a;
    }


    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, or these casts
        // throw ClassCastException.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheServiceBound = true;

        activity.audioCacheService.switchCacheFile("Audio53924_cache.dat");
    }


    public final void onServiceDisconnected(ComponentName name)
    {
        activity.cacheServiceBound = false;
        // Only the flag and cacheStore are reset here; audioCacheService keeps its reference.
        activity.cacheStore = null;
    }
}
