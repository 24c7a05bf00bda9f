/*
 * When the dialog is cancelled, clears the activity's showingTrackInfo flag. ClickDismissListener
 * has the same effect on a button click.
 */
package com.QuariBex;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnCancelListener
{
    final Audio54014 activity;


    CancelDialogListener(Audio54014 a)
    {
        activity = a;
    }


    public final void onCancel(DialogInterface dialog)
    {
        activity.showingTrackInfo = false;
    }
}
