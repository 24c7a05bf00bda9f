/*
 * Copies the player service's position into the Audio53922 seek bar and time label, then posts
 * player.seekUpdater again after 1000 ms while the service reports playing. A position of -1 shows
 * "0:00". Nothing happens before the service is bound.
 */
package com.QuariBex;

final class RadioProgressUpdater implements Runnable {
    final Audio53922 player;

    RadioProgressUpdater(Audio53922 audio) {
        this.player = audio;
    }

    @Override
    public final void run() {
        if (player.audioService != null)
            if (player.seekBar != null) {
                int position = player.audioService.getPosition();
                if (position != -1) {
                    player.seekBar.setProgress(position);
                    Audio53922.showCurrentTime(player, Audio53922.formatTime(position));
                } else {
                    player.seekBar.setProgress(position);
                    Audio53922.showCurrentTime(player, "0:00");
                }
                // Rescheduling only while playing ends the chain on pause or stop; it restarts
                // only if something posts it again.
                if (player.audioService.isPlaying())
                    player.seekBar.postDelayed(player.seekUpdater, 1000L);
            } else {
                Audio53922.isPositionLoggingEnabled();
            }
    }
}
