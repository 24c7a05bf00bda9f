package com.QuariBex;

/** How a playlist's expandable entries are expanded: automatically, by its playlist manager. */
enum ExpandMode {
	/**
	 * This is the only constant, so a non-null ExpandMode is always AUTOMATIC.
	 */
	AUTOMATIC
}
