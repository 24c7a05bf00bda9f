/*
 * Decides whether the display is taller than 500 pixels, reading metrics from the activity's
 * window for an Activity and from the context's resources otherwise, while a null context counts
 * as tall.
 */
package com.QuariBex;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class ScreenHeightUtils {
    /**
     *
     * @param context - null ok - domyslnie true
     * @return true gdy wysokosc ekranu > 500
     */
    public static boolean isTallScreen(Context context) {
        // This object is filled only on the Activity path, where getMetrics writes into it.
        DisplayMetrics lDisplayMetrics = new DisplayMetrics();
        if (context != null) {
            if(context instanceof Activity) {
                ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(lDisplayMetrics);
            }
            else {
                Resources resources = context.getResources();
                DisplayMetrics resourcesDM = new DisplayMetrics();
                if (resources != null) {
                    resourcesDM = resources.getDisplayMetrics();
                }
                lDisplayMetrics = resourcesDM;
            }
        }
        // The comparison uses raw pixels, not density-independent units, so a 480-pixel-high
        // screen gives false and a 1920-pixel one gives true.
        return ((context != null)&&(lDisplayMetrics != null))?(lDisplayMetrics.heightPixels > 500):true;
    }
}
