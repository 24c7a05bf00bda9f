package com.QuariBex;

/**
 * The cache of downloaded audio files, keyed by the uri each file was downloaded from. Implemented
 * by AudioCacheMap, which holds the entries, and by AudioCacheService, which hands every call on to
 * its current map.
 */
public interface CacheStore
{
    /**
     * The one listener told through onStatusChanged whenever an entry's state changes.
     */
    void setListener(CacheListener listener);

    /** The folder the cached files are written to. */
    String getCacheDirectory();

    /** Sets the saved playback position and the state of an entry at once. */
    void setItemState(String fileName, int position, CacheState state);

    /** The path in the cache folder that a download from this uri is written to. */
    String createFilePath(String fileName);

    /** NONE for a uri not in the cache. */
    CacheState getStatus(String fileName);

    /**
     * Records where the entry's file lives, which getFilePath then returns.
     */
    void setPath(String fileName, String path);

    /** True when the entry's file has been downloaded. */
    boolean hasFile(String fileName);

    /** The path of the entry's file, "" for a uri not in the cache. */
    String getFilePath(String fileName);

    void setDownloaded(String fileName, boolean downloaded);

    boolean contains(String fileName);

    /** The uri of the entry named by its uri or by its file's path, "" when there is none. */
    String getSourceName(String fileOrSourceName);

    /** Sets the saved playback position of an entry. */
    void setProgress(String fileName, int progress);

    /**
     * Changes the state only and keeps the saved position. setItemState changes both.
     */
    void setStatus(String fileName, CacheState status);

    /** The entry, or an empty item for a uri not in the cache. */
    CacheItem getItem(String fileName);
}
