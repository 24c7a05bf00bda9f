package com.QuariBex;

import android.widget.ScrollView;

/**
 * Restores the saved vertical scroll position of the track info view.
 */
final class ScrollRunnable4 implements Runnable
{
    final Audio54014 activity;

    final ScrollView view;


    ScrollRunnable4(Audio54014 a, ScrollView v)
    {
        activity = a;
        view = v;
    }


    public final void run()
    {
        view.scrollTo(0, activity.trackInfoScrollY);
    }
}
