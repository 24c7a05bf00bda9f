package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Takes over the bound audio service for the Audio53926 player screen and syncs playlists between
 * the service and the activity.
 */
final class AudioConnection implements ServiceConnection {
	final Audio53926 player;
	
	AudioConnection(Audio53926 player) {
		this.player = player;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// This cast requires the binder to be a ServiceBinder whose service is an AudioService.
		player.audioService = (AudioService) ((ServiceBinder) service).getService();
		player.serviceBound = true;
		// If playing, show the play progress and timer.
		player.updateProgress();
		// A paused player starts the blinking time display as soon as the connection is made.
		if (player.audioService.getState() == PlayerState.Paused) {
			player.blinkTicker.start();
		}
		if (player.playlist != null && player.audioService != null) {
			Playlist servicePlaylist = player.audioService.getPlaylist();
			// A service with no playlist, or an empty one, receives the activity's list. A
			// matching one replaces the local copy, so both share the service's instance.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				player.audioService.setPlaylist(player.playlist);
				player.audioService.refreshPlaylist();
				player.audioService.setPlayingPlaylist(false);
			} else if (player.playlist.matches(servicePlaylist)) {
				player.playlist = servicePlaylist;
				player.audioService.refreshPlaylist();
				player.audioService.setPlayingPlaylist(false);
				// The adapter is pointed at the service's instance as well, so the list shows the
				// state the service writes into it.
				PlaylistAdapter adapter = (PlaylistAdapter) player.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(servicePlaylist);
				}
			}
			// Only on a fresh launch: the first track is played once.
			if (player.initialLoad) {
				player.playTrack(0);
				player.initialLoad = false;
			}
		}
		// The icons are refreshed on every connect, with or without a playlist.
		player.updateShuffleIcon(player.getPlaylistMode());
		player.updateRepeatIcon(player.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// audioService is left assigned, so callers check serviceBound as well.
		player.serviceBound = false;
	}
}
