/*
 * Restores the track-info scroll position by moving the given ScrollView to the player's
 * trackInfoScrollY, x fixed at zero.
 */
package com.QuariBex;

import android.widget.ScrollView;

final class Audio53998_ScrollRunnable implements Runnable {

	final Audio53998 player;
	final ScrollView view;
	
	Audio53998_ScrollRunnable(Audio53998 p, ScrollView v) {
		this.player = p;
		this.view = v;
	}
	
	@Override
	public final void run() {
		view.scrollTo(0, player.trackInfoScrollY);
	}
	
}
