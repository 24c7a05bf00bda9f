/*
 * Declares a broadcast receiver with an unset activity field whose onReceive ignores every context
 * and intent it gets.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio53929$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio53929 activity;

    public Audio53929$AudioCacheServiceReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
        // Cache service broadcasts are currently ignored.
    }
}
