package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service for the Audio54015 screen and points it at the screen's own cache file.
 */
final class AudioDownloadServiceConnection implements ServiceConnection
{
    final Audio54015 audio;

    AudioDownloadServiceConnection(Audio54015 lAudio)
    {
        this.audio = lAudio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        // This cast requires the binder to be a ServiceBinder whose service is an
        // AudioCacheService.
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        audio.cacheServiceBound = true;

        // Each activity uses its own cache file name.
        audio.audioCacheService.switchCacheFile("Audio54015_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        audio.cacheServiceBound = false;
        // audioCacheService stays assigned, so callers must check cacheServiceBound.
        audio.cacheStore = null;
    }
}
