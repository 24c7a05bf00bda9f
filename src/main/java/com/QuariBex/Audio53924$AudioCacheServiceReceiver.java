/*
 * Broadcast receiver that keeps a reference to an Audio53924 activity; its onReceive takes no
 * action on any intent.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio53924$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio53924 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
