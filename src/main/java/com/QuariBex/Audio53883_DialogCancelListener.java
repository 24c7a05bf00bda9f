/*
 * Clears the owner's showingTrackInfo flag whenever the dialog this listener is attached to is
 * cancelled.
 */
package com.QuariBex;

import android.content.DialogInterface;

final class Audio53883_DialogCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    Audio53883_DialogCancelListener(Audio53883 audio53883)
    {
        audio = audio53883;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        audio.showingTrackInfo = false;
    }

    final Audio53883 audio;
}
