package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the radio activity to the audio service and syncs its playlist with the one the service
 * already holds.
 */
final class RadioServiceConnection implements ServiceConnection {
    final Audio53922 player;

    RadioServiceConnection(Audio53922 audio) {
        this.player = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        player.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        player.audioServiceBound = true;
        player.onAudioServiceBound();
        Audio53922 activity = player;
        Audio53922.access$3900();
        // A paused service is reflected in the activity straight away, before any playlist
        // handling.
        if (player.audioService.getState() == PlayerState.Paused)
            Audio53922.access$6400(player);
        if (player.playlist != null && player.audioService != null) {
            Playlist playlist = player.audioService.getPlaylist();
            // If the service has no playlist or an empty one, it takes the activity's playlist.
            if (playlist == null || playlist.size() == 0) {
                player.audioService.setPlaylist(player.playlist);
                player.audioService.preparePlaylist();
                AudioService service = player.audioService;
                Audio53922 audio = player;
                service.configure(Audio53922.access$4600());
            } else
            if (player.playlist.matches(playlist)) {
                player.playlist = playlist;
                player.audioService.preparePlaylist();
                AudioService service = player.audioService;
                Audio53922 audio1 = player;
                service.configure(Audio53922.access$4600());
                Audio53922 audioRef = player;
                Audio53922.access$4600();
                PlaylistAdapter adapter = (PlaylistAdapter)player.getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            Audio53922 audio2 = player;
            Audio53922.access$4600();
            // Playback on connect is only attempted when the activity has a playlist.
            if (player.playOnConnect) {
                Audio53922.access$7200(player);
                Audio53922.access$7300(player);
            }
        }
        // Runs on every connect, whether or not a playlist was present.
        Audio53922.access$6700(player);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        player.audioServiceBound = false;
    }
}
