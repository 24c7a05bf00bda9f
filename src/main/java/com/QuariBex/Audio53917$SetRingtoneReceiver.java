/*
 * Receives the ringtone service's success and error broadcasts; both actions are matched, but
 * neither branch does anything, so no screen change follows either result.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public  class Audio53917$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio53917 activity;

	public Audio53917$SetRingtoneReceiver(Audio53917 activity) {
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
