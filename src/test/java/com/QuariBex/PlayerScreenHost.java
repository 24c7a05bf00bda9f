package com.QuariBex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's part around an audio screen under Robolectric: the screen binds the real
 * AudioService, and the services it starts (player commands, its playlist manager, the ringtone
 * service) are run in turn, as Android would run them.
 */
final class PlayerScreenHost {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService service = Robolectric.buildService(AudioService.class).create().get();
	/** The actions of the started services run so far, without their prefix. */
	final List<String> ran = new ArrayList<String>();

	PlayerScreenHost() {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(new Intent("com.QuariBex.audio.action.START")));
	}

	/** Runs every service started until none is left, delivering the broadcasts in between. */
	@SuppressWarnings("unchecked")
	void run() throws Exception {
		idle();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
			if ("com.QuariBex.audio.action.START".equals(i.getAction())) continue;	// the bind's intent
			String name = i.getAction() != null ? i.getAction() : i.getComponent().getClassName();
			ran.add(name.substring(name.lastIndexOf('.') + 1));
			Class<?> c = Class.forName(i.getComponent().getClassName());
			if (c == AudioService.class) service.onStartCommand(i, 0, 1);
			else Robolectric.buildIntentService((Class<? extends IntentService>) c, i).create().handleIntent().destroy();
		}
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void play(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits for a lookup on a background thread to come back to the main thread. */
	void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		if (!done.getAsBoolean()) throw new AssertionError("timed out");
	}

	/** The context menu the screen builds for row {@code position}, as a long press builds it. */
	static ContextMenuBuilder contextMenu(android.app.Activity screen, ListView list, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		View row = list.getChildAt(position);
		screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(row, position, position));
		return menu;
	}

	static MenuItem inGroup(ContextMenuBuilder menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
		}
		return null;
	}

	/** The row titles the list shows. */
	static List<String> rows(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
