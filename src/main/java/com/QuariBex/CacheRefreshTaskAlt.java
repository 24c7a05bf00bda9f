package com.QuariBex;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Same cache and status pass as CacheRefreshTask3, run for Audio53929.
 */
final class CacheRefreshTaskAlt extends AsyncTask {
	Audio53929 player;
	
	@Override
	protected final Object doInBackground(Object[] params) {
		boolean activity = false;
		if (player.playlist != null && player.audioCacheService != null) {
			final boolean autoCacheAll = CacheSettings.isAutoCacheAll();
			final boolean cacheAhead = CacheSettings.isCacheAhead();
			final int num = player.playlist.size();
			if (player.audioService != null) {
				final boolean isCurrentPlaylist = player.playlist.isSame(player.audioService.getPlaylist());
				// When the service plays another playlist, comparing against an empty item leaves
				// no entry here counted as current.
				final AudioItem currentItem = isCurrentPlaylist ? player.audioService.getCurrentItem() : AudioItem.empty();
				for (int i = 0; i < num && !isCancelled(); ++i) {
					final AudioItem item = player.playlist.get(i);
					if (item != null) {
						final String key = item.getKey();
						final boolean isCurrentItem = item.isSameAs(currentItem);
						if (player.audioCacheService.hasItem(key)) {
							final CacheItem cacheItem = player.audioCacheService.getItem(key);
							if (cacheItem.isCached()) {
								// A cached flag is kept only if auto-cache-all is on and this key
								// qualifies.
								if (!autoCacheAll || !player.shouldCacheAll(key)) {
									player.audioCacheService.setCached(key, false);
									activity = true;
								}
							}
							final CacheStatus cacheItemStatus = cacheItem.getStatus();
							if (cacheAhead && cacheItemStatus == CacheStatus.QUEUED) {
								if (item.isCacheable() && !item.getLocation().isLocal())
									player.audioCacheService.enqueue(item.getKey(), false, false);
							} else if ((cacheItemStatus == CacheStatus.PLAYING || cacheItemStatus == CacheStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
								player.audioCacheService.setStatus(key, CacheStatus.STOPPED);
								activity = true;
							}
						}
						if (isCurrentPlaylist && isCurrentItem) {
							if (player.audioService.isPlaying()) {
								if (player.audioService.isStreaming()) {
									player.audioCacheService.setStatus(key, CacheStatus.STREAMING);
									activity = true;
								} else {
									player.audioCacheService.setStatus(key, CacheStatus.PLAYING);
									activity = true;
								}
							} else if (player.audioService.isPaused()) {
								player.audioCacheService.setStatus(key, CacheStatus.PAUSED);
								activity = true;
							}
						}
					}
				}
			} else {
				for (int i = 0; i < num && !isCancelled(); ++i) {
					final AudioItem item = player.playlist.get(i);
					if (item != null) {
						final String key = item.getKey();
						if (player.audioCacheService.hasItem(key)) {
							final CacheItem cacheItem = player.audioCacheService.getItem(key);
							if (cacheItem.isCached()) {
								if (!autoCacheAll || !player.shouldCacheAll(key)) {
									player.audioCacheService.setCached(key, false);
									activity = true;
								}
							}
						}
					}
				}				
			}
		}
		return new Boolean(activity);
	}

	@Override
	protected final void onCancelled() { }

	@Override
	protected final void onPostExecute(Object result) {
		// Cancelled or unchanged runs leave the list as it is.
		if (!isCancelled() && (Boolean) result == true) {
			final BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
			if (adapter != null)
					adapter.notifyDataSetChanged();
		}
	}
}
