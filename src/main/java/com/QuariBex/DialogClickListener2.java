package com.QuariBex;

import android.content.DialogInterface;

/**
 * Any button closes the info dialog, so the showing flag is cleared whichever button it was.
 */
final class DialogClickListener2 implements DialogInterface.OnClickListener {

	final Audio53996 player;
	
	DialogClickListener2(Audio53996 p) {
		this.player = p;
	}
	
	/** Called when a button of the track info dialog is clicked. */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		player.showingTrackInfo = false;
	}
	
}
