package com.QuariBex;

/**
 * Updates the seek bar and elapsed time of the Audio53926 player screen, and reposts itself every
 * 1000 ms while playing.
 */
final class ProgressRunnable implements Runnable {
	final Audio53926 player;
	
	ProgressRunnable(Audio53926 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		// With no service or no seek bar, the run does nothing and does not repost, which ends the
		// update loop.
		if (player.audioService != null && player.seekBar != null) {
			int position = player.audioService.getPosition();
			// A position of -1 shows "0:00", but it is still passed to setProgress.
			player.seekBar.setProgress(position);
			if (position != -1) {
				player.setCurrentTime(TimeFormatter.format(position));
			} else {
				player.setCurrentTime("0:00");
			}
			// Schedule the next update while playing.
			if (player.audioService.isPlaying()) {
				// Posts the player's field rather than this, so the loop continues with whatever
				// progressRunnable holds.
				player.seekBar.postDelayed(player.progressRunnable, 1000);
			}
		}
	}
}
