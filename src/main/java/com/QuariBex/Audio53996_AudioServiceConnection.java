/*
 * Links the activity to the bound audio service. It stores the service and sets the bound flag,
 * updates the seek bar and starts blinking when paused. It then merges the activity's playlist
 * with the service's and refreshes the shuffle and repeat indicators. The fields it shares with
 * the activity are audioService, serviceBound, playlist and initialLoad.
 */
package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio53996_AudioServiceConnection implements ServiceConnection {
	final Audio53996 activity;
	
	Audio53996_AudioServiceConnection(Audio53996 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// We've bound to AudioService, cast the IBinder and get AudioService instance
		final ServiceBinder binder = (ServiceBinder) service;
		activity.audioService = (AudioService) binder.getService();
		activity.serviceBound = true;
		// Set up seek bar
		activity.updateSeekBar();
		// The blink ticker starts only in the Paused state.
		if (activity.audioService.getState() == PlayerState.Paused)
			activity.blinkTicker.start();
		if (activity.playlist != null && activity.audioService != null) {
			final Playlist servicePlaylist = activity.audioService.getPlaylist();
			// An absent or empty service playlist takes the activity's list. A matching one
			// replaces the activity's list and the adapter's, so both use the service's object. A
			// different non-empty playlist is left alone on both sides.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refreshPlaylist();
				// After the refresh, the playing-playlist flag is cleared in both merge branches.
				activity.audioService.setPlayingPlaylist(false);
			} else if (activity.playlist.matches(servicePlaylist)){
				activity.playlist = servicePlaylist;
				activity.audioService.refreshPlaylist();
				activity.audioService.setPlayingPlaylist(false);
				final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(servicePlaylist);					
			}
			// On the first load the first track is played, once.
			if (activity.initialLoad) {
				activity.playTrack(0);
				activity.initialLoad = false;
			}
		}
		// The indicators refresh on every connect, even when there is no playlist.
		activity.updateShuffleIndicator(activity.getPlaylistMode()); activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last reference.
		activity.serviceBound = false;
	}
}
