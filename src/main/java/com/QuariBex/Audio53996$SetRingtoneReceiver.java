/*
 * Receiver the Audio53996 screen registers in onStart for the ringtone service's RINGTONE_SET and
 * ERROR broadcasts; it compares the action against both names, and neither branch changes any
 * state.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio53996$SetRingtoneReceiver
    extends BroadcastReceiver {
    final Audio53996 activity;

    public Audio53996$SetRingtoneReceiver(Audio53996 activity) {

        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("com.QuariBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.QuariBex.SetRingtoneService.ERROR".equals(
                    action)) {
        }
    }
}
