package com.QuariBex;

import android.content.DialogInterface;

/**
 * OK on the track info dialog of the Audio53926 player screen clears the showing flag.
 */
final class DialogOkListener implements DialogInterface.OnClickListener {
	final Audio53926 player;
	
	DialogOkListener(Audio53926 player) {
		this.player = player;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// This matches InfoDialogCancelListener, so both ways of closing end the showing state.
		player.showingTrackInfo = false;
	}
}
