package com.QuariBex;

import android.content.DialogInterface;

final class Audio53917_DialogCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    Audio53917_DialogCancelListener(Audio53917 audio53917)
    {
        audio = audio53917;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        // Cancelling clears the flag the same way a button click does.
        audio.showingTrackInfo = false;
    }

    final Audio53917 audio;
}
