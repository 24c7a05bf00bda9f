package com.QuariBex;

import android.content.DialogInterface;

/**
 * Cancelling the track info dialog of the Audio53926 player screen clears the showing flag.
 */
final class InfoDialogCancelListener implements DialogInterface.OnCancelListener {
	final Audio53926 player;
	
	InfoDialogCancelListener(Audio53926 player) {
		this.player = player;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Cancelling clears the flag as DialogOkListener does for OK.
		player.showingTrackInfo = false;
	}
}
