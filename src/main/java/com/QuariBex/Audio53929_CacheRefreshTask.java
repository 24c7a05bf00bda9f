/*
 * Runs off the UI thread and reports, through its Boolean result, whether any cache record of the
 * player's playlist was rewritten; onPostExecute then redraws the list once. With no audio
 * service, only stale downloaded flags are cleared. With one, statuses are also matched to the
 * service's current item.
 */
package com.QuariBex;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Same cache and status pass as Audio53926_CacheRefreshTask, run for Audio53929.
 */
final class Audio53929_CacheRefreshTask extends AsyncTask {
	/**
	 * Needs to be set before execute; neither callback checks it for null.
	 */
	Audio53929 player;
	
	@Override
	protected final Object doInBackground(Object[] params) {
		boolean changed = false;
		if (player.playlist != null && player.audioCacheService != null) {
			// Sampled once before the loop rather than per item.
			final boolean storageReady = ConnectionInfo.isStorageReady();
			final boolean downloadAllowed = ConnectionInfo.isDownloadAllowed();
			final int num = player.playlist.size();
			if (player.audioService != null) {
				// Decides whether statuses may be set to playing here at all; any other playlist
				// forces PLAYING and STREAMING rows to STOPPED.
				final boolean isCurrentPlaylist = player.playlist.matches(player.audioService.getPlaylist());
				final AudioItem currentItem = isCurrentPlaylist ? player.audioService.getCurrentItem() : AudioItem.empty();
				// Stops between items once cancelled; earlier updates are not rolled back.
				for (int i = 0; i < num && !isCancelled(); ++i) {
					final AudioItem item = player.playlist.getItem(i);
					if (item != null) {
						final String key = item.getUri();
						final boolean isCurrentItem = item.isSameAs(currentItem);
						if (player.audioCacheService.contains(key)) {
							final CacheItem cacheItem = player.audioCacheService.getItem(key);
							if (cacheItem.isDownloaded()) {
								// A cached flag is kept only if storage is ready and this key
								// qualifies.
								if (!storageReady || !player.isCached(key)) {
									player.audioCacheService.setDownloaded(key, false);
									changed = true;
								}
							}
							final CacheState cacheItemStatus = cacheItem.getState();
							// Re-enqueuing a QUEUED item does not set changed, since the row's
							// status is not rewritten here.
							if (downloadAllowed && cacheItemStatus == CacheState.QUEUED) {
								if (item.isCacheable() && !item.getTrackType().isLocal())
									player.audioCacheService.startDownload(item.getUri(), false, false);
							} else if ((cacheItemStatus == CacheState.PLAYING || cacheItemStatus == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
								player.audioCacheService.setStatus(key, CacheState.STOPPED);
								changed = true;
							}
						}
						// Only the row that the service reports as current gets a live status.
						// Example: a streaming item gets STREAMING, a local one playing gets
						// PLAYING. When the service is stopped, the row is left as is.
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
				// This path runs without the audio service and touches only downloaded flags.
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
		// The raw AsyncTask carries the flag as an Object.
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled() { }

	@Override
	protected final void onPostExecute(Object result) {
		// The cast unboxes the result; a cancelled task or a pass with no change leaves the list
		// as it is.
		if (!isCancelled() && (Boolean) result == true) {
			final BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
			if (adapter != null)
					adapter.notifyDataSetChanged();
		}
	}
}
