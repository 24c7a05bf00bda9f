package com.QuariBex;

/** State of the player, as AudioService broadcasts it (by name) and a playlist carries it. */
enum PlayerState {
	/**
	 * Broadcast by name, so renaming a constant changes what receivers get.
	 */
	Preparing, Stopped, Playing, Paused
}
