/*
 * Each run flips the current-time view between visible and invisible once; it does not repost
 * itself, so blinking lasts only as long as callers keep posting it.
 */
package com.QuariBex;

import android.view.View;

final class Audio53917_BlinkRunnable
    implements Runnable
{
    Audio53917_BlinkRunnable(Audio53917 audio53917)
    {
        audio = audio53917;
    }

    @Override
    public final void run()
    {
        if(audio.currentTimeView != null)
        {
            // The flag gives the state to apply now and is then inverted for the next run.
            if(audio.blinkShowsTime)
                audio.currentTimeView.setVisibility(View.VISIBLE);
            else
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            audio.blinkShowsTime = !audio.blinkShowsTime;
        }
    }

    final Audio53917 audio;
}
