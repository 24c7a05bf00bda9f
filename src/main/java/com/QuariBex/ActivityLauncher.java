/*
 * Starts activities either from a ready Intent or from a class name resolved inside the app's own
 * package. Both start routes call ActivityLifecycleHook.prepare and then ActivityLifecycleHook.run
 * with a StartActivityAction, in that order. A named class that is not an Activity is instead
 * instantiated, and its runIntent methods are called with the calling activity.
 */
package com.QuariBex;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {

    public static void launchIntent(final Activity activity, final Intent intent) {
        ActivityLifecycleHook.prepare();
        ActivityLifecycleHook.run(activity, new StartActivityAction(activity, intent));
    }

    /**
     * className is relative to the package: for package com.example and className "Player", the
     * class loaded is com.example.Player; itemType is used only in the log message when that class
     * is missing.
     */
    public static void launchActivityByName(final Activity activity, final String className, final String itemType) {
        final String fullClassName = activity.getPackageName() + "." + className;
        try {
            final Class<?> cls = Class.forName(fullClassName);
            if (Activity.class.isAssignableFrom(cls)) {
                final Intent startIntent = new Intent(activity, cls);
                // An existing instance is brought forward and the activities above it are closed.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivityLifecycleHook.prepare();
                ActivityLifecycleHook.run(activity, new StartActivityAction(activity, startIntent));
            } else {
                // Needs a no-argument constructor that newInstance can reach; if it cannot be
                // used, the resulting exceptions go to the last catch, which ignores them.
                final Object instance = cls.newInstance();
                // Every declared method named runIntent is called with the activity as its only
                // argument; an exception thrown inside one is swallowed and the loop goes on.
                for (Method method : cls.getDeclaredMethods()) {
                    if (method.getName().equals("runIntent")) {
                        try {
                            method.invoke(instance, new Object[]{activity});
                        } catch (InvocationTargetException e) {
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // Unknown classes are logged and otherwise ignored.
            final String errorMsg = "Unknown class '" + fullClassName + "' for '" + itemType + "' activity.";
            Log.e("ActivityLauncher", errorMsg, e);
        } catch (InstantiationException | IllegalAccessException e) {
            // Ignore
        }
    }
}
