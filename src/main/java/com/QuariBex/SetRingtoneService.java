package com.QuariBex;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the
 * matching folder of external storage, adds the copy to the media store and sets it with
 * RingtoneManager. Broadcasts RINGTONE_SET when done, ERROR when not.
 * The screens refuse live streams, missing external storage and a ringtone without a phone
 * before they start it.
 */
public class SetRingtoneService extends IntentService
{
	static final String EXTRA_AUDIO_ITEM = "com.QuariBex.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.QuariBex.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.QuariBex.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.QuariBex.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.QuariBex.SetRingtoneService.ERROR";

	private static final String TAG = "SetRingtoneService";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Defaults to a ringtone when the extra is absent.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		// Starts as ERROR, so any path that does not reach setActualDefaultRingtoneUri reports
		// failure.
		String action = BROADCAST_ERROR;
		try
		{
			File file = copyToStorage(audioItem, folder, type);
			Uri soundUri = addToMediaStore(file, audioItem.getTitle(), type);
			// A null row from the media store leaves ERROR and keeps the copied file on storage.
			if (soundUri != null)
			{
				RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
				action = BROADCAST_RINGTONE_SET;
			}
		}
		catch (IOException e)
		{
			// Only IOException is caught; the ERROR broadcast still goes out below.
			Log.e(TAG, "Could not copy " + audioItem.getUri(), e);
		}

		Intent broadcast = new Intent(action);
		// Receivers' intent filters must list CATEGORY_DEFAULT to match this broadcast.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/**
	 * Copies the track into Ringtones, Notifications or Alarms on external storage, under the
	 * last segment of its URI. Example: asset "tone.wav" in folder "Audio53883" as an alarm
	 * becomes Alarms/tone.wav.
	 */
	private File copyToStorage(AudioItem audioItem, String folder, int type) throws IOException
	{
		String uri = audioItem.getUri();
		// Only the last segment is used, so two tracks with the same file name overwrite the same
		// copy.
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null) throw new IOException("No file name in " + uri);

		File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
		// If mkdirs fails, FileOutputStream below throws FileNotFoundException, which is reported
		// as ERROR.
		directory.mkdirs();
		File file = new File(directory, name);

		// The source is opened before the output, so an unreadable track creates no file.
		InputStream in = openTrack(uri, audioItem.isAsset(), folder);
		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
		return file;
	}

	/**
	 * Assets sit under the playlist folder when it is non-empty; a URI with a scheme (http://,
	 * file://) is fetched as a URL; anything else is a local file path.
	 */
	private InputStream openTrack(String uri, boolean isAsset, String folder) throws IOException
	{
		if (isAsset)
		{
			// For example, asset "tone.wav" in folder "Audio53883" opens "Audio53883/tone.wav"; a
			// null or empty folder opens "tone.wav".
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
		}
		else if (uri.contains("://"))
		{
			// This runs on the IntentService worker thread, so network reads do not block the UI.
			return new URL(uri).openStream();
		}
		else
		{
			return new FileInputStream(uri);
		}
	}

	private static String directoryFor(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION :
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM :
				return Environment.DIRECTORY_ALARMS;
			// Any other type, including TYPE_RINGTONE, goes to Ringtones.
			default :
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * Adds the copy to the media store as a sound of the given type. Returns the new row's URI, or
	 * null when the store refused it.
	 */
	private Uri addToMediaStore(File file, String title, int type)
	{
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		// A null or empty title falls back to the file name, for example tone.wav.
		values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : file.getName());
		// The MIME type comes from the extension; a name without a known extension gives null.
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
		// For the three shown types exactly one flag is true; any other type sets none of them.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}
}
