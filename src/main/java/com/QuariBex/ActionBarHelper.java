package com.QuariBex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;

/**
 * The action bar every screen shares: a drop-down list of all screens (choosing one starts it),
 * the home button as Up, and the About item of default_options_menu. A screen's navigation mode
 * is its position in that list.
 */
final class ActionBarHelper {
    /** The screens, by class name within the app package, in list order. */
    private static final String[] SCREENS = {
        "Audio53883", "Audio53917", "Audio53921", "Audio53922", "Audio53924", "Audio53926",
        "Audio53929", "Audio53996", "Audio53998", "Audio54014", "Audio54015",
        "Custompage214438", "Custompage214440", "Custompage214442",
    };
    /**
     * Title resources for the drop-down, one per entry of SCREENS and in the same order; a list
     * position indexes both arrays, so they must keep the same length.
     */
    private static final int[] TITLES = {
        R.string.title_audio53883, R.string.title_audio53917, R.string.title_audio53921,
        R.string.title_audio53922, R.string.title_audio53924, R.string.title_audio53926,
        R.string.title_audio53929, R.string.title_audio53996, R.string.title_audio53998,
        R.string.title_audio54014, R.string.title_audio54015, R.string.title_custompage214438,
        R.string.title_custompage214440, R.string.title_custompage214442,
    };
    /** The dialog id every screen's onCreateDialog builds the About dialog for. */
    private static final int ABOUT_DIALOG = 0;

    /**
     * Position of the context's screen in the navigation list, -1 for a screen not in it.
     */
    static int getNavigationMode(Context context) {
        // Only the simple class name is compared, so the package of the screen is not checked.
        return Arrays.asList(SCREENS).indexOf(context.getClass().getSimpleName());
    }

    static void setupActionBar(ActionBar actionBar, boolean showTitle, boolean homeAsUp) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /**
     * Lists all screens in the action bar with the activity's own entry selected.
     */
    static void setupNavigation(final Activity activity, ActionBar actionBar, int mode) {
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = activity.getString(TITLES[i]);
        }
        // The themed context gives the spinner items the action bar's theme rather than the
        // activity's.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(actionBar.getThemedContext(), R.layout.sherlock_spinner_item, titles);
        adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                // Selecting the screen's own entry (also done by setup and onStart) starts nothing.
                if (itemPosition != getNavigationMode(activity)) {
                    ActivityLauncher.launchActivityByName(activity, SCREENS[itemPosition], "navigation");
                }
                return true;
            }
        });
        updateNavigation(actionBar, mode);
    }

    /**
     * Selects the screen's own entry again, as the list may show the entry last chosen from it.
     */
    static void updateNavigation(ActionBar actionBar, int mode) {
        actionBar.setSelectedNavigationItem(mode);
    }

    /**
     * Up goes to the parent the manifest declares, else to the launcher screen, closing the
     * screens above it; About shows the About dialog. Returns false for other items.
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            String parent = NavigationHelper.getParentActivityName(activity);
            if (parent == null) {
                // The launcher screen's full class name, in the same form as getClass().getName()
                // below.
                parent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName();
            }
            // Up from the launcher itself has nowhere to go.
            if (!parent.equals(activity.getClass().getName())) {
                // CLEAR_TOP closes the screens above a running instance of the parent instead of
                // stacking a new copy.
                Intent upIntent = new Intent().setClassName(activity, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivityLauncher.launchIntent(activity, upIntent);
            }
            // Home is consumed even when nothing is started, so no other handler sees it.
            return true;
        case R.id.about:
            activity.showDialog(ABOUT_DIALOG);
            return true;
        default:
            return false;
        }
    }

    /**
     * Title of the screen at position mode of the navigation list.
     */
    static String getAppName(Activity activity, int mode) {
        // mode must lie in 0 to TITLES.length - 1, so the -1 that getNavigationMode gives for an
        // unlisted screen is not accepted.
        return activity.getString(TITLES[mode]);
    }
}
