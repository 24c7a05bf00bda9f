package com.QuariBex;

import android.view.View;

/**
 * Each run toggles the current-time view; the blinkShowsTime flag holds the blink phase.
 */
final class Audio53996_BlinkRunnable implements Runnable {
	final Audio53996 player;
	
	Audio53996_BlinkRunnable(Audio53996 player) {
		this.player = player;
	}
	
	@Override
	public final void run() {
		// A null view skips the toggle, so the phase resumes where it was once the view exists.
		if (player.currentTimeView != null) {
			if (player.blinkShowsTime)
				player.currentTimeView.setVisibility(View.VISIBLE);
			else
				player.currentTimeView.setVisibility(View.INVISIBLE);
			player.blinkShowsTime = !player.blinkShowsTime;
		}
	}
}
