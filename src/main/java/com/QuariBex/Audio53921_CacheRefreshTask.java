/*
 * Runs off the UI thread to bring the cache service's per-track records in line with the playlist
 * and the player's state, then refreshes the list when anything changed. For each playlist item
 * that has a cache record, it clears the downloaded flag if the file is gone or storage is not
 * ready. It also starts queued downloads when downloading is allowed and resets stale playing or
 * streaming states to stopped. When the player service plays this same playlist, the current
 * item's state is set from the service. The loop checks isCancelled before each item, so
 * cancelling stops it early.
 */
package com.QuariBex;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio53921_CacheRefreshTask extends AsyncTask {
    /**
     * Must be set before execute; both doInBackground and onPostExecute dereference it without a
     * null check.
     */
    Audio53921 player;

    @Override
    protected final Object doInBackground(Object params[]) {
        boolean changed;
        // Without a playlist or a bound cache service there is nothing to compare, and the task
        // reports no change.
        if (player.playlist != null && player.audioCacheService != null) {
            boolean storageReady = ConnectionInfo.isStorageReady();
            boolean online = ConnectionInfo.isDownloadAllowed();
            if (player.audioService != null) {
                boolean samePlaylist = player.playlist.matches(player.audioService.getPlaylist());
                AudioItem currentItem;
                if (samePlaylist) {
                    currentItem = player.audioService.getCurrentItem();
                } else {
                    // When the service holds another playlist, samePlaylist is false and both uses
                    // of isCurrent below are paired with it, so no entry is treated as current
                    // whatever isSameAs returns for this empty item.
                    currentItem = AudioItem.empty();
                }
                int count = player.playlist.size();
                changed = false;
                for (int j = 0; j < count && !isCancelled(); j++) {
                    AudioItem item = player.playlist.getItem(j);
                    if (item != null) {
                        String uri = item.getUri();
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (player.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = player.audioCacheService.getItem(uri);
                            // A record marked downloaded is reset when storage is not ready or
                            // isCached finds no file; with storage unavailable, every downloaded
                            // entry loses its flag even if its file exists.
                            if (cacheItem.isDownloaded() && !(storageReady && Audio53921.isCached(player, uri))) {
                                player.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                            CacheState cachestate = cacheItem.getState();
                            // Queued downloads start only while downloading is allowed, and only
                            // for cacheable items whose track type is not local; other queued
                            // entries stay queued.
                            if (online && cachestate == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getTrackType().isLocal()) {
                                    player.audioCacheService.startDownload(item.getUri(), false, false);
                                }
                            } else if ((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                player.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Runs whether or not the item has a cache record; if the service is
                        // neither playing nor paused, the current item's state is left unchanged.
                        if (samePlaylist && isCurrent) {
                            if (player.audioService.isPlaying()) {
                                if (player.audioService.isStreaming()) {
                                    player.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    player.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (player.audioService.isPaused()) {
                                player.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without the player service, only the downloaded flags are checked; states stay
                // as they are and no downloads start.
                int count = player.playlist.size();
                changed = false;
                for (int l = 0; l < count && !isCancelled(); l++) {
                    AudioItem item = player.playlist.getItem(l);
                    if (item != null) {
                        String uri = item.getUri();
                        if (player.audioCacheService.contains(uri) && player.audioCacheService.getItem(uri).isDownloaded()
                                && !(storageReady && Audio53921.isCached(player, uri))) {
                            player.audioCacheService.setDownloaded(uri, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            changed = false;
        }
        // The raw AsyncTask type passes results as Object, so the flag is boxed here and cast back
        // in onPostExecute.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // The adapter is told to redraw only when something changed and the task was not cancelled
        // in the meantime.
        if (!isCancelled() && changed) {
            BaseAdapter baseadapter = (BaseAdapter) player.getListAdapter();
            if (baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
