/*
 * Holds an activity and an intent, and starts that intent from that activity when run. It can be
 * handed to anything that accepts a Runnable.
 */
package com.QuariBex;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts one activity from another when run.
 */
final class StartActivityAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    StartActivityAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
