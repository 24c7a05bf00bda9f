package com.QuariBex;

import android.content.DialogInterface;

final class AltPlaybackCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    AltPlaybackCancelListener(Audio53917 audio53917)
    {
        audio = audio53917;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        audio.showingTrackInfo = false;
    }

    final Audio53917 audio;
}
