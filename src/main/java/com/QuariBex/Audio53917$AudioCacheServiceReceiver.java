/*
 * Broadcast receiver that, for any intent, only calls Audio53917.isCacheUpdateEnabled, which
 * returns false.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio53917$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio53917 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Audio53917.isCacheUpdateEnabled();
	}
}
