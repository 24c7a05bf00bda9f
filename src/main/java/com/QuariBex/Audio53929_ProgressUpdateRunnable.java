/*
 * Sets the seek bar and time label from the service's position, and reposts itself every second
 * while playing, so the loop ends once playback stops.
 */
package com.QuariBex;

final class Audio53929_ProgressUpdateRunnable implements Runnable {
	final Audio53929 player;
	
	Audio53929_ProgressUpdateRunnable(Audio53929 player) {
		this.player = player;
	}
	
	@Override
	public final void run() {
		if (player.audioService != null) {
			if (player.seekBar != null) {
				final int pos = player.audioService.getPosition();
				// A position of -1 shows as 0:00; the bar still receives -1.
				if (pos != -1) {
					player.seekBar.setProgress(pos);
					player.setCurrentTime(TimeFormatter.format(pos));
				} else {
					player.seekBar.setProgress(pos);
					player.setCurrentTime("0:00");
				}
				if (player.audioService.isPlaying())
					player.seekBar.postDelayed(player.progressRunnable, 1000L);
			}
		}
	}
}
