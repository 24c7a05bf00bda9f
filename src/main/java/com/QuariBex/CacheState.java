package com.QuariBex;

/**
 * State of one cache entry. The download states are set by AudioCacheService as the downloader
 * reports back; the playback states (PLAYING, STREAMING, PAUSED, STOPPED) by the screens' cache
 * refresh tasks.
 */
public enum CacheState
{
    /**
     * The state of a fresh CacheItem and of any uri not in the cache.
     */
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    READY,
    CANCELLED,
    ERROR,
    PLAYING,
    STREAMING,
    PAUSED,
    STOPPED
}
