/*
 * Handles binding to the playback service. On connect it stores the service, updates the seek bar
 * and starts blinking when playback is paused. It then reconciles playlists: an absent or empty
 * service playlist is replaced by the activity's, while a matching one replaces the activity's own
 * and is given to the list adapter. A pending playlist load then starts track 0, and the
 * indicators are refreshed last. Disconnect only clears the bound flag.
 */
package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio54014_PlaybackServiceConnection implements ServiceConnection
{
    final Audio54014 activity;


    Audio54014_PlaybackServiceConnection(Audio54014 a)
    {
        activity = a;
    }


    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;

        // If playing, show the play progress & timer
        activity.updateSeekBar();

        if (activity.audioService.getState() == PlayerState.Paused)
            activity.startBlinking();

        // When the activity has no playlist, reconciliation and any pending load are skipped, but
        // the indicators are still updated below.
        if (activity.playlist != null && activity.audioService != null)
        {
            Playlist newList = activity.audioService.getPlaylist();

            if (newList == null || newList.size() == 0)
            {
                // Service has no playlist yet, hand it ours
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                // In both branches the playlist is refreshed first and then marked as not playing.
                activity.audioService.setPlayingPlaylist(false);
            }
            else if (activity.playlist.matches(newList))
            {
                // Take over the service's playlist
                activity.playlist = newList;
                activity.audioService.refreshPlaylist();
                activity.audioService.setPlayingPlaylist(false);

                // The cast requires the list adapter to be a PlaylistAdapter. Handing it the
                // service's list makes the view show the same object the activity now holds.
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();

                if (adapter != null)
                    adapter.setPlaylist(newList);
            }

            // This runs after reconciliation so playTrack works with the playlist just chosen.
            // Clearing the flag stops a later reconnect from starting track 0 again.
            if (activity.needsPlaylistLoad)
            {
                activity.playTrack(0);
                activity.needsPlaylistLoad = false;
            }
        }

        activity.updateIndicators();
    }


    public final void onServiceDisconnected(ComponentName name)
    {
        activity.serviceBound = false;
    }
}
