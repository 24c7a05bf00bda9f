/*
 * When run, scrolls the given ScrollView to the owner's trackInfoScrollY as it stands at that
 * moment, with horizontal offset 0.
 */
package com.QuariBex;

import android.widget.ScrollView;

final class Audio53883_ScrollToPositionRunnable
    implements Runnable
{
    Audio53883_ScrollToPositionRunnable(Audio53883 audio53883, ScrollView scrollview)
    {
        audio = audio53883;
        view = scrollview;
    }

    @Override
    public final void run()
    {
        view.scrollTo(0, audio.trackInfoScrollY);
    }

    final Audio53883 audio;
    final ScrollView view;
}
