package com.QuariBex;

/**
 * Listener AudioCacheService puts on its own map: every state change goes out as a STATUS_CHANGE
 * broadcast.
 */
final class ServiceCacheListener implements CacheListener
{
    final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String fileName, CacheState status)
    {
        // Each call sends one broadcast; no changes are merged or skipped here.
        service.broadcastStatusChange(fileName, status);
    }
}
