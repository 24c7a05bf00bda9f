/*
 * Checks through the package manager that exactly one activity answers the MAIN/LAUNCHER intent,
 * that it is Audio53924, and that the app name string reads QuariBex.
 */
package com.QuariBex;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test public void launcherIsAudio53924() {
        Application app = RuntimeEnvironment.getApplication();
        // Limiting the query to the app's own package keeps other launchers out of the count.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        assertEquals("com.QuariBex.Audio53924", found.get(0).activityInfo.name);
        assertEquals("QuariBex", app.getString(R.string.app_name));
    }
}
