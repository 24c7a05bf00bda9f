/*
 * Scrolls the given view back to the vertical offset saved in trackInfoScrollY, with x fixed at 0.
 */
package com.QuariBex;

import android.widget.ScrollView;

final class Audio53929_ScrollRunnable implements Runnable {
	final Audio53929 activity;
	final ScrollView scrollView;
	
	Audio53929_ScrollRunnable(Audio53929 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
