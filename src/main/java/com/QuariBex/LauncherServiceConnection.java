package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Takes over the bound audio service for the launcher screen and syncs playlists between the
 * service and the activity.
 */
final class LauncherServiceConnection implements ServiceConnection
{
    final Audio53924 activity;


    LauncherServiceConnection(Audio53924 a)
    {
        activity = a;
    }


    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        // The cast to ServiceBinder holds only for the binder of this app's own in-process
        // service.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;

        // If playing, show the play progress & timer
        activity.refreshPlayerUi();

        // A paused player starts the blinking time display as soon as the connection is made.
        if (activity.audioService.getState() == PlayerState.Paused)
            activity.startBlinking();

        // Without a playlist on the activity no sync happens and no track is started.
        if (activity.playlist != null && activity.audioService != null)
        {
            Playlist servicePlaylist = activity.audioService.getPlaylist();

            // A service with no playlist, or an empty one, receives the activity's list.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                activity.audioService.setPlayingPlaylist(false);
            }
            else if (activity.playlist.matches(servicePlaylist))
            {
                // Take over the service's playlist
                activity.playlist = servicePlaylist;
                activity.audioService.refreshPlaylist();
                activity.audioService.setPlayingPlaylist(false);

                // The adapter may still hold the activity's previous instance, so it is pointed at
                // the one taken over.
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();

                if (adapter != null)
                    adapter.setPlaylist(servicePlaylist);
            }

            // Only on a fresh start: play the first track once.
            if (activity.firstLoad)
            {
                // Runs after every branch of the sync, including when the service keeps a
                // different playlist.
                activity.playTrack(0);
                // Cleared only here, so a later reconnect does not start the first track again.
                activity.firstLoad = false;
            }
        }

        // Runs whether or not a playlist was synced.
        activity.refreshModes();
    }


    public final void onServiceDisconnected(ComponentName name)
    {
        // audioService is left assigned, so callers check serviceBound as well.
        activity.serviceBound = false;
    }
}
