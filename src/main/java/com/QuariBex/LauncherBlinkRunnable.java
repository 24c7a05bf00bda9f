/*
 * Each run shows or hides the launcher's current time label and flips blinkShowsTime, so the next
 * run does the opposite; it does nothing while the view is null.
 */
package com.QuariBex;

import android.view.View;

final class LauncherBlinkRunnable implements Runnable
{
    final Audio53924 activity;


    LauncherBlinkRunnable(Audio53924 a)
    {
        activity = a;
    }


    public final void run()
    {
        if (activity.currentTimeView != null)
        {
            if (activity.blinkShowsTime)
                activity.currentTimeView.setVisibility(View.VISIBLE);
            else
                activity.currentTimeView.setVisibility(View.INVISIBLE);

            activity.blinkShowsTime = !activity.blinkShowsTime;
        }
    }
}
