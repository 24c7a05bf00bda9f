package com.QuariBex;

import android.content.DialogInterface;

/**
 * OK on the track info dialog of the Audio54015 screen clears the showing flag.
 */
final class OkClickListener implements DialogInterface.OnClickListener
{
    final Audio54015 audio;

    OkClickListener(Audio54015 lAudio)
    {
        this.audio = lAudio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Set back to false so the screen no longer treats its track info dialog as showing.
        audio.showingTrackInfo = false;
    }
}
