package com.QuariBex;

/**
 * Told by a cache map whenever the state of one of its entries changes.
 */
public interface CacheListener
{
    /**
     * fileName is the entry's uri, the key the cache is indexed by.
     */
    void onStatusChanged(String fileName, CacheState status);
}
