package com.QuariBex;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Audio54015 screen, tested by PlaylistScreenJobs; its list entry is an .m3u. */
@RunWith(RobolectricTestRunner.class)
public class Audio54015Test extends PlaylistScreenJobs<Audio54015> {
	public Audio54015Test() {
		// The last two titles come from the .m3u entry, each marked with the list's name.
		super(Audio54015.class, 10, "Chime (asset)", "Tagged FLAC", "Stub Radio (live)", "A440 tone (from list.m3u)",
				"Tagged FLAC (from list.m3u)");
	}
}
