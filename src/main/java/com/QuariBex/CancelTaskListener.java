/*
 * On dialog cancel, cancels any running track info task with interruption allowed, clears the task
 * and item, and removes dialog 3. With no task it does nothing.
 */
package com.QuariBex;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener
{
    final Audio54014 activity;


    CancelTaskListener(Audio54014 a)
    {
        activity = a;
    }


    public final void onCancel(DialogInterface dialog)
    {
        if (activity.trackInfoTask != null)
        {
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
        }
    }
}
