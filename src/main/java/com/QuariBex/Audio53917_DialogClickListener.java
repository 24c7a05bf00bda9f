package com.QuariBex;

import android.content.DialogInterface;

final class Audio53917_DialogClickListener
    implements android.content.DialogInterface.OnClickListener
{

    Audio53917_DialogClickListener(Audio53917 audio53917)
    {
        audio = audio53917;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Any button clears the flag, whatever the value of which.
        audio.showingTrackInfo = false;
    }

    final Audio53917 audio;
}
