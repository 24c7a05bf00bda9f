package com.QuariBex;

import android.content.DialogInterface;

/** Interface to handle the back button on the task loading dialog. */
final class Audio53996_CancelLoadListener implements DialogInterface.OnCancelListener {

	final Audio53996 player;
	
	/**
	 * Nothing happens when no task is pending; otherwise the task is cancelled with interruption
	 * and the loading UI is undone.
	 */
	Audio53996_CancelLoadListener(Audio53996 p) {
		this.player = p;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// If the task is running
		if (player.pendingTask != null) {
			// Cancel it
			player.pendingTask.cancel(true);
			// Nulled after cancel, so a second back press finds nothing to cancel and does not
			// remove the dialog again.
			player.pendingTask = null;
			
			// Forget the item being looked up
			player.trackInfoItem = null;
			player.removeDialog(3);
		}
	}
	
}
