package com.QuariBex;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The points where every screen reports its lifecycle, where a screen offers its layout for ads,
 * and through which ActivityLauncher starts activities. No ad or analytics service is attached
 * (the screens pass AdContainer.NONE), so the lifecycle points do nothing.
 */
final class ActivityLifecycleHook {
    static void onCreate(Activity activity) {
    }

    static void onStart(Activity activity) {
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    /**
     * Unlike the other lifecycle points, this one takes no activity.
     */
    static void onRestart() {
    }

    static void onBackPressed(Activity activity) {
    }

    /**
     * Places the ads of adContainer in layout; AdContainer.NONE places none.
     */
    static void attachToLayout(Activity activity, LinearLayout layout, AdContainer adContainer) {
    }

    /**
     * Called before run; nothing has to be made ready, as no ad is shown between two screens.
     */
    static void prepare() {
    }

    /**
     * Runs the action for activity now.
     */
    static void run(Activity activity, Runnable action) {
        // The action runs synchronously on the caller's thread, so its effects are complete when
        // run returns.
        action.run();
    }
}
