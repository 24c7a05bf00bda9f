package com.QuariBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

    private static ListAdapter rows(Audio53998 screen) {
        return screen.getListView().getAdapter();
    }

    private static String title(Audio53998 screen, int row) {
        return ((AudioItem) rows(screen).getItem(row)).getTitle();
    }
}
