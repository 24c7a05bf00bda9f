package com.QuariBex;

/** Updates the player's seek bar and current time, rescheduling itself while playing. */
final class Audio53998_ProgressUpdateRunnable implements Runnable {
	
	/**
	 * The player owns the service, the seek bar and the progressUpdater reference that run()
	 * reposts.
	 */
	final Audio53998 player;

	Audio53998_ProgressUpdateRunnable(Audio53998 p) {
		this.player = p;
	}

	/** Update the player's seekbar with the current playback position. */
	@Override
	public final void run() {
		
		// If we're bound to the service
		if (player.audioService != null) { 
			// If there is a seek bar
			if (player.seekBar != null) {
			    
				// Get playback position and update current time meter
				int time = player.audioService.getPosition();
				
				// A position of -1 means none is available, so the meter shows "0:00" instead of a
				// formatted negative time.
				if (time != -1) {
					// Progress set from code reaches the seek listener with fromUser false, so it
					// does not seek the service back.
					player.seekBar.setProgress(time);
					player.setCurrentTime(TimeFormatter.format(time));
				} else {
					// Reset times
					player.seekBar.setProgress(time);
					// The -1 position still goes to setProgress just above.
					player.setCurrentTime("0:00");
				}
				
				// Only a playing service reschedules the tick, so the updates stop by themselves
				// once playback pauses or stops.
				if (player.audioService.isPlaying()) {
					// Update again after one second
					player.seekBar.postDelayed(player.progressUpdater, 1000L);
				}
				
			} else {
				// No seek bar
			}
			
		}
	}

}
