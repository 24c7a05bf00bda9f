package com.QuariBex;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;

final class NavigationHelper {
    /**
     * Returns the class name of the parent the manifest declares for the activity
     * (android:parentActivityName, or the android.support.PARENT_ACTIVITY meta-data before API 16),
     * or null when none is declared.
     */
    static String getParentActivityName(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            // parentActivityName exists from API 16; before that, or when it is unset, the
            // meta-data is read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && info.parentActivityName != null) {
                return info.parentActivityName;
            }
            String parent = info.metaData == null ? null : info.metaData.getString("android.support.PARENT_ACTIVITY");
            // A relative name such as ".Main" gets the package name in front, e.g.
            // "com.QuariBex.Main".
            if (parent != null && parent.startsWith(".")) {
                parent = activity.getPackageName() + parent;
            }
            return parent;
        } catch (PackageManager.NameNotFoundException e) {
            // Thrown when the activity's component is not found; treated as having no parent.
            return null;
        }
    }
}
