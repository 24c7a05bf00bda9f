package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binding stores AudioService, syncs the activity's playlist with the service's, and plays track 0
 * when needsSelection is set.
 */
final class Audio53929_AudioServiceConnection implements ServiceConnection {
	final Audio53929 activity;
	
	Audio53929_AudioServiceConnection(Audio53929 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// We've bound to AudioService, cast the IBinder and get AudioService instance
		final ServiceBinder binder = (ServiceBinder) service;
		activity.audioService = (AudioService) binder.getService();
		activity.serviceBound = true;
		// Set up seek bar
		activity.updateProgress();
		if (activity.audioService.getState() == PlayerState.Paused)
			activity.blinkTicker.start();
		// audioService is already used above, so only the playlist test can fail here.
		if (activity.playlist != null && activity.audioService != null) {
			final Playlist servicePlaylist = activity.audioService.getPlaylist();
			// A service with no playlist, or an empty one, takes the activity's list. When it holds
			// this same playlist, the service's list wins, and the adapter is pointed at it.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refreshPlaylist();
				activity.audioService.setPlayingPlaylist(false);
			} else if (activity.playlist.matches(servicePlaylist)){
				activity.playlist = servicePlaylist;
				activity.audioService.refreshPlaylist();
				activity.audioService.setPlayingPlaylist(false);
				final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(servicePlaylist);					
			}
			// The first track is started only when the activity has flagged that it needs this, and
			// the flag is then cleared.
			if (activity.needsSelection) {
				activity.playTrack(0);
				activity.needsSelection = false;
			}
		}
		// The indicators are refreshed on every connect, whether or not there is a playlist.
		activity.updateShuffleIndicator(activity.getPlaylistMode()); activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last reference.
		activity.serviceBound = false;
	}
}
