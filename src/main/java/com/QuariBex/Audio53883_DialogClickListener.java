/*
 * Clears the owner's showingTrackInfo flag on any click in the attached dialog; which is ignored,
 * so every button acts alike.
 */
package com.QuariBex;

import android.content.DialogInterface;

final class Audio53883_DialogClickListener
    implements android.content.DialogInterface.OnClickListener
{

    Audio53883_DialogClickListener(Audio53883 audio53883)
    {
        audio = audio53883;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        audio.showingTrackInfo = false;
    }

    final Audio53883 audio;
}
