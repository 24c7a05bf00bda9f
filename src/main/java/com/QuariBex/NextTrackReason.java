package com.QuariBex;

/** Why a playlist moves to its next track: a user's skip, or the end of the track playing. */
enum NextTrackReason {
	/**
	 * Only COMPLETION repeats the same track under ONE_TRACK; MANUAL moves on even then.
	 */
	MANUAL, COMPLETION
}
