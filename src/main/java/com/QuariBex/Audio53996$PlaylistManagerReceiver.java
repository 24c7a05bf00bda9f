/*
 * Reacts to the playlist manager service's broadcasts for the Audio53996 screen. A loaded or
 * expanded playlist is fetched from the manager's static holder, given the shuffle and repeat
 * modes the screen currently uses, pushed to the audio service, bound to the list and reflected in
 * the indicators; a loaded list is also saved again. A not-loaded result falls back to expanding
 * the playlist, and an expansion that finishes or fails hides the refresh spinner. All work goes
 * through the package-visible fields and methods of the activity passed to the constructor.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio53996$PlaylistManagerReceiver
    extends BroadcastReceiver {
    final Audio53996 activity;

    public Audio53996$PlaylistManagerReceiver(Audio53996 activity) {

        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.QuariBex.Audio53996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // hand the new list to the service if it plays the old one or none
            boolean replacePlaylist =
                    (activity.audioService != null) &&
                    ((activity.audioService.getPlaylist() == null) ||
                    activity.audioService.getPlaylist()
                             .matches(activity.playlist));
            // The modes are read before activity.playlist is replaced, so the new list carries the
            // screen's current settings rather than those it was saved or built with.
            RepeatMode oldRepeatMode = activity.getRepeatMode();
            PlaylistMode oldPlaylistMode = activity.getPlaylistMode();
            // The manager hands over its result through a static getter, not through the intent; a
            // null result leaves the screen on its old list.
            Playlist executedPlaylist = Audio53996_PlaylistManager.getPlaylist();

            if (executedPlaylist != null) {
                activity.playlist = executedPlaylist;
                activity.playlist.setRepeatMode(oldRepeatMode);
                activity.playlist.setPlaylistMode(oldPlaylistMode);

                // replacePlaylist was worked out before the swap, against the old list, because
                // after this point activity.playlist is already the new one and the comparison
                // would say nothing.
                activity.updateServicePlaylist(activity.playlist);

                activity.bindList(activity.getListView());
                activity.updateShuffleIndicator(
                    activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                // Writes the freshly loaded list, now with the screen's modes, back through the
                // manager's SAVE action.
                activity.savePlaylist();

                if (replacePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                activity.updateSeekBar();

                // If the service is paused on this list, the time label starts blinking as it
                // would after a Paused state broadcast, since no such broadcast comes with a
                // reload.
                if ((activity.audioService != null) &&
                        activity.isPlayingPlaylist() &&
                        (activity.audioService.getState() ==
                        PlayerState.Paused)) {
                    if (activity.blinkTicker != null) {
                        activity.blinkTicker.start();
                    }
                }
            }
        } else if ("com.QuariBex.Audio53996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
            // No usable saved copy was found, so the playlist is built from resources instead;
            // expandPlaylist also shows the refresh spinner.
            activity.expandPlaylist();
        } else if ("com.QuariBex.Audio53996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
            // Same decision as for a loaded list, again taken before activity.playlist changes.
            boolean replacePlaylist =
                    (activity.audioService != null) &&
                    ((activity.audioService.getPlaylist() == null) ||
                    activity.audioService.getPlaylist()
                             .matches(activity.playlist));
            RepeatMode oldRepeatMode = activity.getRepeatMode();
            PlaylistMode oldPlaylistMode = activity.getPlaylistMode();
            Playlist executedPlaylist = Audio53996_PlaylistManager.getPlaylist();

            if (executedPlaylist != null) {
                activity.playlist = executedPlaylist;
                activity.playlist.setRepeatMode(oldRepeatMode);
                activity.playlist.setPlaylistMode(oldPlaylistMode);

                activity.updateServicePlaylist(activity.playlist);

                activity.bindList(activity.getListView());
                activity.updateShuffleIndicator(
                    activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                if (replacePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }

            // Hidden even when the manager returned no playlist, so the spinner never stays up
            // after an expansion ends.
            activity.hideRefreshProgress();
        } else if ("com.QuariBex.Audio53996.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {
        } else if ("com.QuariBex.Audio53996.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.QuariBex.PlaylistManager.extra.STATUS");

            if (statusString != null) {
                // valueOf throws for a name that is not a PlaylistStatus constant; of the statuses
                // only ERROR_EXPANDING is acted on, by hiding the spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                switch (status) {
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();

                    break;
                }
            }
        }
    }
}
