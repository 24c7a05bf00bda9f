package com.QuariBex;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Audio53926 screen, tested by PlaylistScreenJobs; its list entry is a .pls. */
@RunWith(RobolectricTestRunner.class)
public class Audio53926Test extends PlaylistScreenJobs<Audio53926> {
	/**
	 * The last title is the one track the .pls entry expands into.
	 */
	public Audio53926Test() {
		super(Audio53926.class, 5, "Chime (asset)", "Tagged FLAC", "Stub Radio (live)", "Stub Radio (from list.pls)");
	}
}
