/*
 * Decides once per instance whether to use home-as-up: yes when componentName is not "none" or a
 * parent activity is found. Later calls return that answer and ignore their arguments.
 */
package com.QuariBex;

import android.app.Activity;

public final class HomeAsUpHelper {

    private boolean useHomeAsUp;
    private boolean checked;

    public final boolean shouldUseHomeAsUp(Activity activity, String componentName) {
        if (!checked) {
            useHomeAsUp = !"none".equals(componentName) || NavigationHelper.getParentActivityName(activity) != null;
            checked = true;
        }
        return useHomeAsUp;
    }
}
