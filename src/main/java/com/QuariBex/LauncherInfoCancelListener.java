package com.QuariBex;

import android.content.DialogInterface;

/**
 * Back on the launcher screen's track info dialog: the dialog is no longer showing.
 */
final class LauncherInfoCancelListener implements DialogInterface.OnCancelListener
{
    final Audio53924 activity;


    LauncherInfoCancelListener(Audio53924 a)
    {
        activity = a;
    }


    public final void onCancel(DialogInterface dialog)
    {
        // Reset to false here; LauncherStreamInfoListener and LauncherTrackInfoRunnable set it to
        // true when they show dialog 2.
        activity.showingTrackInfo = false;
    }
}
