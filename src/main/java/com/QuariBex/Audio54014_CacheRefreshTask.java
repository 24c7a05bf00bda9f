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
    /**
     * doInBackground reads this without a null check, so it must be assigned before the task is
     * executed.
     */
    Audio54014 activity;


    /**
     * Returns Boolean.TRUE if any cache item was modified. Nothing runs unless both the playlist
     * and the cache service are set.
     */
    protected final Object doInBackground(Object[] params)
    {
        // Each flag or status write below sets this. Starting a queued download does not count as
        // a change.
        boolean changed = false;

        String uri;
        AudioItem item;
        AudioItem currentItem;
        CacheState state;
        int len;
        boolean samePlaylist, isCurrent;
        boolean storageReady;
        boolean downloadAllowed;


        if (activity.playlist != null && activity.audioCacheService != null)
        {
            // Both checks are made once, before the loop, so every item in this pass is judged
            // against the same device state.
            storageReady = ConnectionInfo.isStorageReady();
            downloadAllowed = ConnectionInfo.isDownloadAllowed();

            // If a playlist is playing, we compare each item in current list to currentItem
            if (activity.audioService != null)
            {
                // Playback state only applies when the bound service is playing this same list.
                // Otherwise every item counts as not playing.
                samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                // Get the item currently playing so we can do comparison
                if (samePlaylist)
                    currentItem = activity.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();

                // The size is read once, so items appended during the pass are not visited.
                len = activity.playlist.size();

                // Checking isCancelled on each iteration lets a cancelled task stop partway
                // through a long playlist.
                for (int i=0; i < len && !isCancelled(); i++)
                {
                    item = activity.playlist.getItem(i);


                    // Playlist slots may be null; those are skipped.
                    if (item != null)
                    {
                        uri = item.getUri();
                        // isCurrent only takes effect together with samePlaylist below.
                        isCurrent = item.isSameAs(currentItem);


                        // Only items known to the cache service need updating
                        if (activity.audioCacheService.contains(uri))
                        {
                            // getItem is called only after contains has passed for the same uri.
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);


                            // An item marked downloaded is unmarked when its file can't be kept
                            if (cacheItem.isDownloaded())
                            {
                                // The || short-circuits, so isFileCached is not called when
                                // storage isn't ready.
                                if (!storageReady || !activity.isFileCached(uri))
                                {
                                    // When storage is not ready, or when the per-item check
                                    // fails, the item is marked not downloaded.
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }


                            // Set accurate state any item with stale state (use in conjunction with checking if service is still running)
                            state = cacheItem.getState();

                            // Start queued downloads that haven't completed yet
                            if (downloadAllowed && state == CacheState.QUEUED)
                            {
                                // A queued item only starts while downloads are allowed, and only
                                // if it is cacheable and not local.
                                if (item.isCacheable() && !item.getTrackType().isLocal())
                                    activity.audioCacheService.startDownload(item.getUri(), false, false);
                            }
                            else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                // Item is no longer playing, so mark it stopped
                                activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                changed = true;
                            }
                        }


                        // The item currently playing is set from the live service state. This runs
                        // even for items the cache service does not contain.
                        if (samePlaylist && isCurrent)
                        {
                            // When the service is neither playing nor paused, no status is written
                            // for the current item.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    // Streaming is checked inside the playing branch, so a
                                    // streaming item gets STREAMING rather than PLAYING.
                                    activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    // changed is set on every pass while the current item plays,
                                    // even if the status was already PLAYING, so the list is
                                    // redrawn each time.
                                    activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    changed = true;
                                }

                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                changed = true;
                            }
                        }

                    }  // if item != null


                } // for
            }
            else
            {
                // Playback service isn't bound, only stale downloads need handling
                len = activity.playlist.size();

                // With no playback service bound, no item counts as current, and PLAYING or
                // STREAMING states are left untouched.
                for (int i=0; i < len && !isCancelled(); i++)
                {
                    item = activity.playlist.getItem(i);

                    if (item != null)
                    {
                        uri = item.getUri();

                        // Only items known to the cache service need updating
                        if (activity.audioCacheService.contains(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);


                            // An item marked downloaded is unmarked when its file can't be kept
                            if (cacheItem.isDownloaded())
                            {
                                if (!storageReady || !activity.isFileCached(uri))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }

                } // for
            }
        } // if playlist != null


        // Returned value is back to activity when completed
        return new Boolean(changed);
    }


    /**
     * No cleanup is needed because onPostExecute checks isCancelled itself.
     */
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
            // Only update screen if a value has been changed
            if ((Boolean)result)
            {
                // The adapter is read on the UI thread, after the pass has finished.
                ListAdapter adapter = activity.getListAdapter();

                // The adapter is cast to BaseAdapter, so any list adapter set on the activity must
                // extend it.
                if (adapter != null)
                    ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }
    }
}
