package com.QuariBex;

import android.content.DialogInterface;

final class Audio53917_LookupCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    Audio53917_LookupCancelListener(Audio53917 audio53917)
    {
        audio = audio53917;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        // With no pending task the cancel does nothing, and dialog 3 is not removed either.
        if(audio.pendingTask != null)
        {
            audio.pendingTask.cancel(true);
            Audio53917.clearPendingTask(audio);
            Audio53917.clearPendingItem(audio);
            audio.removeDialog(3);
        }
    }

    final Audio53917 audio;
}
