/*
 * Receives broadcasts for the player screen; onReceive only calls the static
 * Audio53922.isCacheUpdateEnabled check.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio53922$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio53922 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Audio53922.isCacheUpdateEnabled();
	}
}
