/*
 * Broadcast receiver holding a package-visible reference to the Audio53996 screen; its onReceive
 * reads that reference and changes no state.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio53996$AudioCacheServiceReceiver
    extends BroadcastReceiver {
    Audio53996 activity;

    @Override
    public void onReceive(Context context, Intent intent) {

        Audio53996 activity = this.activity;
    }
}
