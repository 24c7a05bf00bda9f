package com.QuariBex;

/**
 * Listener put on a map that AudioCacheLoader has loaded: every state change goes out as a
 * STATUS_CHANGE broadcast of the receiver's service.
 */
final class LoaderCacheListener implements CacheListener
{
    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver)
    {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String fileName, CacheState status)
    {
        // No filtering or batching: every call from the map becomes one broadcast.
        receiver.service.broadcastStatusChange(fileName, status);
    }
}
