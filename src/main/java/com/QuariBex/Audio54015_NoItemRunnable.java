package com.QuariBex;

import android.widget.Toast;

/**
 * Closes the progress dialog (3) of the Audio54015 screen and reports that track info could not be
 * had.
 */
final class Audio54015_NoItemRunnable implements Runnable
{
    final Audio54015 audio;

    Audio54015_NoItemRunnable(Audio54015 lAudio)
    {
        this.audio = lAudio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, so it doesn't stay open behind the failure toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
