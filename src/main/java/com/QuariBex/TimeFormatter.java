package com.QuariBex;

/** Formats a player position or duration in milliseconds as "m:ss", or "h:mm:ss" from one hour. */
final class TimeFormatter {

	private TimeFormatter() {
	}

	static String format(int millis) {
		// Negative input counts as 0, and the part-second is dropped, so 1999 gives "0:01".
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600, minutes = (seconds / 60) % 60;
		if (hours > 0) {
			// For example 3723000 ms gives "1:02:03".
			return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		// Minutes are not padded, so 65000 gives "1:05". The largest value before hours is
		// "59:59".
		return String.format("%d:%02d", minutes, seconds % 60);
	}
}
