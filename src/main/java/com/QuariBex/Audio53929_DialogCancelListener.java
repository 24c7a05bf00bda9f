/*
 * Clears showingTrackInfo when the dialog it is attached to is cancelled, so the activity stops
 * treating the info as shown.
 */
package com.QuariBex;

import android.content.DialogInterface;

final class Audio53929_DialogCancelListener implements DialogInterface.OnCancelListener {
	final Audio53929 player;

	Audio53929_DialogCancelListener(Audio53929 player) {
		this.player = player;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		player.showingTrackInfo = false;
	}
}
