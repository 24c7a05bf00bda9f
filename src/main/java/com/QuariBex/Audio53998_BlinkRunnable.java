/*
 * Each run shows or hides the player's current-time view per blinkShowsTime, then flips that flag,
 * so repeated runs blink it; a null view skips everything.
 */
package com.QuariBex;

import android.view.View;

final class Audio53998_BlinkRunnable implements Runnable {

	final Audio53998 player;
	
	Audio53998_BlinkRunnable(Audio53998 p) {
		this.player = p;
	}
	
	@Override
	public final void run() {
		// If the text view isn't null
		if (player.timeCurrent != null) {
			// If showing
			if (player.blinkShowsTime) {
				player.timeCurrent.setVisibility(View.VISIBLE);
			} else {
				player.timeCurrent.setVisibility(View.INVISIBLE);
			}
			
			// Toggle state
			player.blinkShowsTime = !player.blinkShowsTime;
		}
	}
	
}
