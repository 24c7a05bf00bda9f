/*
 * When run, scrolls the given ScrollView to the activity's saved vertical offset, with the
 * horizontal position fixed at zero.
 */
package com.QuariBex;

import android.widget.ScrollView;

final class Audio54014_ScrollRunnable implements Runnable
{
    final Audio54014 activity;

    final ScrollView view;


    Audio54014_ScrollRunnable(Audio54014 a, ScrollView v)
    {
        activity = a;
        view = v;
    }


    public final void run()
    {
        view.scrollTo(0, activity.trackInfoScrollY);
    }
}
