package com.QuariBex;

/** How the player gets a remote track: streamed. */
enum PlayerMode {
	/**
	 * The only constant, so a PlayerMode field holds STREAM or null.
	 */
	STREAM
}
