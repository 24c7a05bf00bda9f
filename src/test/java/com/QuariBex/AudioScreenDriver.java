package com.QuariBex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The host's part for an audio screen under Robolectric, which only records startService: runs
 * the playlist manager intents on their service, hands the AudioService intents to the real
 * service a test bound, and keeps the other started intents (ringtone, cache) for the test.
 */
final class AudioScreenDriver {
    final Application app;
    final AudioService service;
    final List<Intent> others = new ArrayList<Intent>();

    /**
     * Binds the screen's bindService to a real AudioService, and gives Robolectric's MediaPlayer
     * the media of the screen's tracks: its asset chime and the stub server's files and stream.
     */
    AudioScreenDriver(Application app, String screen) throws Exception {
        this.app = app;
        StubRadio.ensureRunning();
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        MediaHost.addAsset(app, screen + "/playlist_427888_408968_" + screen.substring(5) + "/chime.wav");
        MediaHost.addUrl(StubRadio.BASE + "/tone.wav");
        MediaHost.addUrl(StubRadio.BASE + "/tagged.flac");
        MediaHost.addStream(StubRadio.BASE + "/live");
    }

    /** Delivers every started intent, and what they start in turn, with the main looper idled in between. */
    @SuppressWarnings("unchecked")
    AudioScreenDriver pump() throws Exception {
        idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> target = Class.forName(i.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(target) && target.getName().endsWith("_PlaylistManager")) {
                Robolectric.buildIntentService((Class<IntentService>) target, i).create().handleIntent().destroy();
            } else if (target == AudioService.class) {
                service.onStartCommand(i, 0, 1);
            } else {
                others.add(i);
            }
        }
        return this;
    }

    /** The playlist manager broadcasts so far, by the last word of their action (PLAYLIST_ dropped). */
    List<String> managerBroadcasts() {
        List<String> words = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().contains(".PlaylistManager.")) words.add(i.getAction().replaceAll(".*\\.(PLAYLIST_)?", ""));
        }
        return words;
    }

    /** The context menu the screen builds for a list row (the app's own onCreateContextMenu). */
    static Menu contextMenu(ListActivity screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        return menu;
    }

    /** The item of that context-menu group, or null when the screen did not offer it. */
    static MenuItem contextItem(ListActivity screen, int row, int group) {
        Menu menu = contextMenu(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    /** The screen's options menu: its own onCreateOptionsMenu run on a menu of the host's. */
    static com.actionbarsherlock.view.Menu optionsMenu(SherlockListActivity screen) {
        com.actionbarsherlock.view.Menu menu = new MenuWrapper(new MenuBuilder(screen));
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
