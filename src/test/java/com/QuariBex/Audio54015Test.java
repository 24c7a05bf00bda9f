package com.QuariBex;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4-J10 on the Audio54015 screen (the jobs are PlaylistScreenJobs'); its list entry is an .m3u. */
@RunWith(RobolectricTestRunner.class)
public class Audio54015Test extends PlaylistScreenJobs<Audio54015> {
	public Audio54015Test() {
		super(Audio54015.class, 10, "Chime (asset)", "Tagged FLAC", "Stub Radio (live)", "A440 tone (from list.m3u)",
				"Tagged FLAC (from list.m3u)");
	}
}
