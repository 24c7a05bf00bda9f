package com.QuariBex;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" dialog of the Audio53926 player screen stops the running
 * lookup and closes dialog 3. Does nothing if no lookup is running.
 */
final class Audio53926_ProgressCancelListener implements DialogInterface.OnCancelListener {
	final Audio53926 player;
	
	Audio53926_ProgressCancelListener(Audio53926 player) {
		this.player = player;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (player.trackInfoTask != null) {
			// cancel(true) may interrupt the worker. The fields are cleared so that a second
			// cancel finds no task and does nothing.
			player.trackInfoTask.cancel(true);
			player.trackInfoTask = null;
			player.trackInfoItem = null;
			player.removeDialog(3);
		}
	}
}
