package com.QuariBex;

import android.app.Activity;

/**
 * The launcher screen's set-up, called where the other screens call ActivityHelper.init.
 */
final class StartupHelper {
    static void onCreate(Activity activity) {
        // Does exactly what ActivityHelper.init does for the other screens.
        ActivityHelper.init(activity);
    }
}
