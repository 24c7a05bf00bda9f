/*
 * Copies the player service's position into the Audio53921 seek bar and time label, then posts
 * player.seekUpdater again after 1000 ms while the service reports playing. A position of -1 shows
 * "0:00". Nothing happens before the service is bound.
 */
package com.QuariBex;

final class PlayerProgressUpdater implements Runnable {
    final Audio53921 player;

    PlayerProgressUpdater(Audio53921 audio) {
        this.player = audio;
    }

    @Override
    public final void run() {
        if (player.audioService != null)
            if (player.seekBar != null) {
                int position = player.audioService.getPosition();
                if (position != -1) {
                    player.seekBar.setProgress(position);
                    Audio53921.showCurrentTime(player, Audio53921.formatTime(position));
                } else {
                    player.seekBar.setProgress(position);
                    Audio53921.showCurrentTime(player, "0:00");
                }
                // Rescheduling only while playing ends the chain on pause or stop; it restarts
                // only if something posts it again.
                if (player.audioService.isPlaying())
                    player.seekBar.postDelayed(player.seekUpdater, 1000L);
            } else {
                Audio53921.isPositionLoggingEnabled();
            }
    }
}
