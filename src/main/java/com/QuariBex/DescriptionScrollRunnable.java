package com.QuariBex;

import android.widget.ScrollView;

/**
 * Restores the saved vertical scroll position of the Audio53926 track info view.
 */
final class DescriptionScrollRunnable implements Runnable {
	final Audio53926 player;
	final ScrollView scrollView;
	
	DescriptionScrollRunnable(Audio53926 player, ScrollView scrollView) {
		this.player = player;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		// Only the vertical offset is restored. x is always 0.
		scrollView.scrollTo(0, player.trackInfoScrollY);
	}
}
