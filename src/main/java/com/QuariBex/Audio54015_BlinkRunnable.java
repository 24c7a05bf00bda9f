package com.QuariBex;

import android.view.View;

/**
 * Blink toggle of the Audio54015 screen: each run flips the current time view between visible and
 * invisible.
 */
final class Audio54015_BlinkRunnable implements Runnable
{
    final Audio54015 audio;

    Audio54015_BlinkRunnable(Audio54015 lAudio)
    {
        this.audio = lAudio;
    }

    @Override
    public final void run()
    {
        // With no time view, the run neither changes visibility nor flips the flag.
        if(audio.currentTimeView != null)
        {
            // The flag chooses the state for this run, and the next run shows the opposite.
            if(audio.blinkShowsTime)
            {
                audio.currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            }

            // The flag flips after every run, so the view alternates.
            audio.blinkShowsTime = !audio.blinkShowsTime;
        }
    }
}
