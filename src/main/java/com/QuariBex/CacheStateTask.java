package com.QuariBex;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/** Scans the playlist and updates the cache state of its items where it needs to be changed.
 * The result tells whether anything in the list was changed. */
final class CacheStateTask extends AsyncTask {

	Audio53996 player;
	
	@Override
	protected final Object doInBackground(Object... params) {
		boolean changed = false;
		
		// Only if the playlist and cache are bound
		if (player.playlist != null && player.audioCacheService != null) {
			// Both device checks are read once before the loop, so every item in this scan sees
			// the same values.
			boolean storageReady = ConnectionInfo.isStorageReady();
			boolean downloadAllowed = ConnectionInfo.isDownloadAllowed();
			
			if (player.audioService != null) {
				boolean currIsInList = player.playlist.matches(player.audioService.getPlaylist());
				// When the service plays another list, AudioItem.empty() stands in, so no item here
				// counts as current.
				AudioItem currentAudio = currIsInList ? player.audioService.getCurrentItem() : AudioItem.empty();

				// Checking isCancelled on each pass lets a cancel stop the scan between items.
				for (int i=0, size=player.playlist.size(); i<size && !isCancelled(); i++) {
					AudioItem item = player.playlist.getItem(i);
					
					// If there's an item
					if (item != null) {
						String uri = item.getUri();
						
						boolean isCurrentAudio = item.isSameAs(currentAudio);
						
						// If it's in the cache
						if (player.audioCacheService.contains(uri)) {
							CacheItem cacheItem = player.audioCacheService.getItem(uri);
							
							// If it's downloaded and can't be kept
							if (cacheItem.isDownloaded() && !(storageReady && player.isCached(uri))) {
								player.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
							
							CacheState state = cacheItem.getState();
							
							// If downloads aren't allowed or it isn't queued
							if (!downloadAllowed || state != CacheState.QUEUED) {
								// If it's playing or streaming but isn't the current item of the current list
								if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!currIsInList || !isCurrentAudio)) {
									player.audioCacheService.setStatus(uri, CacheState.STOPPED);
									changed = true;
								}
								
							// Downloads are allowed and it's queued
							} else {
								// If we need to launch the download
								if (item.isCacheable() && !item.getTrackType().isLocal()) {
									// Start download, don't show toast
									player.audioCacheService.startDownload(item.getUri(), false, false);
								}
							}
						}
						
						// If it's the current item, mirror the player's state
						if (currIsInList && isCurrentAudio) {
							// If it's playing
							if (player.audioService.isPlaying()) {
								// If we're playing a stream
								if (player.audioService.isStreaming()) {
									// Set to streaming
									player.audioCacheService.setStatus(uri, CacheState.STREAMING);
									changed = true;
								} else {
									// Set to playing
									player.audioCacheService.setStatus(uri, CacheState.PLAYING);
									changed = true;
								}
							// Paused
							} else if (player.audioService.isPaused()) {
								player.audioCacheService.setStatus(uri, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				
			} else {
				// With no audio service bound, only the downloaded flags are checked; play states
				// are not touched.
				for (int i=0, size=player.playlist.size(); i<size && !isCancelled(); i++) {
					AudioItem item = player.playlist.getItem(i);
					
					// If there's an item
					if (item != null) {
						String uri = item.getUri();
						
						// If it's in the cache
						if (player.audioCacheService.contains(uri)) {
							CacheItem cacheItem = player.audioCacheService.getItem(uri);
							
							// If it's downloaded and can't be kept
							if (cacheItem.isDownloaded() && !(storageReady && player.isCached(uri))) {
								player.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
		}
		
		return changed;
	}

	@Override
	protected final void onCancelled() {}

	@Override
	protected final void onPostExecute(Object result) {
		// The list adapter is refreshed only when the scan finished without cancel and something
		// changed.
		Boolean changed = (Boolean) result;
		
		// If we reached the end and nothing cancelled it
		if (!isCancelled()) {
			// If something in the list's state was changed
			if (changed) {
				BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
				// Update list
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
}
