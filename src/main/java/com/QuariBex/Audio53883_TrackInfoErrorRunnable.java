/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.QuariBex;

import android.widget.Toast;

final class Audio53883_TrackInfoErrorRunnable
    implements Runnable
{
    Audio53883_TrackInfoErrorRunnable(Audio53883 audio53883)
    {
        audio = audio53883;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio53883 audio;
}
