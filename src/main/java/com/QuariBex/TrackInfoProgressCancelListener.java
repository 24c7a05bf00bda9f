package com.QuariBex;

import android.content.DialogInterface;

/**
 * Cancelling the launcher screen's track info progress dialog (3) stops the lookup behind it.
 */
final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener
{
    final Audio53924 activity;


    TrackInfoProgressCancelListener(Audio53924 a)
    {
        activity = a;
    }


    /**
     * Does nothing if no lookup is running. Otherwise it interrupts the lookup and closes dialog 3.
     */
    public final void onCancel(DialogInterface dialog)
    {
        if (activity.trackInfoTask != null)
        {
            activity.trackInfoTask.cancel(true);
            // Both are cleared, so a second cancel finds no lookup and does nothing.
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;
            activity.removeDialog(3);
        }
    }
}
