/*
 * Receiver the activity registers for ringtone service results; it reads the action and compares
 * it with RINGTONE_SET and ERROR, but neither comparison changes any state or view.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio53883$SetRingtoneReceiver extends BroadcastReceiver {
 	final Audio53883 owner;

 	public Audio53883$SetRingtoneReceiver(Audio53883 activity) {
 		owner = activity;
 	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"com.QuariBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.QuariBex.SetRingtoneService.ERROR".equals(action);
		}
	}
}
