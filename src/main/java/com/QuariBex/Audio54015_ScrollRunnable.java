package com.QuariBex;

import android.widget.ScrollView;

/**
 * Restores the saved vertical scroll position of the Audio54015 track info view.
 */
final class Audio54015_ScrollRunnable implements Runnable
{
    final Audio54015 audio;
    final ScrollView scrollview;

    Audio54015_ScrollRunnable(Audio54015 lAudio, ScrollView lScrollview)
    {
        this.audio = lAudio;
        this.scrollview = lScrollview;
    }

    @Override
    public final void run()
    {
        // The x offset is always 0, so only the saved vertical offset from trackInfoScrollY is
        // restored.
        scrollview.scrollTo(0, audio.trackInfoScrollY);
    }
}
