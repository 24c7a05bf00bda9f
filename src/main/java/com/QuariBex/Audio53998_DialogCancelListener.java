package com.QuariBex;

import android.content.DialogInterface;

/**
 * Cancelling the dialog clears the flag so the info dialog is no longer treated as showing.
 */
final class Audio53998_DialogCancelListener implements DialogInterface.OnCancelListener {

	final Audio53998 player;
	
	Audio53998_DialogCancelListener(Audio53998 p) {
		this.player = p;
	}
	
	/** Called when the track info dialog is cancelled. */
	@Override
	public final void onCancel(DialogInterface dialog) {
		// Back does not call the click listener, so the flag is cleared here as well.
		player.showingTrackInfo = false;
	}
	
}
