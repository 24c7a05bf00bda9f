package com.QuariBex;

import android.widget.ScrollView;

/**
 * Scrolls the track info text back to where it was before the dialog was rebuilt.
 */
final class LauncherScrollRunnable implements Runnable
{
    final Audio53924 activity;
    final ScrollView scrollView;


    LauncherScrollRunnable(Audio53924 a, ScrollView view)
    {
        activity = a;
        scrollView = view;
    }


    public final void run()
    {
        // x stays 0; only the vertical offset saved in trackInfoScrollY is restored.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
