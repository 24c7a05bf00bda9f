/*
 * Clears the activity's showingTrackInfo flag when a dialog button is clicked, whichever button
 * was pressed.
 */
package com.QuariBex;

import android.content.DialogInterface;

final class ClickDismissListener implements DialogInterface.OnClickListener
{
    final Audio54014 activity;


    ClickDismissListener(Audio54014 a)
    {
        activity = a;
    }


    public final void onClick(DialogInterface dialog, int which)
    {
        activity.showingTrackInfo = false;
    }
}
