package com.QuariBex;

import android.content.DialogInterface;

/**
 * Any button closes the info dialog, so the showing flag is cleared whichever button it was.
 */
final class Audio53998_DialogClickListener implements DialogInterface.OnClickListener {

	final Audio53998 player;
	
	Audio53998_DialogClickListener(Audio53998 p) {
		this.player = p;
	}
	
	/** Called when a button of the track info dialog is clicked. */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// which is not checked; positive, negative and neutral buttons all clear the flag.
		player.showingTrackInfo = false;
	}
	
}
