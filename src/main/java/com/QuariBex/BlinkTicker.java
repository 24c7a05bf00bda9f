package com.QuariBex;

import android.os.Handler;
import android.os.Looper;

/**
 * The blink ticker of the audio screens: while the player is paused it runs the screen's toggle
 * (which flips the current-time view between visible and invisible) every half second. start()
 * begins blinking, stop() ends it; the screen shows the time view again itself after stop().
 */
final class BlinkTicker implements Runnable {

	static final long INTERVAL_MS = 500L;

	private final Runnable toggle;
	/**
	 * Ticks post to the main looper, so the toggle always runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running;

	BlinkTicker(Runnable toggle) {
		this.toggle = toggle;
	}

	void start() {
		// The guard keeps a second start from posting a second chain, which would make the view
		// blink twice as fast. The first toggle comes after one interval.
		if (!running) {
			running = true;
			handler.postDelayed(this, INTERVAL_MS);
		}
	}

	void stop() {
		running = false;
		// removeCallbacks drops a pending tick; running=false stops a tick that is already under
		// way.
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		if (running) {
			toggle.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	}
}
