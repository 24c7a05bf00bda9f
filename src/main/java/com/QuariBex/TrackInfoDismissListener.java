package com.QuariBex;

import android.content.DialogInterface;

/**
 * OK on the launcher screen's track info dialog: the dialog is no longer showing.
 */
final class TrackInfoDismissListener implements DialogInterface.OnClickListener
{
    final Audio53924 activity;


    TrackInfoDismissListener(Audio53924 a)
    {
        activity = a;
    }


    public final void onClick(DialogInterface dialog, int which)
    {
        // Only the flag changes here. This listener does not dismiss the dialog.
        activity.showingTrackInfo = false;
    }
}
