package com.QuariBex;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Per-screen set-up run from onCreate.
 */
final class ActivityHelper {
    /** Longer side of the display in pixels, as the last created screen saw it; 0 until then. */
    static int displaySize = 0;

    /**
     * Records the display size, which ImageLoader uses to decode background images no larger
     * than needed.
     */
    static void init(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Width and height swap on rotation, so taking the larger gives the same value in either
        // orientation.
        displaySize = Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}
