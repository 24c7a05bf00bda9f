package com.QuariBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Screen Audio53883 through its own wiring: playlist, playback, modes, track info, ringtone, share, refresh (J4-J10). */
@RunWith(RobolectricTestRunner.class)
public class Audio53883Test {
    private static final String S = StubRadio.BASE + "/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioService service = Robolectric.buildService(AudioService.class).create().get();
    /** Services other than AudioService and the playlist manager that the screen started. */
    private final List<Intent> others = new ArrayList<Intent>();
    private ActivityController<Audio53883> controller;
    private Audio53883 screen;

    @Before public void open() throws Exception {
        StubRadio.ensureRunning();
        MediaHost.addAsset(app, "Audio53883/playlist_427888_408968_53883/chime.wav");
        MediaHost.addUrl(S + "tagged.flac");
        MediaHost.addUrl(S + "tone.wav");
        MediaHost.addStream(S + "live");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        controller = Robolectric.buildActivity(Audio53883.class).setup();
        screen = controller.get();
        run();
    }

    /** Runs the services the screen started, as Android would, with the broadcasts in between. */
    private void run() throws Exception {
        idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> c = Class.forName(i.getComponent().getClassName());
            if (c == AudioService.class) service.onStartCommand(i, 0, 1);
            else if (c == Audio53883_PlaylistManager.class) Robolectric.buildIntentService(Audio53883_PlaylistManager.class, i).create().handleIntent().destroy();
            else others.add(i);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    /** The options menu as the window builds and prepares it for the screen. */
    private Menu optionsMenu() {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private boolean menu(int id) throws Exception {
        boolean handled = screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu().findItem(id));
        run();
        return handled;
    }

    private void context(int position, int group) throws Exception {
        ListView list = screen.getListView();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position));
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) screen.onContextItemSelected(menu.getItem(i));
        }
        run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test public void j4PlaylistIsExpandedFromTheArraysSavedAndLoadedBack() throws Exception {
        ListView list = screen.getListView();
        assertEquals(5, list.getAdapter().getCount());
        View row = list.getAdapter().getView(3, null, list);
        assertEquals("A440 tone (from list.m3u)", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertTrue(app.getFileStreamPath("Audio53883_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio53883_PlaylistManager.getStatus(app));
        controller.pause().stop().destroy();
        run();
        Audio53883 again = Robolectric.buildActivity(Audio53883.class).setup().get();
        run();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().endsWith("PLAYLIST_LOADED")));
        assertEquals(5, again.getListView().getAdapter().getCount());
        assertEquals(S + "tone.wav", ((AudioItem) again.getListView().getAdapter().getItem(3)).getUri());
    }
    @Test public void j5PlaysPausesBlinksSeeksAndMovesOn() throws Exception {
        assertTrue(service.isPlaying()); // a first start plays the first track
        assertEquals("chime.wav", service.getCurrentItem().getUri());
        assertEquals("Chime (asset)", text(R.id.track_title));
        assertEquals(View.GONE, shown(R.id.play));

        shadowOf(screen.getListView()).performItemClick(1);
        run();
        assertEquals(S + "tagged.flac", service.getCurrentItem().getUri());
        assertEquals("Tagged FLAC", text(R.id.track_title));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(2000, bar.getMax());
        assertEquals("0:02", text(R.id.time_total));
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
        idle();
        assertEquals(1000, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertEquals(View.GONE, shown(R.id.pause));
        wait(500);
        assertEquals(View.INVISIBLE, shown(R.id.time_current)); // the time blinks while paused
        wait(500);
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(S + "tagged.flac", service.getCurrentItem().getUri());
        wait(500);
        assertEquals(View.VISIBLE, shown(R.id.time_current)); // and no longer while playing

        click(R.id.next);
        assertEquals(S + "live", service.getCurrentItem().getUri());
        assertEquals("Stub Radio (live)", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(S + "tagged.flac", service.getCurrentItem().getUri());
        assertTrue(menu(R.id.stop));
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, shown(R.id.play));
    }
}
