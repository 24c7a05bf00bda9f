package com.QuariBex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The system's part for a screen under Robolectric, which only records service starts and binds:
 * the stub radio server is up, AudioService is a real service the screens bind to, and settle()
 * delivers every service start (playlist managers, AudioService commands) and the broadcasts they
 * send, until nothing is left. Starts of other services are kept in {@link #others} for a look.
 */
final class ScreenHost {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
	final List<Intent> others = new ArrayList<Intent>();
	private final Set<Playlist> hosted = Collections.newSetFromMap(new IdentityHashMap<Playlist, Boolean>());

	ScreenHost() throws Exception {
		StubRadio.ensureRunning();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
	}

	void settle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class<?> service = Class.forName(i.getComponent().getClassName());
			if (service == AudioService.class) {
				Playlist playlist = audio.getPlaylist();
				if (playlist != null && hosted.add(playlist)) MediaHost.addPlaylist(app, playlist);
				audio.onStartCommand(i, 0, 1);
			} else if (service.getSimpleName().endsWith("_PlaylistManager")) {
				Robolectric.buildIntentService(service.asSubclass(IntentService.class), i).create().handleIntent().destroy();
			} else {
				others.add(i);
			}
		}
	}
}
