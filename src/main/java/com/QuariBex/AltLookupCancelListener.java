package com.QuariBex;

import android.content.DialogInterface;

final class AltLookupCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    AltLookupCancelListener(Audio53917 audio53917)
    {
        audio = audio53917;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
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
