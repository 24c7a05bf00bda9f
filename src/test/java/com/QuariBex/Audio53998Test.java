package com.QuariBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Jobs J4 to J10 on the Audio53998 screen, driven through its own wiring. */
@RunWith(RobolectricTestRunner.class)
public class Audio53998Test {
    private static final String S = StubRadio.BASE + "/";

    @Test public void playlistIsExpandedFromTheArraysSavedAndLoadedOnTheNextStart() throws Exception {
        AudioScreenDriver host = new AudioScreenDriver(RuntimeEnvironment.getApplication(), "Audio53998");
        ActivityController<Audio53998> first = Robolectric.buildActivity(Audio53998.class).setup();
        host.pump(); // LOAD finds no file, so the screen asks for EXPAND, which saves after expanding
        Audio53998 screen = first.get();
        assertEquals(5, rows(screen).getCount());
        assertEquals("Chime (asset)", title(screen, 0));
        assertEquals("Tagged FLAC (from list.m3u)", title(screen, 4));
        assertTrue(host.app.getFileStreamPath("Audio53998_playlist.json").exists());
        first.pause().stop().destroy();
        host.pump();

        Audio53998 again = Robolectric.buildActivity(Audio53998.class).setup().get();
        host.pump();
        assertEquals(Arrays.asList("NOT_LOADED", "EXPANDED", "SAVED", "SAVED", "LOADED", "SAVED"), host.managerBroadcasts());
        assertEquals(5, rows(again).getCount());
        assertEquals(S + "tone.wav", ((AudioItem) rows(again).getItem(3)).getUri());
    }

    @Test public void boundServicePlaysPausesSeeksAndMovesOn() throws Exception {
        AudioScreenDriver host = new AudioScreenDriver(RuntimeEnvironment.getApplication(), "Audio53998");
        Audio53998 screen = Robolectric.buildActivity(Audio53998.class).setup().get();
        host.pump(); // the first start plays the first track
        assertEquals(PlayerState.Playing, host.service.getState());
        assertEquals("Chime (asset)", text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        shadowOf(screen.getListView()).performItemClick(1);
        host.pump();
        assertEquals(1, host.service.getPlaylist().getCurrentIndex());
        assertEquals("Tagged FLAC", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.pump();
        assertEquals(1000, host.service.getPosition());
        assertEquals("0:01", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.pump();
        assertEquals(PlayerState.Paused, host.service.getState());
        int pausedAt = host.service.getPosition();
        View time = screen.findViewById(R.id.time_current);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility()); // blinks while paused
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.pump();
        assertEquals(PlayerState.Playing, host.service.getState());
        assertTrue(host.service.getPosition() - pausedAt < 100); // resumed where it paused, not from the start
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.next).performClick();
        host.pump();
        assertEquals("Stub Radio (live)", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        host.pump();
        assertEquals("Tagged FLAC", text(screen, R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();
        assertEquals(PlayerState.Stopped, host.service.getState());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    private static String text(Audio53998 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static ListAdapter rows(Audio53998 screen) {
        return screen.getListView().getAdapter();
    }

    private static String title(Audio53998 screen, int row) {
        return ((AudioItem) rows(screen).getItem(row)).getTitle();
    }
}
