/*
 * Receiver for results from SetRingtoneService, holding the Audio53924 activity; it matches the
 * ringtone-set and error actions but takes no action for either.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio53924$SetRingtoneReceiver extends BroadcastReceiver
{

	public Audio53924$SetRingtoneReceiver(Audio53924 activity) {
		super();
		this.activity = activity;
	}

	final Audio53924 activity;
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.QuariBex.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("com.QuariBex.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
