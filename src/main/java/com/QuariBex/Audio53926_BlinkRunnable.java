package com.QuariBex;

import android.view.View;

/**
 * Blink toggle of the Audio53926 player screen: each run flips the current time view between
 * visible and invisible.
 */
final class Audio53926_BlinkRunnable implements Runnable {
	final Audio53926 player;
	
	Audio53926_BlinkRunnable(Audio53926 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		// With no current time view, nothing changes and the flag stays put, so blinking resumes
		// from the same phase later.
		if (player.currentTimeView != null) {
			if (player.blinkShowsTime) {
				player.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				player.currentTimeView.setVisibility(View.INVISIBLE);
			}
			// The flag flips after every run, so the view alternates.
			player.blinkShowsTime = !player.blinkShowsTime;
		}
	}
}
