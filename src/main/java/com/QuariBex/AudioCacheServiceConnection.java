/*
 * Connection callback for the audio cache service used by Audio53883: on connect it stores the
 * service, sets cacheServiceBound and switches the cache to the file Audio53883_cache.dat. On
 * disconnect it clears the flag and calls clearCacheStore on the screen.
 */
package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection {
    final Audio53883 audioActivity;

    AudioCacheServiceConnection(final Audio53883 audioCacheActivity) {
        this.audioActivity = audioCacheActivity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder iBinder) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService.
        this.audioActivity.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.audioActivity.cacheServiceBound = true;
        this.audioActivity.audioCacheService.switchCacheFile("Audio53883_cache.dat");
        Audio53883.hasAudioCacheService();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        this.audioActivity.cacheServiceBound = false;
        Audio53883.clearCacheStore(this.audioActivity);
        Audio53883.hasAudioCacheService();
    }
}
