/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity, but
 * onReceive only reads the action and changes no state.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio53929$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio53929 activity;

    /**
     * Keeps the activity that registered it in onStart.
     */
    public Audio53929$SetRingtoneReceiver(Audio53929 audio)
    {
        super();
        activity = audio;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Both results are recognised but need no handling here.
        if(!"com.QuariBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.QuariBex.SetRingtoneService.ERROR".equals(action);
        }
    }

}
