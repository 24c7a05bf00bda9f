package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection
    implements ServiceConnection
{
    CacheServiceConnection(Audio53917 audio53917)
    {
        audio = audio53917;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The cache service is pointed at this screen's own cache file as soon as it connects.
        audio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        audio.stopRequested = true;
        audio.audioCacheService.switchCacheFile("Audio53917_cache.dat");
        Audio53917.getSavedPlaylistMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // On disconnect the flag is cleared and the cache state is reset.
        audio.stopRequested = false;
        Audio53917.clearCacheState(audio);
        Audio53917.getSavedPlaylistMode();
    }

    final Audio53917 audio;
}
