/*
 * Each run toggles the activity's current-time view between visible and invisible. Nothing happens
 * while that view is null.
 */
package com.QuariBex;

import android.view.View;

final class Audio54014_BlinkRunnable implements Runnable
{
    final Audio54014 activity;


    Audio54014_BlinkRunnable(Audio54014 a)
    {
        activity = a;
    }


    public final void run()
    {
        if (activity.timeCurrent != null)
        {
            if (activity.blinkShowsTime)
                activity.timeCurrent.setVisibility(View.VISIBLE);
            else
                activity.timeCurrent.setVisibility(View.INVISIBLE);

            // The flag flips after the visibility is applied, so a run that shows the view makes
            // the next run hide it.
            activity.blinkShowsTime = !activity.blinkShowsTime;
        }
    }
}
