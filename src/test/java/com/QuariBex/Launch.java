package com.QuariBex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README: mvn -B -q test -Dtest=Launch). Robolectric is the device: this finds the
 * launcher through the manifest's MAIN/LAUNCHER intent, starts it through its lifecycle, plays the
 * system's part (ScreenHost: services, the stub radio server, MediaPlayer's media info) and prints
 * what the screen shows. It checks nothing; its name keeps it out of the suite's default run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test public void start() throws Exception {
		ScreenHost host = new ScreenHost();
		// setPackage limits the query to this app's own activities.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		// The first match is taken; ManifestTest checks that there is only one.
		ResolveInfo launcher = host.app.getPackageManager().queryIntentActivities(main, 0).get(0);
		// An explicit component, so the intent opens that activity and no other.
		main.setClassName(host.app, launcher.activityInfo.name);
		Activity screen = host.open(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).get();

		StringBuilder out = new StringBuilder("Launcher: " + launcher.activityInfo.name + "\nTitle: " + screen.getTitle() + "\n");
		print(screen.getWindow().getDecorView(), out);
		System.out.print(out);
	}

	/** The visible views in screen order: navigation entries, list rows, texts and controls. */
	private static void print(View view, StringBuilder out) {
		// An invisible view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		// Views without an id print with no name.
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof Spinner) {
			Spinner spinner = (Spinner) view;
			out.append("Navigation (").append(spinner.getCount()).append(" entries, selected ")
					.append(spinner.getSelectedItemPosition()).append("):\n");
			for (int i = 0; i < spinner.getCount(); i++) out.append("  ").append(i).append(". ").append(spinner.getItemAtPosition(i)).append('\n');
		} else if (view instanceof ListView) {
			ListView list = (ListView) view;
			out.append("List (").append(list.getCount()).append(" rows):\n");
			for (int i = 0; i < list.getCount(); i++) {
				StringBuilder row = new StringBuilder();
				// Rows come from the adapter itself, so every row prints, not only those attached
				// as children.
				print(list.getAdapter().getView(i, null, list), row);
				out.append("  ").append(i).append(". ").append(row.toString().trim().replace("\n", " | ")).append('\n');
			}
		} else if (view instanceof SeekBar) {
			SeekBar bar = (SeekBar) view;
			out.append(name).append(": ").append(bar.getProgress()).append('/').append(bar.getMax())
					.append(bar.isEnabled() ? " enabled" : " disabled").append('\n');
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) out.append(name.isEmpty() ? "" : name + ": ").append(text).append('\n');
		} else if (view instanceof ImageView) {
			// Falls back to the background, then to an empty ColorDrawable with no resource id, so
			// nothing is added.
			int drawable = shadowOf(((ImageView) view).getDrawable() != null ? ((ImageView) view).getDrawable() : view.getBackground() != null ? view.getBackground() : new android.graphics.drawable.ColorDrawable()).getCreatedFromResId();
			if (!name.isEmpty()) out.append(name).append(view.isClickable() ? " [button]" : "")
					.append(drawable > 0 ? " " + view.getResources().getResourceEntryName(drawable) : "").append('\n');
		} else if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), out);
		}
	}
}
