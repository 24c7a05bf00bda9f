package com.QuariBex;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of Robolectric's MediaPlayer, for tests and Launch: media info for each data
 * source the app hands MediaPlayer, with the duration read from the audio file itself (WAV or
 * FLAC header). A live stream has no duration (-1) and never ends.
 */
final class MediaHost {

	/** Media info for every track of the playlist, opened as AudioService opens it. */
	static void addPlaylist(Context context, Playlist playlist) throws IOException {
		for (int i = 0; i < playlist.size(); i++) {
			AudioItem item = playlist.getItem(i);
			String folder = playlist.getFolder();
			// An asset path is relative to the playlist folder, unless the folder is null or
			// empty.
			if (item.isAsset()) addAsset(context, folder == null || folder.isEmpty() ? item.getUri() : folder + "/" + item.getUri());
			else if (item.isRadioStream()) addStream(item.getUri());
			else addUrl(item.getUri());
		}
	}

	/** An asset, under the key MediaPlayer.setDataSource(fd, offset, length) gives it; returns the duration. */
	static int addAsset(Context context, String path) throws IOException {
		// a descriptor's key is its offset in the apk, whichever descriptor object is opened
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The transform is set before openFd, so the key made here matches the one MediaPlayer
		// makes for the same asset.
		AssetFileDescriptor afd = context.getAssets().openFd(path);
		try (InputStream in = afd.createInputStream()) {
			int duration = durationOf(in);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
					new MediaInfo(duration, 0));
			return duration;
		}
	}

	/** A file over HTTP, fetched to read its duration; returns the duration. */
	static int addUrl(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			int duration = durationOf(in);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(duration, 0));
			return duration;
		}
	}

	/** A live stream: no duration, and no end (its only event lies past any test's clock). */
	static void addStream(String url) {
		MediaInfo info = new MediaInfo(-1, 0);
		// Drops the events MediaInfo schedules by default, so no completion comes from the -1
		// duration.
		info.events.clear();
		info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
	}

	/** Milliseconds of a WAV (fmt byte rate, data size) or FLAC (STREAMINFO) file. */
	static int durationOf(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		byte[] magic = new byte[4];
		in.readFully(magic);
		String kind = new String(magic, "US-ASCII");
		if (kind.equals("fLaC")) {
			// 4 bytes of block header, 2 + 2 of block sizes, 3 + 3 of frame sizes: 14 bytes.
			in.readFully(new byte[4 + 10]);		// block header, block sizes, frame sizes
			long bits = in.readLong();		// rate:20 channels:3 depth:5 samples:36
			// The low 36 bits are the sample count, the top 20 the rate: 44100 samples at 44100 Hz
			// give 1000 ms. A rate of 0 throws.
			return (int) ((bits & 0xFFFFFFFFFL) * 1000 / (bits >>> 44));
		}
		if (!kind.equals("RIFF")) throw new IOException("not a WAV or FLAC file");
		in.readFully(new byte[8]);		// size, "WAVE"
		long byteRate = 0;
		while (true) {
			in.readFully(magic);
			// WAV sizes are little-endian: reverseBytes turns around DataInputStream's big-endian
			// read, and the mask keeps it unsigned.
			long size = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
			// 88200 data bytes at 176400 bytes/s give 500 ms. A data chunk before fmt leaves
			// byteRate 0 and throws ArithmeticException.
			if (new String(magic, "US-ASCII").equals("data")) return (int) (size * 1000 / byteRate);
			byte[] chunk = new byte[(int) (size + (size & 1))];	// chunks are padded to even sizes
			in.readFully(chunk);
			if (new String(magic, "US-ASCII").equals("fmt ")) {
				// The byte rate sits at offset 8 of fmt, little-endian; the top byte is widened to
				// long so the shift cannot turn it negative.
				byteRate = (chunk[8] & 0xFF) | (chunk[9] & 0xFF) << 8 | (chunk[10] & 0xFF) << 16 | (long) (chunk[11] & 0xFF) << 24;
			}
		}
	}

	private MediaHost() {}
}
