package com.QuariBex;

import android.content.DialogInterface;

/**
 * Cancelling the track info dialog of the Audio54015 screen clears the showing flag.
 */
final class CancelListener implements DialogInterface.OnCancelListener
{
    final Audio54015 audio;

    CancelListener(Audio54015 lAudio)
    {
        this.audio = lAudio;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        // Cancelling closes the dialog without OK, so the flag is cleared here as well.
        audio.showingTrackInfo = false;
    }
}
