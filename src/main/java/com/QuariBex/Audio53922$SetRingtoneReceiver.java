/*
 * Listens for the ringtone service's result broadcasts on behalf of one Audio53922 screen, which
 * it keeps from construction; Audio53922.onStart registers it for the set and error actions, and
 * onStop unregisters it.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public  class Audio53922$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio53922 activity;

	public Audio53922$SetRingtoneReceiver(Audio53922 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.QuariBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.QuariBex.SetRingtoneService.ERROR".equals(action)) {
		}
	}
	
}
