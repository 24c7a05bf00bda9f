/*
 * Takes dialog 3 off the launcher screen and shows a long toast saying the track info could not be
 * got.
 */
package com.QuariBex;

import android.widget.Toast;

final class DismissProgressRunnable implements Runnable
{
    final Audio53924 activity;


    DismissProgressRunnable(Audio53924 a)
    {
        activity = a;
    }


    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
