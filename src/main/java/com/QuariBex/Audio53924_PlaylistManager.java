/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job by the intent's action, with actions, broadcasts and a preferences file all
 * named under com.QuariBex.Audio53924, and its own static playlist. Each job reports progress
 * through setStatus, which stores the status in a field and commits it to SharedPreferences so the
 * static helpers can read it from any context. A successful load or expand replaces the static
 * playlist behind getPlaylist, and every outcome is broadcast. A CANCEL intent is handled in
 * onStartCommand, which raises flags that the running job checks after its slow steps.
 */
package com.QuariBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio53924_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the main thread sets its state from onStartCommand or onDestroy while a job
	 * on the worker thread is using it.
	 */
	private volatile PlaylistStore fileTask;
	private volatile PlaylistExpander expander;
	/**
	 * Last status given to setStatus; it feeds the STATUS extra of broadcasts and the SAVING test
	 * in onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared with getPlaylist and setPlaylist
	 * callers; EXPAND and SAVE use its value at the time they run.
	 */
	private static Playlist playlist = null;
	/**
	 * Once a CANCEL sets it, it stays set for this instance, so later LOAD and EXPAND jobs in that
	 * instance end as cancelled too.
	 */
	private volatile boolean cancelled = false;


	public Audio53924_PlaylistManager()
	{
		super("Audio53924_PlaylistManager");
	}

	static Playlist getPlaylist()
	{
		return Audio53924_PlaylistManager.playlist;
	}

	/**
	 * Yields a playlist only on a successful, fresh load; a null return comes with status STALE,
	 * NOT_FOUND or ERROR_LOADING, or with the status untouched when the store was cancelled
	 * without failing.
	 */
	private Playlist loadPlaylist(String filename,
										long toleranceMilliSecs)
	{
		Playlist playlist = null;
		this.fileTask = new PlaylistStore();
		if (this.fileTask != null)
		{
			try
			{
				// Taking the time before load keeps the file's read time out of the age.
				long currentMillisecs = System.currentTimeMillis();
				this.fileTask.load(this, filename);
				if ((this.fileTask.isCancelled() == false) && (this.fileTask.isFailed() == false))
				{
					long ageMillisecs = currentMillisecs - this.fileTask.timestamp;
					// Example: with the default tolerance of 86400000 ms and a timestamp 90000000
					// ms old, the age exceeds the tolerance and the result is STALE; a future
					// timestamp gives a negative age and is stale too, while a tolerance of zero
					// or less skips the test.
					if ((toleranceMilliSecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > toleranceMilliSecs)))
					{
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = this.fileTask.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (this.fileTask.isFailed() == true)
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch precedes the IOException one because FileNotFoundException is its
				// subclass; reversed, a missing file would fall under ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}  // end Playlist loadPlaylist(String, long)

	/**
	 * Gives UNKNOWN until setStatus has stored a value; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.QuariBex.Audio53924.PlaylistManager",
																		Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS") == true))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}  // end PlaylistStatus getStatus(ContextWrapper)

	static void setPlaylist(Playlist playlist)
	{
		Audio53924_PlaylistManager.playlist = playlist;
	}

	private void savePlaylist(Playlist playlist,
							String filename)
	{
		// Rejects a null playlist or a null or empty filename up front, setting ERROR_SAVING and
		// broadcasting the filename when there is one.
		if ((playlist == null) || (filename == null) || (filename.equals("")))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else
		{
			this.setStatus(PlaylistStatus.SAVING);
			// The new store replaces fileTask, so a CANCEL from now on marks this save task.
			this.fileTask = new PlaylistStore(playlist);
			if (this.fileTask != null)
			{
				try
				{
					this.fileTask.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction("com.QuariBex.Audio53924.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(playlistSavedIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}  // end void savePlaylist(Playlist,String)

	/**
	 * Uses commit rather than an asynchronous write, so the status is on disk before the next step
	 * and getStatus elsewhere reads it at once.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.QuariBex.Audio53924.PlaylistManager",
															Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}  // end void setStatus(PlaylistStatus)

	/**
	 * Callers must set the failing status before calling, since its name goes into the STATUS
	 * extra; null filename or id extras are left out.
	 */
	private void broadcastError(String filename,
							String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.QuariBex.Audio53924.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.QuariBex.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
		{
			errorIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra("com.QuariBex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(errorIntent);
	}  // end void broadcastError(String,String)

	static boolean isExpanding(ContextWrapper context)
	{
		return (Audio53924_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio53924_PlaylistManager.getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio53924_PlaylistManager.getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	// -------- Start Service related callbacks --------
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// During SAVING the store is not marked cancelled on destroy; otherwise a pending or
		// running store is.
		if (this.status != PlaylistStatus.SAVING)
		{
			if ((this.fileTask != null) && ((this.fileTask.isPending() == true) || (this.fileTask.isRunning() == true)))
			{
				this.fileTask.state = TaskState.CANCELLED;
			}
		}
		if ((this.expander != null) && ((this.expander.isPending() == true) || expander.isRunning()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}  // end void onDestroy()

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.QuariBex.Audio53924.PlaylistManager.action.LOAD".equals(action))
			{
				// Set before validating the filename, so even a bad request shows LOADING briefly
				// before ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.QuariBex.PlaylistManager.extra.FILENAME");
				// Missing MAX_AGE_MILLISECS means a one-day tolerance.
				long toleranceMilliSecs = intent.getLongExtra("com.QuariBex.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && (filename.equals("") == false))
				{
					Playlist playlist = this.loadPlaylist(filename, toleranceMilliSecs);
					// Checked after loading, because a CANCEL may arrive on the main thread during
					// the load; any of the flag, a cancelled store or an expander cancelled by an
					// earlier job gives CANCELLED_LOADING.
					if ((this.cancelled == false) && ((this.fileTask == null) || (this.fileTask.isCancelled() == false)) &&
						((expander == null) || (expander.isCancelled() == false)))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.QuariBex.Audio53924.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio53924_PlaylistManager.playlist = playlist;
								loadedIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", filename);
								this.sendBroadcast(loadedIntent);
							}
						}
						else
						{
							// No playlist without a cancel is reported as not loaded, with the
							// reason, such as STALE, NOT_FOUND or ERROR_LOADING, in the STATUS
							// extra.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.QuariBex.Audio53924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("com.QuariBex.PlaylistManager.extra.STATUS", this.status.name());
							notLoadedIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(notLoadedIntent);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if ("com.QuariBex.Audio53924.PlaylistManager.action.EXPAND".equals(action))
			{
				// Needs the shared playlist set by an earlier LOAD or setPlaylist; when it is null
				// the job ends in ERROR_EXPANDING with neither filename nor id.
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist expandablePlaylist = Audio53924_PlaylistManager.playlist;
				if (expandablePlaylist != null)
				{
					String expandablePlaylistId = expandablePlaylist.getId();
					// Absent extras leave an id of 0, which is handed to getStringArray as is.
					int audioFilesResourceId = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.FILES_RES_ID", 0);
					int audioTitlesResourceId = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.TITLES_RES_ID", 0);
					int audioDescriptionsResourceId = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int audioTrackTypesResourceId = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.QuariBex.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// Only the empty string skips this read; with a null filename the flag may
					// still be true, and the later save ends in ERROR_SAVING.
					if ("".equals(filename) == false)
					{
						saveAfterExpanding = intent.getBooleanExtra("com.QuariBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					Playlist newPlaylist = null;
					if (this.cancelled == true)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, expandablePlaylist.getId());
						return;
					}
					else if (expandablePlaylist != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							// Stored in the field so a CANCEL or onDestroy on the main thread can
							// reach it during build.
							this.expander = new PlaylistExpander(expandablePlaylist.getId(), expandablePlaylist.getName());
							if (this.expander != null)
							{
								String[] audioFiles = resources.getStringArray(audioFilesResourceId);
								String[] audioTitles = resources.getStringArray(audioTitlesResourceId);
								String[] audioDescriptions = resources.getStringArray(audioDescriptionsResourceId);
								String[] audioTrackTypes = resources.getStringArray(audioTrackTypesResourceId);

								// Copies the current tracks, index, repeat mode and playlist mode
								// into the builder, appends tracks from the four string arrays,
								// then builds a new playlist.
								newPlaylist = this.expander
										.withTracks(expandablePlaylist.getTracks())
										.setCurrentTrack(expandablePlaylist.getCurrentIndex())
										.setRepeatMode(expandablePlaylist.getRepeatMode())
										.setPlaylistMode(expandablePlaylist.getPlaylistMode())
										.addTracks(audioFiles, audioTitles, audioDescriptions, audioTrackTypes)
										.build();
							}
						}
					}

					// A CANCEL that arrived during building discards the new playlist, leaving the
					// shared one unchanged.
					if ((this.cancelled == true) || ((this.expander != null) && (this.expander.isCancelled() == true)))
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, expandablePlaylistId);
					}
					else if (newPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.QuariBex.Audio53924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so a receiver reading getPlaylist sees the
							// expanded playlist.
							Audio53924_PlaylistManager.playlist = newPlaylist;
							expandedIntent.putExtra("com.QuariBex.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
							this.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding == true)
						{
							// Runs after the expanded broadcast, moving the status past EXPANDED
							// to SAVING and then SAVED or ERROR_SAVING.
							this.savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, expandablePlaylistId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.QuariBex.Audio53924.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves the shared playlist as it is now; savePlaylist repeats SAVING and errors
				// out when the playlist or filename is missing.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio53924_PlaylistManager.playlist, intent.getStringExtra("com.QuariBex.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.QuariBex.Audio53924.PlaylistManager.action.CANCEL".equals(action))
			{
				// Do nothing, since the task has already been cancelled.
			}
		}
	}  // end void onHandleIntent(Intent)

	@Override
	public int onStartCommand(Intent intent,
							int flags,
							int startId)
	{
		// Handled here on the main thread, ahead of the queue, so a CANCEL takes effect while a
		// job is still running.
		if ((intent != null) && ("com.QuariBex.Audio53924.PlaylistManager.action.CANCEL".equals(intent.getAction()) == true))
		{
			this.cancelled = true;
			if (this.fileTask != null)
			{
				this.fileTask.state = TaskState.CANCELLED;
			}
			if (this.expander != null)
			{
				this.expander.cancel();
			}
			// super still queues the CANCEL intent, and onHandleIntent ignores it when it comes
			// up.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}  // end int onStartCommand(Intent,int,int)

}
