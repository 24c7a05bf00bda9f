/*
 * Runs off the UI thread to bring the cache service's per-item flags for the owner's playlist in
 * line with storage and the playback service. When anything was written, it then refreshes the
 * owner's list adapter back on the UI thread. doInBackground walks the playlist once: it clears
 * downloaded flags, restarts downloads for QUEUED entries and rewrites PLAYING, STREAMING, STOPPED
 * and PAUSED states, then returns a Boolean that onPostExecute reads. All state it touches belongs
 * to the Audio53883 instance in its audio field, which must be set before the task is executed.
 */
package com.QuariBex;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio53883_CacheRefreshTask extends AsyncTask
{

    Audio53883_CacheRefreshTask()
    {
    }

    @Override
    protected final Object doInBackground(Object params[])
    {
        // Set by each setDownloaded or setStatus call below; startDownload does not set it, so a
        // run that only restarts downloads returns false.
        boolean changed = false;
        // Without a playlist or a cache service nothing is touched and false is returned.
        if(audio.playlist != null && audio.audioCacheService != null)
        {
            // Without ready storage, every downloaded flag is cleared. With it, only items not kept
            // in cache are cleared.
            boolean storageReady = ConnectionInfo.isStorageReady();
            boolean downloadAllowed = ConnectionInfo.isDownloadAllowed();
            if(audio.audioService != null)
            {
                // samePlaylist tells whether the service is playing this owner's playlist; only
                // then can an item here be the current one.
                boolean samePlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
                AudioItem currentItem;
                if(samePlaylist)
                    currentItem = audio.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();
                int count = audio.playlist.size();
                int j = 0;
                // isCancelled() is checked before each item so a cancelled task stops part way;
                // writes already made stay in the cache service.
                while(j < count && !isCancelled()) 
                {
                    AudioItem item = audio.playlist.getItem(j);
                    if(item != null)
                    {
                        String uri = item.getUri();
                        // isCurrent is only ever read together with samePlaylist, so the empty
                        // item used for another playlist never decides an outcome.
                        boolean isCurrent = item.isSameAs(currentItem);
                        // Items the cache service does not know only take part in the current-item
                        // status update below.
                        if(audio.audioCacheService.contains(uri))
                        {
                            CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                            if(cacheItem.isDownloaded() && (!storageReady || !Audio53883.isCached(audio, uri)))
                            {
                                audio.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                            CacheState cachestate = cacheItem.getState();
                            // A QUEUED entry is queued for download again only when downloading is
                            // allowed and the item is not a local one.
                            if(downloadAllowed && cachestate == CacheState.QUEUED)
                            {
                                if(item.isCacheable() && !item.getTrackType().isLocal())
                                    audio.audioCacheService.startDownload(item.getUri(), false, false);
                            } else
                            if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                // A playing or streaming entry that is not the service's current
                                // item here is marked STOPPED; e.g. after the service moves from
                                // item 2 to item 3, item 2's old PLAYING state is cleared on the
                                // next run.
                                audio.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's status is written on every run while the service
                        // plays or pauses, even if unchanged, so changed is true and the list is
                        // redrawn each time; otherwise its status stays as set above.
                        if(samePlaylist && isCurrent)
                            if(audio.audioService.isPlaying())
                            {
                                if(audio.audioService.isStreaming())
                                {
                                    audio.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    audio.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if(audio.audioService.isPaused())
                            {
                                audio.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                changed = true;
                            }
                    }
                    j++;
                }
            } else
            {
                // Without a playback service only the downloaded flags are checked; playing and
                // queued states are left as they are.
                int count = audio.playlist.size();
                int l = 0;
                while(l < count && !isCancelled()) 
                {
                    AudioItem item = audio.playlist.getItem(l);
                    if(item != null)
                    {
                        String uri = item.getUri();
                        if(audio.audioCacheService.contains(uri) && audio.audioCacheService.getItem(uri).isDownloaded() && (!storageReady || !Audio53883.isCached(audio, uri)))
                        {
                            audio.audioCacheService.setDownloaded(uri, false);
                            changed = true;
                        }
                    }
                    l++;
                }
            }
        }
        // The Boolean result is passed to onPostExecute on the UI thread.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        Boolean changed = (Boolean)result;
        // The list is redrawn only when the run wrote something and was not cancelled.
        if(!isCancelled() && changed)
        {
            BaseAdapter baseadapter = (BaseAdapter)audio.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }

    /**
     * Owner whose playlist, services and adapter the task uses; the constructor does not set it,
     * so callers assign it before execute().
     */
    Audio53883 audio;
}
