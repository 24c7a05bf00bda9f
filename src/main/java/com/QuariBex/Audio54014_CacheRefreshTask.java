package com.QuariBex;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Background pass over the activity's playlist that brings each cached item's download and
 * playback state into line with the current network and playback service. The result tells the
 * activity whether anything changed.
 */
final class Audio54014_CacheRefreshTask extends AsyncTask
{
    Audio54014 activity;


    /**
     * Returns Boolean.TRUE if any cache item was modified. Nothing runs unless both the playlist
     * and the cache service are set.
     */
    protected final Object doInBackground(Object[] params)
    {
        boolean saveCacheState = false;

        String itemHash;
        AudioItem item;
        AudioItem playItem;
        CacheState state;
        int len;
        boolean isMain, isPlaying;
        boolean hasGPRS;
        boolean hasWiFi;


        if (activity.playlist != null && activity.audioCacheService != null)
        {
            // Connectivity is sampled once, before the loop, so every item in this pass is judged
            // against the same network state.
            hasGPRS = ConnectionInfo.isStorageReady();
            hasWiFi = ConnectionInfo.isDownloadAllowed();

            // If a playlist is playing, we compare each item in current list to playitem
            if (activity.audioService != null)
            {
                // Playback state only applies when the bound service is playing this same list.
                // Otherwise every item counts as not playing.
                isMain = activity.playlist.matches(activity.audioService.getPlaylist());

                // Get the item currently playing so we can do comparison
                if (isMain)
                    playItem = activity.audioService.getCurrentItem();
                else
                    playItem = AudioItem.empty();

                len = activity.playlist.size();

                // Checking isCancelled on each iteration lets a cancelled task stop partway
                // through a long playlist.
                for (int i=0; i < len && !isCancelled(); i++)
                {
                    item = activity.playlist.getItem(i);


                    // Playlist slots may be null; those are skipped.
                    if (item != null)
                    {
                        itemHash = item.getUri();
                        isPlaying = item.isSameAs(playItem);


                        // Only items known to the cache service need updating
                        if (activity.audioCacheService.contains(itemHash))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemHash);


                            // If item is in a download state, cancel the download
                            if (cacheItem.isDownloaded())
                            {
                                // Has the user changed settings so we can no longer download using current connection
                                if (!hasGPRS || !activity.isFileCached(itemHash))
                                {
                                    // Without a mobile connection, or when the per-item check
                                    // fails, the running download is marked not downloaded.
                                    activity.audioCacheService.setDownloaded(itemHash, false);
                                    saveCacheState = true;
                                }
                            }


                            // Set accurate state any item with stale state (use in conjunction with checking if service is still running)
                            state = cacheItem.getState();

                            // Start queued downloads that haven't completed yet
                            if (hasWiFi && state == CacheState.QUEUED)
                            {
                                // A queued item only starts over WiFi, and only if it is cacheable
                                // and its storage is not already complete.
                                if (item.isCacheable() && !item.getTrackType().isLocal())
                                    activity.audioCacheService.startDownload(item.getUri(), false, false);
                            }
                            else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isMain || !isPlaying))
                            {
                                // Item is no longer playing, so mark it stopped
                                activity.audioCacheService.setStatus(itemHash, CacheState.STOPPED);
                                saveCacheState = true;
                            }
                        }


                        // The item currently playing is set from the live service state. This runs
                        // even for items the cache service does not contain.
                        if (isMain && isPlaying)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(itemHash, CacheState.STREAMING);
                                    saveCacheState = true;
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(itemHash, CacheState.PLAYING);
                                    saveCacheState = true;
                                }

                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(itemHash, CacheState.PAUSED);
                                saveCacheState = true;
                            }
                        }

                    }  // if item != null


                } // for
            }
            else
            {
                // Playback service isn't bound, only stale downloads need handling
                len = activity.playlist.size();

                for (int i=0; i < len && !isCancelled(); i++)
                {
                    item = activity.playlist.getItem(i);

                    if (item != null)
                    {
                        itemHash = item.getUri();

                        // Only items known to the cache service need updating
                        if (activity.audioCacheService.contains(itemHash))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemHash);


                            // If item is in a download state, cancel the download
                            if (cacheItem.isDownloaded())
                            {
                                // Has the user changed settings such that we can no longer download using current connection
                                if (!hasGPRS || !activity.isFileCached(itemHash))
                                {
                                    activity.audioCacheService.setDownloaded(itemHash, false);
                                    saveCacheState = true;
                                }
                            }
                        }
                    }

                } // for
            }
        } // if playlist != null
        else
        {
            // This branch is reached only when the cache service is null, and it changes nothing.
            if (activity.playlist != null)
            {
                AudioCacheService s = activity.audioCacheService;
            }
        }


        // Returned value is back to activity when completed
        Boolean b = new Boolean(saveCacheState);
        return b;
    }


    protected final void onCancelled()
    {
    }


    /**
     * Runs on the UI thread. A cancelled task never refreshes the list.
     */
    protected final void onPostExecute(Object result)
    {
        // Must execute below only if task is not cancelled
        if (!isCancelled())
        {
            Boolean b = (Boolean)result;

            // Only update screen if a value has been changed
            if (b)
            {
                ListAdapter adapter = activity.getListAdapter();

                // The adapter is cast to BaseAdapter, so any list adapter set on the activity must
                // extend it.
                if (adapter != null)
                    ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }
    }
}
