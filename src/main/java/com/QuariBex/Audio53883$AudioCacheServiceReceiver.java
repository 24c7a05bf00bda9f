/*
 * Broadcast receiver whose onReceive calls Audio53883.hasAudioCacheService, which always returns
 * false, and discards the result.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio53883$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio53883 owner;

	@Override
	public void onReceive(Context context, Intent intent) {
		Audio53883.hasAudioCacheService();
	}
}
