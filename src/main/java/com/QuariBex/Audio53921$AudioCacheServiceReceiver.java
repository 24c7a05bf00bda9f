/*
 * Receives broadcasts for an Audio53921 screen, but onReceive only queries
 * Audio53921.isCacheUpdateEnabled, which returns false, so no state changes.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio53921$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio53921 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Audio53921.isCacheUpdateEnabled();
	}
}
