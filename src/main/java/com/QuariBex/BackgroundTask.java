package com.QuariBex;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * The launcher screen's cache refresh pass: brings each cached item's download and playback state
 * into line with the storage, the network and the audio service. The result tells the list
 * whether to redraw.
 */
final class BackgroundTask extends AsyncTask
{
    final Audio53924 activity;


    BackgroundTask(Audio53924 a)
    {
        activity = a;
    }


    /**
     * This runs on a worker thread and reads the activity's fields and both services from there.
     */
    protected final Object doInBackground(Object[] params)
    {
        boolean changed = false;

        // Nothing runs unless both the playlist and the cache service are set.
        if (activity.playlist != null && activity.audioCacheService != null)
        {
            boolean storageReady = ConnectionInfo.isStorageReady();
            boolean downloadAllowed = ConnectionInfo.isDownloadAllowed();

            // Playback states only apply when the service plays this same list; otherwise the empty
            // item matches nothing.
            boolean samePlaylist = activity.audioService != null &&
                    activity.playlist.matches(activity.audioService.getPlaylist());
            // The empty item equals no playlist item, so isPlaying stays false for every item when
            // the lists differ.
            AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

            int count = activity.playlist.size();
            // Cancellation is checked once per item; changes already made by a cancelled pass stay
            // made.
            for (int i = 0; i < count && !isCancelled(); i++)
            {
                AudioItem item = activity.playlist.getItem(i);
                if (item == null)
                    continue;
                String uri = item.getUri();
                boolean isPlaying = item.isSameAs(playingItem);

                if (activity.audioCacheService.contains(uri))
                {
                    CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                    // A file marked as downloaded is unmarked when storage is gone or the file is.
                    if (cacheItem.isDownloaded() && !(storageReady && activity.isTrackCached(uri)))
                    {
                        activity.audioCacheService.setDownloaded(uri, false);
                        changed = true;
                    }

                    CacheState state = cacheItem.getState();
                    // QUEUED items are started only while an audio service is set and downloads
                    // are allowed.
                    if (activity.audioService != null && downloadAllowed && state == CacheState.QUEUED)
                    {
                        if (item.isCacheable() && !item.getTrackType().isLocal())
                            activity.audioCacheService.startDownload(uri, false, false);
                    }
                    else if (activity.audioService != null &&
                            (state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isPlaying))
                    {
                        activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                        changed = true;
                    }
                }

                // The current item's state follows the service: streaming, playing or paused.
                if (samePlaylist && isPlaying)
                {
                    if (activity.audioService.isPlaying())
                    {
                        activity.audioCacheService.setStatus(uri,
                                activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                        // changed is set on every pass while the item plays, so the list redraws
                        // each pass even when the state is the same.
                        changed = true;
                    }
                    else if (activity.audioService.isPaused())
                    {
                        activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                        changed = true;
                    }
                }
            }
        }

        // The task is a raw AsyncTask, so the result travels boxed as an Object.
        return Boolean.valueOf(changed);
    }


    /**
     * Runs on the UI thread. A cancelled pass, or one that changed nothing, leaves the list alone.
     */
    protected final void onPostExecute(Object result)
    {
        // The cast relies on doInBackground always returning a Boolean.
        if (!isCancelled() && ((Boolean) result).booleanValue())
        {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
