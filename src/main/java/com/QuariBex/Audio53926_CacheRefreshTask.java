/*
 * Reconciles each playlist entry's cache record with storage and the audio service on a background
 * thread, then redraws the list on the UI thread if anything was rewritten. doInBackground reads
 * the player's playlist, cache service and audio service, and returns whether any downloaded flag
 * or status was written. onPostExecute turns that result into a single notifyDataSetChanged call.
 * Each run is one pass; the task keeps no state between runs.
 */
package com.QuariBex;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio53926_CacheRefreshTask extends AsyncTask {
	/**
	 * Must be assigned before execute, since both callbacks dereference it without a check.
	 */
	Audio53926 player;
	
	@Override
	protected final Object doInBackground(Object[] params) {
		boolean changed = false;
		if (player.playlist != null && player.audioCacheService != null) {
			// Both conditions are read once per pass, so a change partway through is only seen by
			// the next run.
			final boolean storageReady = ConnectionInfo.isStorageReady();
			final boolean downloadAllowed = ConnectionInfo.isDownloadAllowed();
			final int num = player.playlist.size();
			if (player.audioService != null) {
				// When the service holds another playlist, isCurrentItem no longer matters: the
				// stale-status branch below fires on the first test and the current-item block is
				// skipped.
				final boolean isCurrentPlaylist = player.playlist.matches(player.audioService.getPlaylist());
				final AudioItem currentItem = isCurrentPlaylist ? player.audioService.getCurrentItem() : AudioItem.empty();
				// Cancellation is checked before each item, so a cancelled pass stops early and
				// keeps the writes it already made.
				for (int i = 0; i < num && !isCancelled(); ++i) {
					final AudioItem item = player.playlist.getItem(i);
					if (item != null) {
						final String key = item.getUri();
						final boolean isCurrentItem = item.isSameAs(currentItem);
						if (player.audioCacheService.contains(key)) {
							final CacheItem cacheItem = player.audioCacheService.getItem(key);
							if (cacheItem.isDownloaded()) {
								// A cached flag is kept only while storage is ready and
								// isCached agrees for this key; otherwise it is cleared.
								if (!storageReady || !player.isCached(key)) {
									player.audioCacheService.setDownloaded(key, false);
									changed = true;
								}
							}
							final CacheState cacheItemStatus = cacheItem.getState();
							if (downloadAllowed && cacheItemStatus == CacheState.QUEUED) {
								// Queued items are re-enqueued only if they are cacheable and not
								// local, and this does not count as a change.
								if (item.isCacheable() && !item.getTrackType().isLocal())
									player.audioCacheService.startDownload(item.getUri(), false, false);
							} else if ((cacheItemStatus == CacheState.PLAYING || cacheItemStatus == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
								player.audioCacheService.setStatus(key, CacheState.STOPPED);
								changed = true;
							}
						}
						// This runs even for keys with no cache entry. It comes after the branch
						// above, so the current row ends up PLAYING, STREAMING or PAUSED. If the
						// service is neither playing nor paused, the status is left unchanged.
						if (isCurrentPlaylist && isCurrentItem) {
							if (player.audioService.isPlaying()) {
								if (player.audioService.isStreaming()) {
									player.audioCacheService.setStatus(key, CacheState.STREAMING);
									changed = true;
								} else {
									player.audioCacheService.setStatus(key, CacheState.PLAYING);
									changed = true;
								}
							} else if (player.audioService.isPaused()) {
								player.audioCacheService.setStatus(key, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// With no audio service there is no current item, so only stale downloaded flags
				// are cleared and statuses stay untouched.
				for (int i = 0; i < num && !isCancelled(); ++i) {
					final AudioItem item = player.playlist.getItem(i);
					if (item != null) {
						final String key = item.getUri();
						if (player.audioCacheService.contains(key)) {
							final CacheItem cacheItem = player.audioCacheService.getItem(key);
							if (cacheItem.isDownloaded()) {
								if (!storageReady || !player.isCached(key)) {
									player.audioCacheService.setDownloaded(key, false);
									changed = true;
								}
							}
						}
					}
				}				
			}
		}
		// Boxed because the raw AsyncTask passes results as Object.
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled() { }

	@Override
	protected final void onPostExecute(Object result) {
		if (!isCancelled() && (Boolean) result == true) {
			// The cast to BaseAdapter is what gives access to notifyDataSetChanged.
			final BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
			if (adapter != null)
					adapter.notifyDataSetChanged();
		}
	}
}
