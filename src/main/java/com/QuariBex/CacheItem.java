package com.QuariBex;

/**
 * One entry of an AudioCacheMap: where the file of a uri is kept, whether it has been downloaded,
 * its state and the saved playback position.
 */
public final class CacheItem
{
    /**
     * Starts as "", which matches the path CacheStore.getFilePath reports for a uri not in the
     * cache.
     */
    String path = "";
    boolean downloaded;
    CacheState state = CacheState.NONE;
    /**
     * The saved playback position. It is 0 for a fresh item.
     */
    int progress;

    /** A fresh item standing for a uri that is not in the cache. */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    public boolean isDownloaded()
    {
        return downloaded;
    }

    public CacheState getState()
    {
        return state;
    }
}
