package com.QuariBex;

import android.content.Context;

/**
 * The player settings the screens read when they start. Remote tracks are always streamed.
 */
final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * Returns STREAM for every context; no stored setting is read.
	 */
	static PlayerMode getPlayerMode(Context context)
	{
		return PlayerMode.STREAM;
	}
}
