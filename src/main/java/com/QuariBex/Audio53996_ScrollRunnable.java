/*
 * Scrolls the given ScrollView vertically to the player's stored trackInfoScrollY, keeping the
 * horizontal offset at zero.
 */
package com.QuariBex;

import android.widget.ScrollView;

final class Audio53996_ScrollRunnable implements Runnable {

	final Audio53996 player;
	final ScrollView view;
	
	Audio53996_ScrollRunnable(Audio53996 p, ScrollView v) {
		this.player = p;
		this.view = v;
	}
	
	@Override
	public final void run() {
		view.scrollTo(0, player.trackInfoScrollY);
	}
	
}
