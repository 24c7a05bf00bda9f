package com.QuariBex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The system's part for a screen under Robolectric, which only records service starts and binds:
 * the stub radio server is up, external storage is mounted with a media store, AudioService is a
 * real service the screens bind to, and run() delivers every service start in turn as Android
 * would (AudioService's commands, the playlist managers and the other IntentServices such as
 * SetRingtoneService), with the broadcasts in between, until nothing is left. MediaPlayer gets the
 * media info of each playlist AudioService plays (MediaHost).
 */
final class ScreenHost {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService service = Robolectric.buildService(AudioService.class).create().get();
	/** The actions (or service names) of the starts run so far, without their prefix. */
	final List<String> ran = new ArrayList<String>();
	/** The starts of services other than AudioService and the playlist managers, kept for a look. */
	final List<Intent> others = new ArrayList<Intent>();
	private final Set<Playlist> hosted = Collections.newSetFromMap(new IdentityHashMap<Playlist, Boolean>());

	ScreenHost() {
		StubRadio.ensureRunning();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(SetRingtoneServiceTest.LegacyMediaStore.class, MediaStore.AUTHORITY);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
	}

	/** Starts a screen through its lifecycle, as the system would, and runs the services it starts. */
	<A extends Activity> ActivityController<A> open(Class<A> screen, Intent intent) throws Exception {
		ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
		run();
		return controller;
	}

	/** Runs every service started until none is left, delivering the broadcasts in between. */
	void run() throws Exception {
		idle();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
			if ("com.QuariBex.audio.action.START".equals(i.getAction())) continue;	// a bind, which Robolectric records as a start
			String name = i.getAction() != null ? i.getAction() : i.getComponent().getClassName();
			ran.add(name.substring(name.lastIndexOf('.') + 1));
			Class<?> c = Class.forName(i.getComponent().getClassName());
			if (c == AudioService.class) {
				Playlist playlist = service.getPlaylist();
				if (playlist != null && hosted.add(playlist)) MediaHost.addPlaylist(app, playlist);
				service.onStartCommand(i, 0, 1);
				continue;
			}
			if (!c.getSimpleName().endsWith("_PlaylistManager")) others.add(i);
			Robolectric.buildIntentService(c.asSubclass(IntentService.class), i).create().handleIntent().destroy();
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

	/** The actions broadcast so far that begin with {@code prefix}, without it, in order. */
	List<String> broadcasts(String prefix) {
		List<String> actions = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (i.getAction().startsWith(prefix)) actions.add(i.getAction().substring(prefix.length()));
		}
		return actions;
	}

	/** What a test does while the network is down. */
	interface Action {
		void run() throws Exception;
	}

	/** Runs {@code action} while every connection goes to a port where nothing listens. */
	static void offline(Action action) throws Exception {
		ProxySelector saved = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
			}
			@Override public void connectFailed(URI uri, SocketAddress address, IOException e) {}
		});
		try {
			action.run();
		} finally {
			ProxySelector.setDefault(saved);
		}
	}

	/** The context menu the screen builds for row {@code position}, as a long press builds it. */
	static ContextMenuBuilder contextMenu(Activity screen, ListView list, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position));
		return menu;
	}

	static MenuItem inGroup(Menu menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
		}
		return null;
	}

	/** The row titles the list shows. */
	static List<String> rows(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
