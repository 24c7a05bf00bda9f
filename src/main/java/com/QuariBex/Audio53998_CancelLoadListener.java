package com.QuariBex;

import android.content.DialogInterface;

/** Interface to handle the back button on the task loading dialog. */
final class Audio53998_CancelLoadListener implements DialogInterface.OnCancelListener {

	final Audio53998 player;
	
	/**
	 * Nothing happens when no task is pending; otherwise the task is cancelled with interruption
	 * and the loading UI is undone.
	 */
	Audio53998_CancelLoadListener(Audio53998 p) {
		this.player = p;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// If the task is running
		if (player.infoTask != null) {
			// Cancel it
			player.infoTask.cancel(true);
			// Nulling infoTask makes a repeated cancel a no-op, so dialog 3 is removed only once
			// per task.
			player.infoTask = null;
			
			// Hide progress indicator
			player.trackInfoItem = null;
			player.removeDialog(3);
		}
	}
	
}
