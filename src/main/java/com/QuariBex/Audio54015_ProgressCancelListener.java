package com.QuariBex;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" dialog of the Audio54015 screen stops the running lookup and
 * closes dialog 3. Does nothing if no lookup is running.
 */
final class Audio54015_ProgressCancelListener implements DialogInterface.OnCancelListener
{
    final Audio54015 audio;

    Audio54015_ProgressCancelListener(Audio54015 lAudio)
    {
        this.audio = lAudio;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        if(audio.loadTask != null)
        {
            // cancel(true) may interrupt the background thread. loadTask is cleared afterwards, so
            // a second cancel finds nothing to stop.
            audio.loadTask.cancel(true);
            audio.loadTask = null;
            // The pending item is cleared as well, so no half-finished lookup is left behind.
            audio.trackInfoItem = null;
            audio.removeDialog(3);
        }
    }
}
