package com.QuariBex;

/** Order in which a playlist is played; stored by name in preferences. */
enum PlaylistMode {
	/**
	 * Names are stored by PlaylistStore, so renaming a constant makes valueOf fail on saved files.
	 */
	SEQUENTIAL, SHUFFLE
}
