/*
 * Clears showingTrackInfo on any button press in the dialog, whatever which holds.
 */
package com.QuariBex;

import android.content.DialogInterface;

final class Audio53929_DialogClickListener implements DialogInterface.OnClickListener {
	final Audio53929 player;
	
	Audio53929_DialogClickListener(Audio53929 player) {
		this.player = player;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		player.showingTrackInfo = false;	
	}
}
