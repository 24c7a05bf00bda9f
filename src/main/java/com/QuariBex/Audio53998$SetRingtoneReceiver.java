/*
 * Listens for the ringtone service's success and error broadcasts while the owning activity is
 * started, being registered in onStart and unregistered in onStop, and changes nothing on either.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio53998$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio53998 activity;

	public Audio53998$SetRingtoneReceiver(Audio53998 a) {
		activity = a;
	}
   
    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	
    	// Neither result is reported to the user
    	if ("com.QuariBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
    	}
    	else if ("com.QuariBex.SetRingtoneService.ERROR".equals(action)) {
    	}
    }
}
