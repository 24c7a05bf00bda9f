/*
 * Cancels a pending track-info lookup when the attached dialog is cancelled, clearing the owner's
 * task and item references and removing dialog 3.
 */
package com.QuariBex;

import android.content.DialogInterface;

final class Audio53883_LookupCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    Audio53883_LookupCancelListener(Audio53883 audio53883)
    {
        audio = audio53883;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        // With no task set, cancelling does nothing here, and dialog 3 is not removed.
        if(audio.trackInfoTask != null)
        {
            audio.trackInfoTask.cancel(true);
            Audio53883.clearTrackInfoTask(audio);
            Audio53883.clearTrackInfoItem(audio);
            audio.removeDialog(3);
        }
    }

    final Audio53883 audio;
}
