package com.QuariBex;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that brings the cache service's per-item flags and states in line with the
 * playlist and the player. The result tells the list whether to redraw.
 */
final class Audio53883_CacheRefreshTask extends AsyncTask
{

    Audio53883_CacheRefreshTask()
    {
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        boolean flag2 = false;
        if(audio.playlist != null && audio.audioCacheService != null)
        {
            // Without a connection, every cached flag is cleared. With one, only items not kept in
            // cache are cleared.
            boolean flag = ConnectionInfo.isStorageReady();
            boolean flag1 = ConnectionInfo.isDownloadAllowed();
            if(audio.audioService != null)
            {
                boolean flag3 = audio.playlist.matches(audio.audioService.getPlaylist());
                AudioItem audioitem;
                // The current item is matched only when the service plays this same playlist.
                // Otherwise the empty item matches nothing.
                if(flag3)
                    audioitem = audio.audioService.getCurrentItem();
                else
                    audioitem = AudioItem.empty();
                int i = audio.playlist.size();
                int j = 0;
                // The cancel check is made per item, so a cancelled pass stops partway.
                while(j < i && !isCancelled()) 
                {
                    AudioItem audioitem2 = audio.playlist.getItem(j);
                    if(audioitem2 != null)
                    {
                        String s = audioitem2.getUri();
                        boolean flag4 = audioitem2.isSameAs(audioitem);
                        if(audio.audioCacheService.contains(s))
                        {
                            CacheItem cacheitem1 = audio.audioCacheService.getItem(s);
                            if(cacheitem1.isDownloaded() && (!flag || !Audio53883.isCached(audio, s)))
                            {
                                audio.audioCacheService.setDownloaded(s, false);
                                flag2 = true;
                            }
                            CacheState cachestate = cacheitem1.getState();
                            // A QUEUED entry is queued for download again only when downloading is
                            // allowed and the item is not a local one.
                            if(flag1 && cachestate == CacheState.QUEUED)
                            {
                                if(audioitem2.isCacheable() && !audioitem2.getTrackType().isLocal())
                                    audio.audioCacheService.startDownload(audioitem2.getUri(), false, false);
                            } else
                            if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!flag3 || !flag4))
                            {
                                audio.audioCacheService.setStatus(s, CacheState.STOPPED);
                                flag2 = true;
                            }
                        }
                        // The current item's state follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and unchanged otherwise.
                        if(flag3 && flag4)
                            if(audio.audioService.isPlaying())
                            {
                                if(audio.audioService.isStreaming())
                                {
                                    audio.audioCacheService.setStatus(s, CacheState.STREAMING);
                                    flag2 = true;
                                } else
                                {
                                    audio.audioCacheService.setStatus(s, CacheState.PLAYING);
                                    flag2 = true;
                                }
                            } else
                            if(audio.audioService.isPaused())
                            {
                                audio.audioCacheService.setStatus(s, CacheState.PAUSED);
                                flag2 = true;
                            }
                    }
                    j++;
                }
            } else
            {
                // Without a player service, only the cached flags are checked.
                int k = audio.playlist.size();
                int l = 0;
                while(l < k && !isCancelled()) 
                {
                    AudioItem audioitem3 = audio.playlist.getItem(l);
                    if(audioitem3 != null)
                    {
                        String s1 = audioitem3.getUri();
                        if(audio.audioCacheService.contains(s1) && audio.audioCacheService.getItem(s1).isDownloaded() && (!flag || !Audio53883.isCached(audio, s1)))
                        {
                            audio.audioCacheService.setDownloaded(s1, false);
                            flag2 = true;
                        }
                    }
                    l++;
                }
            }
        }
        return new Boolean(flag2);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        Boolean boolean1 = (Boolean)obj;
        // Redraws only for an uncancelled pass that changed something.
        if(!isCancelled() && boolean1)
        {
            BaseAdapter baseadapter = (BaseAdapter)audio.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }

    Audio53883 audio;
}
