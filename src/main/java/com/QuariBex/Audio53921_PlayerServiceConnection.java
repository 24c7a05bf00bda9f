/*
 * Receives the bound player service for an Audio53921 screen, stores it on the player and syncs
 * state with it. On connect it updates the seek bar and starts blinking if the service is paused.
 * It then hands the player's playlist to a service that has none, or adopts the service's playlist
 * when the two match, so screen and service share one instance. A pending playlist sync then plays
 * the first track and is cleared. Disconnect only clears the bound flag.
 */
package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio53921_PlayerServiceConnection implements ServiceConnection {
    final Audio53921 player;

    Audio53921_PlayerServiceConnection(Audio53921 audio) {
        this.player = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // The binder must be a ServiceBinder whose service is an AudioService; any other type
        // throws ClassCastException here.
        player.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        player.serviceBound = true;
        player.updateSeekBar();
        Audio53921.isPositionLoggingEnabled();
        if (player.audioService.getState() == PlayerState.Paused)
            Audio53921.startBlinking(player);
        if (player.playlist != null && player.audioService != null) {
            Playlist playlist = player.audioService.getPlaylist();
            // A null or empty service playlist is replaced by the player's, so a fresh service
            // takes over what the screen shows.
            if (playlist == null || playlist.size() == 0) {
                player.audioService.setPlaylist(player.playlist);
                player.audioService.refreshPlaylist();
                player.audioService.setPlayingPlaylist(Audio53921.isCacheUpdateEnabled());
            } else
            if (player.playlist.matches(playlist)) {
                // Using the service's instance makes the screen, the adapter and the service refer
                // to the same playlist object.
                player.playlist = playlist;
                player.audioService.refreshPlaylist();
                player.audioService.setPlayingPlaylist(Audio53921.isCacheUpdateEnabled());
                Audio53921.isCacheUpdateEnabled();
                PlaylistAdapter adapter = (PlaylistAdapter)player.getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            Audio53921.isCacheUpdateEnabled();
            // Checked after the playlist is settled, so the first track is taken from the playlist
            // chosen above.
            if (player.pendingPlaylistSync) {
                Audio53921.playFirstTrack(player);
                Audio53921.clearPendingPlaylistSync(player);
            }
        }
        Audio53921.updateModeIndicators(player);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        player.serviceBound = false;
    }
}
