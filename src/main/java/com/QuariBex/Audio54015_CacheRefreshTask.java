package com.QuariBex;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass of the Audio54015 screen that brings the cache flags and per-item status in line
 * with the device state and the player, then redraws the list if anything changed.
 */
final class Audio54015_CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
{
    final Audio54015 audio;

    Audio54015_CacheRefreshTask(Audio54015 lAudio)
    {
        this.audio = lAudio;
    }

    @Override
    protected final Boolean doInBackground(Void... params)
    {
        // Set whenever a cache flag or status is written.
        boolean changed = false;
        // Nothing runs, and false is returned, unless both the playlist and the cache service are
        // set.
        if(audio.playlist != null && audio.audioCacheService != null)
        {
            final boolean keep_cached = ConnectionInfo.isStorageReady();
            final boolean may_download = ConnectionInfo.isDownloadAllowed();

            // Playing states only apply when the service plays this same playlist; otherwise no
            // item counts as current.
            final boolean is_current_playlist = audio.audioService != null && audio.playlist.matches(audio.audioService.getPlaylist());
            // When audioService is null, the && stops getPlaylist from being called, and
            // current_item falls back to AudioItem.empty().
            final AudioItem current_item = is_current_playlist ? audio.audioService.getCurrentItem() : AudioItem.empty();

            // A cancelled task stops partway and may leave later items unchanged.
            for(int i = 0; i < audio.playlist.size() && !isCancelled(); ++i)
            {
                final AudioItem item = audio.playlist.getItem(i);
                if(item == null)
                {
                    continue;
                }
                // The uri is used as the key for every cache service call below.
                final String key = item.getUri();
                final boolean is_current_item = item.isSameAs(current_item);
                if(audio.audioCacheService.contains(key))
                {
                    final CacheItem cache_item = audio.audioCacheService.getItem(key);
                    // isCached is asked only for items marked downloaded while storage is ready.
                    if(cache_item.isDownloaded() && (!keep_cached || !audio.isCached(key)))
                    {
                        audio.audioCacheService.setDownloaded(key, false);
                        changed = true;
                    }
                    final CacheState state = cache_item.getState();
                    if(state == CacheState.QUEUED)
                    {
                        // A queued item starts only when downloads are allowed, and is not
                        // counted as a change.
                        if(may_download && item.isCacheable() && !item.getTrackType().isLocal())
                        {
                            audio.audioCacheService.startDownload(key, false, false);
                        }
                    }
                    else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && !is_current_item)
                    {
                        // A PLAYING or STREAMING item that is no longer current is set to STOPPED.
                        audio.audioCacheService.setStatus(key, CacheState.STOPPED);
                        changed = true;
                    }
                }
                // The current item gets its status written even without a cache entry.
                if(is_current_playlist && is_current_item)
                {
                    if(audio.audioService.isPlaying())
                    {
                        // changed is set on every pass while the current item plays, even if its
                        // status was unchanged, so the list is redrawn each time.
                        audio.audioCacheService.setStatus(key, audio.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                        changed = true;
                    }
                    else if(audio.audioService.isPaused())
                    {
                        audio.audioCacheService.setStatus(key, CacheState.PAUSED);
                        changed = true;
                    }
                }
            }
        }
        // Autoboxed for the Boolean result type.
        return changed;
    }

    @Override
    protected final void onPostExecute(Boolean changed)
    {
        // A cancelled task never touches the adapter.
        if(!isCancelled() && changed)
        {
            BaseAdapter list_adapter = (BaseAdapter) audio.getListAdapter();
            if(list_adapter != null)
            {
                list_adapter.notifyDataSetChanged();
            }
        }
    }
}
