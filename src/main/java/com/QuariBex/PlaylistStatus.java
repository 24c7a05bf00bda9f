package com.QuariBex;

/** Status of a playlist manager's last load, expand or save, stored by name in its preferences. */
enum PlaylistStatus {
	/**
	 * Each status is stored by name, so renaming or removing a constant breaks values already
	 * saved.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
