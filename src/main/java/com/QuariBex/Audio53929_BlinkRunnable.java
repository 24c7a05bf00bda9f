/*
 * Toggles the current-time view between visible and hidden on each run, using blinkShowsTime as
 * the phase; with no view, the phase is not flipped either.
 */
package com.QuariBex;

import android.view.View;

final class Audio53929_BlinkRunnable implements Runnable {
	final Audio53929 player;
	
	Audio53929_BlinkRunnable(Audio53929 player) {
		this.player = player;
	}
	
	@Override
	public final void run() {
		if (player.currentTimeView != null) {
			if (player.blinkShowsTime)
				player.currentTimeView.setVisibility(View.VISIBLE);
			else
				player.currentTimeView.setVisibility(View.INVISIBLE);
			player.blinkShowsTime = !player.blinkShowsTime;
		}				
	}	
}
