/*
 * Robolectric tests of the playlist model, each on its own playlist built by tracks(). They drive
 * moveToNext and moveToPrevious under every repeat mode and check the shuffled play order against
 * the list order. They also render rows through PlaylistAdapter, round-trip an AudioItem through a
 * Parcel and format times.
 */
package com.QuariBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules playback, repeat and shuffle rest on: next/previous by repeat mode, the shuffled play order; items in intents; times. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {

    /**
     * Track i gets the title "Track " + i, and the asserts below depend on that title to tell
     * tracks apart.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count], titles = new String[count], descriptions = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "Track " + i;
            descriptions[i] = "";
            types[i] = "asset";
        }
        // addTracks takes the four arrays in parallel, so each must hold count entries.
        return new PlaylistExpander("Test/playlist", "").addTracks(files, titles, descriptions, types).build();
    }

    @Test public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = tracks(3);
        // The first move on a new playlist lands on track 0. Stepping back from track 0 with
        // repeat off returns -1, meaning there is no track.
        assertEquals(0, playlist.moveToNext(NextTrackReason.MANUAL));
        assertEquals(-1, playlist.moveToPrevious());
        playlist.setCurrentIndex(2);
        assertEquals(-1, playlist.moveToNext(NextTrackReason.COMPLETION)); // OFF: the list ends
        // A move that fails with -1 leaves the current index where it was.
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        assertEquals(2, playlist.moveToNext(NextTrackReason.COMPLETION)); // the track plays again
        assertEquals(-1, playlist.moveToNext(NextTrackReason.MANUAL));    // a skip does not
        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: from 2, next goes to 0, and from 0, previous goes back to 2.
        assertEquals(0, playlist.moveToNext(NextTrackReason.MANUAL));
        assertEquals(2, playlist.moveToPrevious());
    }

    /**
     * Eight tracks with track 5 current. After shuffle, seven MANUAL moves must reach the other
     * seven indices, and with repeat off the eighth move returns -1.
     */
    @Test public void shufflePlaysEveryTrackOnceAndLeavesTheListOrder() {
        Playlist playlist = tracks(8);
        Playlist same = tracks(8);
        playlist.setCurrentIndex(5);
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        playlist.shuffle();
        assertFalse(playlist.hasSameOrder(same)); // the shuffled order starts with the current track, 5
        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        // Set.add returns false for an index already played, so any repeat in the shuffled order
        // fails this assert.
        for (int i = 1; i < 8; i++) assertTrue(played.add(playlist.moveToNext(NextTrackReason.MANUAL)));
        assertEquals(-1, playlist.moveToNext(NextTrackReason.MANUAL));
        assertEquals(8, played.size());
        // getItem still answers in list order, because shuffle changes only the play order.
        for (int i = 0; i < 8; i++) assertEquals("Track " + i, playlist.getItem(i).getTitle());
        playlist.setPlaylistMode(PlaylistMode.SEQUENTIAL);
        // Going back to SEQUENTIAL gives the same order as the playlist that was never shuffled.
        assertTrue(playlist.hasSameOrder(same));
    }

    @Test public void rowsShowTheTracksAndMarkTheCurrentOne() {
        Playlist playlist = tracks(3);
        playlist.setCurrentIndex(1);
        playlist.setPlayerState(PlayerState.Paused);
        // getView with a null convertView inflates a fresh row from this layout.
        PlaylistAdapter adapter = new PlaylistAdapter(RuntimeEnvironment.getApplication(), playlist, R.layout.audio_list_row_audio53924);
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        View current = adapter.getView(1, null, parent), other = adapter.getView(2, null, parent);
        assertEquals("Track 1", ((TextView) current.findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, current.findViewById(R.id.row_indicator).getVisibility());
        assertEquals(View.INVISIBLE, other.findViewById(R.id.row_indicator).getVisibility());
        assertEquals(3, adapter.getCount());
    }

    @Test public void audioItemTravelsInAParcel() {
        AudioItem item = new AudioItem(StubRadio.BASE + "/live", "Live", "The stream", PlaylistEntryType.STREAM);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinding to the start is needed so that readParcelable reads what writeParcelable
        // wrote.
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.isSameTrack(item, back));
        assertTrue(back.isRadioStream());
        assertFalse(AudioItem.empty().isSameAs(back));
    }

    @Test public void timesAreMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // Seconds are truncated, not rounded: 65999 ms is 65 s, which is 1 min 5 s. 3601000 ms is
        // 3601 s, which adds an hours field and gives 1:00:01.
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:00:01", TimeFormatter.format(3601000));
    }
}
