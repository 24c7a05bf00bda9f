package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, stores the service, syncs its playlist with the displayed one, and restores positions.
 */
final class Audio53998_PlayerServiceConnection implements ServiceConnection {
	
	final Audio53998 player;
	
	Audio53998_PlayerServiceConnection(Audio53998 p) {
		this.player = p;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// Get what was passed to us from the binder
		ServiceBinder serviceBinder = (ServiceBinder) binder;
		player.audioService = (AudioService) serviceBinder.getService();
		// The flag is set before any UI sync below, so those steps run with the service already
		// marked bound.
		player.serviceBound = true;
		
		// Service is now available, so set up the seekbar functionality
		player.updateSeekBar();
		
		// If already paused, blink the current time
		if (player.audioService.getState() == PlayerState.Paused) {
			player.blinkTicker.start();
		}
		
		// Match the displayed playlist with the one held by the service
		if (player.playlist != null && player.audioService != null) {
			// Retrieve playlist from the service
			Playlist list = player.audioService.getPlaylist();
			
			// If the service has no list or it is empty
			if (list == null || list.size() == 0) {
				player.audioService.setPlaylist(player.playlist);
				player.audioService.refreshPlaylist();
				player.audioService.setPlayingPlaylist(false);
			} else {
				// If we're looking at the same list, use the service's one
				if (player.playlist.matches(list)) {
					// When the items match, the service's own list object is used so both share
					// one instance.
					player.playlist = list;
					
					// The refresh runs after the service's list is adopted, so both sides work on
					// the same object.
					player.audioService.refreshPlaylist();
					player.audioService.setPlayingPlaylist(false);

					PlaylistAdapter adapter = (PlaylistAdapter) player.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(list);
					}
				}
			}
			
			// The first track is played only when a sync was requested, and only after the playlist
			// above is settled.
			if (player.needsSync) {
				player.playTrack(0);
				
				// The sync is done
				player.needsSync = false;
			}
		}
		
		// Show the shuffle and repeat modes
		player.updateShuffleIndicator(player.getPlaylistMode()); player.updateRepeatIndicator(player.getRepeatMode());
	}
	
	/** Method to do whatever needs to be done when disconnected from the service. */
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// audioService keeps its last reference after disconnect; only the flag changes.
		player.serviceBound = false;
	}
	
}
