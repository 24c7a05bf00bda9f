/*
 * Starts screen activities under Robolectric and checks the ActionBar frame they share: list
 * navigation between screens, the Up button and the About dialog. Each test builds one activity
 * through its full setup, idles the main looper so posted work runs, acts through the shadow
 * activity, and then reads the Intent it started or the dialog it showed.
 */
package com.QuariBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Navigation between the screens, Up, and the About dialog, through a web page screen. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {
    /**
     * Position of the Custompage214440 entry in the navigation list, which getAppName maps to that
     * screen's title.
     */
    private static final int PAGE_214440 = 12;

    @Test public void navigationListsAllScreensAndStartsTheChosenOne() {
        Custompage214438 page = Robolectric.buildActivity(Custompage214438.class).setup().get();
        ShadowLooper.idleMainLooper();
        ActionBar ab = page.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, ab.getNavigationMode());
        // The list holds 14 screens, and at setup this screen selects its own entry, index 11,
        // without starting any activity.
        assertEquals(14, ab.getNavigationItemCount());
        assertEquals(11, ab.getSelectedNavigationIndex());
        assertNull(shadowOf(page).getNextStartedActivity());

        // Choosing another entry starts that screen with CLEAR_TOP, so an instance already in the
        // back stack is reused and the activities above it are finished.
        ab.setSelectedNavigationItem(PAGE_214440);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(Custompage214440.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("Page 214440", ActionBarHelper.getAppName(page, PAGE_214440));

        // back on this screen, onStart selects its own entry again, which starts nothing
        // Robolectric's spinner reports a programmatic selection twice; a device reports it once
        shadowOf(page).clearNextStartedActivities();
        // onStart is called directly to replay a return to this screen.
        page.onStart();
        ShadowLooper.idleMainLooper();
        assertEquals(11, ab.getSelectedNavigationIndex());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test public void upGoesToTheLauncher() {
        Custompage214442 page = Robolectric.buildActivity(Custompage214442.class).setup().get();
        // This screen shows Up; tapping home is expected to start the launcher, Audio53924, with
        // CLEAR_TOP.
        assertTrue((page.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(page).clickMenuItem(android.R.id.home);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals("com.QuariBex.Audio53924", started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test public void aboutShowsNameAndVersion() {
        Custompage214440 page = Robolectric.buildActivity(Custompage214440.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The about menu item is expected to open an AlertDialog titled with the app name and
        // showing the version in its app_version view.
        shadowOf(page).clickMenuItem(R.id.about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals("About QuariBex", shadowOf(about).getTitle().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
    }
}
