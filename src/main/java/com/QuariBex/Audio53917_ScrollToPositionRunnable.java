/*
 * When run, scrolls the given ScrollView to the owner's trackInfoScrollY at that moment,
 * horizontal offset 0.
 */
package com.QuariBex;

import android.widget.ScrollView;

final class Audio53917_ScrollToPositionRunnable
    implements Runnable
{
    Audio53917_ScrollToPositionRunnable(Audio53917 audio53917, ScrollView scrollview)
    {
        audio = audio53917;
        view = scrollview;
    }

    @Override
    public final void run()
    {
        view.scrollTo(0, audio.trackInfoScrollY);
    }

    final Audio53917 audio;
    final ScrollView view;
}
