package com.QuariBex;

/** What happens at the end of a track and of the playlist; stored by name in preferences. */
enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
