/*
 * Robolectric tests of three AsyncTask lookups: StreamInfoTask against the in-process radio
 * server's status, and LocalInfoTask and MetadataRetrieverTask against the tags of one FLAC file.
 * Each test starts a task and blocks on get until its background work ends. It then idles the main
 * looper so the result callback runs and fills a one-element array. The file tests first load the
 * FLAC's Vorbis comments into Robolectric's shadow retriever through register, keyed by a data
 * source built from the same value the task is given. The stream tests rely on the listener counts
 * the server keeps while a /live connection stays open.
 */
package com.QuariBex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The lookups behind the track info dialog: a live stream's server status and a file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * A relative path, resolved against the working directory, which must therefore hold
     * stubs/media; register reads this file and the asset test opens it.
     */
    private static final File TAGGED = new File("stubs/media/tagged.flac");

    @Test public void streamTaskReportsWhatTheServerReports() throws Exception {
        StubRadio.ensureRunning();
        // Keeping this raw /live connection open holds the server's current count at one or more
        // for the whole check; the count only drops when that stream ends.
        try (Socket listener = new Socket("127.0.0.1", 8765)) {
            listener.getOutputStream().write("GET /live HTTP/1.0\r\n\r\n".getBytes(UTF_8));
            InputStream audio = listener.getInputStream();
            assertTrue(audio.read(new byte[256]) > 0); // the server counts a listener before it sends
            StreamMetadata[] got = new StreamMetadata[1];
            StreamInfoTask task = new StreamInfoTask(m -> got[0] = m);
            task.execute(StubRadio.BASE + "/live");
            task.get(10, SECONDS);
            // get only waits for the background work; the callback is posted to the main looper
            // and runs only once the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            StreamMetadata m = got[0];
            assertTrue(m.getCurrentListeners() >= 1); // other runs may share the server
            // These fixed values come from the server's status line: its second field is always 1,
            // max is MAX_LISTENERS 32, and bitrate is 8000 * 8 / 1000 = 64.
            assertEquals(1, m.getStatus());
            assertTrue(m.getPeakListeners() >= m.getCurrentListeners());
            assertEquals(32, m.getMaxListeners());
            // Unique listeners is the number of distinct client addresses with an open /live
            // stream, so this test's own socket makes it at least 1.
            assertTrue(m.getUniqueListeners() >= 1);
            assertEquals(64, m.getBitrate());
            assertEquals("QuariBex Stub Radio - A440 tone", m.getSongTitle());
        }
    }

    @Test public void streamTaskDeliversTheEmptySentinelWhenTheServerFails() throws Exception {
        StreamMetadata[] got = new StreamMetadata[1];
        StreamInfoTask task = new StreamInfoTask(m -> got[0] = m);
        task.execute("http://127.0.0.1:1/live"); // nothing listens there
        task.get(10, SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame checks identity: the callback must receive the shared empty() instance, not
        // an equal copy.
        assertSame(StreamMetadata.empty(), got[0]);
    }

    @Test public void cancelledTaskDeliversNothing() throws Exception {
        StubRadio.ensureRunning();
        StreamMetadata[] got = new StreamMetadata[1];
        StreamInfoTask task = new StreamInfoTask(m -> got[0] = m);
        task.execute(StubRadio.BASE + "/live");
        task.get(10, SECONDS); // the result waits on the main looper
        // Cancelling after completion still marks an AsyncTask cancelled, so when the looper runs
        // its finish message it calls onCancelled instead of onPostExecute and the callback never
        // fires.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(got[0]);
    }

    @Test public void localTaskYieldsTheFilesTags() throws Exception {
        String url = StubRadio.BASE + "/tagged.flac";
        // The tags are registered under the very URL passed to the task, because the shadow
        // retriever answers only for a matching data source.
        register(DataSource.toDataSource(url));
        TrackInfo[] got = new TrackInfo[1];
        LocalInfoTask task = new LocalInfoTask(info -> got[0] = info);
        task.execute(url);
        task.get(10, SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTags(got[0]);
    }

    @Test public void assetTaskYieldsTheTagsOfItsDescriptor() throws Exception {
        // The descriptor spans the whole file, offset 0 to its length, and the data source is
        // built from those same three values so that it matches what the task sets.
        AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(TAGGED, ParcelFileDescriptor.MODE_READ_ONLY), 0, TAGGED.length());
        register(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        TrackInfo[] got = new TrackInfo[1];
        MetadataRetrieverTask task = new MetadataRetrieverTask(info -> got[0] = info);
        task.execute(afd); // as the screens call it: one descriptor through the raw AsyncTask
        task.get(10, SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTags(got[0]);
    }

    private static void assertTags(TrackInfo info) {
        assertEquals("QuariBex Stub Radio", info.getArtist());
        assertEquals("Test Tones", info.getAlbum());
        assertEquals("2024", info.getYear());
        assertEquals("Test", info.getGenre());
    }

    /** The host's part: hands Robolectric's retriever the Vorbis comments of the FLAC file. */
    private static void register(DataSource source) throws Exception {
        // The numbers are MediaMetadataRetriever's METADATA_KEY_ constants for these tags; comment
        // names are matched exactly, so lower-case names in the file would be skipped.
        Map<String, Integer> keys = Map.of("TITLE", 7, "ARTIST", 2, "ALBUM", 1, "YEAR", 8, "GENRE", 6);
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(TAGGED.toPath()));
        b.position(4); // "fLaC"
        // Walks the metadata blocks in order and stops after the one whose header carries the
        // last-block flag; block headers are big-endian.
        for (boolean last = false; !last; ) {
            int header = b.getInt(); // last-block flag, type, 24-bit length
            // The flag is the top bit, so a set flag makes the int negative: for example, header
            // 0x84000028 is the last block, of type 4, with a body of 40 bytes.
            last = header < 0;
            // The end is taken after the header has been read, so the 24-bit length counts only
            // the block body.
            int end = b.position() + (header & 0xffffff);
            if ((header >>> 24 & 0x7f) == 4) { // VORBIS_COMMENT, little-endian
                b.order(ByteOrder.LITTLE_ENDIAN);
                // The vendor string is skipped by its length; a comment count follows, then each
                // comment as a length and its KEY=value bytes.
                int vendor = b.getInt();
                b.position(b.position() + vendor);
                for (int n = b.getInt(); n > 0; n--) {
                    byte[] comment = new byte[b.getInt()];
                    b.get(comment);
                    // The limit of 2 keeps any further '=' inside the value.
                    String[] kv = new String(comment, UTF_8).split("=", 2);
                    if (keys.containsKey(kv[0])) ShadowMediaMetadataRetriever.addMetadata(source, keys.get(kv[0]), kv[1]);
                }
                // The order is restored so the next block header is read big-endian.
                b.order(ByteOrder.BIG_ENDIAN);
            }
            // Jumps to the block end however much was read, so block types other than 4 are
            // skipped whole.
            b.position(end);
        }
    }
}
