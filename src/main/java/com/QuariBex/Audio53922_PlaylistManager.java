/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job by the intent's action. Each job records its progress through setStatus, which
 * keeps the status both in a field and in a private SharedPreferences file, so the static
 * getStatus and is… helpers can query it from any context. A successful load or expand replaces
 * the static playlist that getPlaylist returns, and every outcome is announced by a broadcast
 * intent. A CANCEL intent is caught early in onStartCommand, which sets flags that the running job
 * checks after its slow steps.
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

public class Audio53922_PlaylistManager extends IntentService
{
	/**
	 * Holds the store for the latest load or save; it is volatile because onStartCommand and
	 * onDestroy touch it from the main thread while a job runs on the worker thread.
	 */
	private volatile PlaylistStore fileTask;
	private volatile PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by every instance of the service and by callers of getPlaylist and setPlaylist;
	 * EXPAND and SAVE act on whatever it holds at that moment.
	 */
	private static Playlist playlist = null;
	/**
	 * Set only by a CANCEL intent and never reset in this instance, so any later LOAD or EXPAND
	 * handled by the same instance also ends as cancelled.
	 */
	private volatile boolean cancelled = false;


	public Audio53922_PlaylistManager()
	{
		super("Audio53922_PlaylistManager");
	}

	static Playlist getPlaylist()
	{
		return Audio53922_PlaylistManager.playlist;
	}

	/**
	 * Returns the stored playlist only when loading succeeds and the data is fresh; otherwise it
	 * returns null and leaves the reason in the status as STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaves the status unchanged when the store reports a cancel without a failure.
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
				// The clock is read before loading, so the time spent reading the file does not
				// count toward the age.
				long currentMillisecs = System.currentTimeMillis();
				this.fileTask.load(this, filename);
				if ((this.fileTask.isCancelled() == false) && (this.fileTask.isFailed() == false))
				{
					long ageMillisecs = currentMillisecs - this.fileTask.timestamp;
					// A tolerance of zero or less turns the age check off, and a negative age
					// means the stored timestamp lies in the future, which is also treated as
					// stale. With the default tolerance of 86400000 ms, a timestamp 90000000 ms
					// old gives STALE and no playlist.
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
				// FileNotFoundException extends IOException, so its catch must come first for a
				// missing file to report NOT_FOUND rather than ERROR_LOADING.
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
	 * Reads the status last committed by setStatus and gives UNKNOWN when none is stored. The
	 * stored string must be a PlaylistStatus name, because valueOf accepts nothing else.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.QuariBex.Audio53922.PlaylistManager",
																		Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS") == true))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}  // end PlaylistStatus getStatus(ContextWrapper)

	static void setPlaylist(Playlist playlist)
	{
		Audio53922_PlaylistManager.playlist = playlist;
	}

	private void savePlaylist(Playlist playlist,
							String filename)
	{
		// A null playlist or a null or empty filename is rejected before any store is built,
		// ending in ERROR_SAVING.
		if ((playlist == null) || (filename == null) || (filename.equals("")))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else
		{
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing fileTask here means a later CANCEL marks this save task rather than an
			// earlier load.
			this.fileTask = new PlaylistStore(playlist);
			if (this.fileTask != null)
			{
				try
				{
					this.fileTask.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction("com.QuariBex.Audio53922.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * commit writes synchronously, so a getStatus call from another component right afterwards
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.QuariBex.Audio53922.PlaylistManager",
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
	 * The intent carries the current status name, so callers set the failing status first; the
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename,
							String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.QuariBex.Audio53922.PlaylistManager.broadcast.ERROR");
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
		return (Audio53922_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio53922_PlaylistManager.getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio53922_PlaylistManager.getStatus(context);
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
		// A save in progress is left running on destroy; only a pending or running load has its
		// store marked CANCELLED.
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
			if ("com.QuariBex.Audio53922.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is recorded before the filename is checked, so a rejected request passes
				// through LOADING before ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.QuariBex.PlaylistManager.extra.FILENAME");
				long toleranceMilliSecs = intent.getLongExtra("com.QuariBex.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && (filename.equals("") == false))
				{
					Playlist playlist = this.loadPlaylist(filename, toleranceMilliSecs);
					// Cancellation is checked after the load returns, because a CANCEL can arrive
					// on the main thread meanwhile; the flag, a cancelled store or a cancelled
					// expander kept from an earlier EXPAND all lead to CANCELLED_LOADING.
					if ((this.cancelled == false) && ((this.fileTask == null) || (this.fileTask.isCancelled() == false)) &&
						((expander == null) || (expander.isCancelled() == false)))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.QuariBex.Audio53922.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio53922_PlaylistManager.playlist = playlist;
								loadedIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", filename);
								this.sendBroadcast(loadedIntent);
							}
						}
						else
						{
							// A null result is reported as not loaded, not as an error; the STATUS
							// extra gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.QuariBex.Audio53922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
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
			else if ("com.QuariBex.Audio53922.PlaylistManager.action.EXPAND".equals(action))
			{
				// EXPAND works on the current shared playlist, so a LOAD or setPlaylist must fill
				// it first; otherwise the job ends in ERROR_EXPANDING with no id.
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist expandablePlaylist = Audio53922_PlaylistManager.playlist;
				if (expandablePlaylist != null)
				{
					String expandablePlaylistId = expandablePlaylist.getId();
					// Each resource id defaults to 0 when its extra is absent and is passed
					// straight to getStringArray.
					int audioFilesResourceId = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.FILES_RES_ID", 0);
					int audioTitlesResourceId = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.TITLES_RES_ID", 0);
					int audioDescriptionsResourceId = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int audioTrackTypesResourceId = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.QuariBex.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename also passes this test, so saving may be requested with no
					// filename; savePlaylist then ends in ERROR_SAVING.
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
							// The expander is kept in a field so that onStartCommand or onDestroy
							// can cancel it while build runs.
							this.expander = new PlaylistExpander(expandablePlaylist.getId(), expandablePlaylist.getName());
							if (this.expander != null)
							{
								String[] audioFiles = resources.getStringArray(audioFilesResourceId);
								String[] audioTitles = resources.getStringArray(audioTitlesResourceId);
								String[] audioDescriptions = resources.getStringArray(audioDescriptionsResourceId);
								String[] audioTrackTypes = resources.getStringArray(audioTrackTypesResourceId);

								// The builder starts from the existing tracks, current index,
								// repeat mode and playlist mode, then adds tracks from the four
								// resource arrays.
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

					// Cancellation is checked again after building; a cancelled result is dropped
					// and the shared playlist stays as it was.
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
							expandedIntent.setAction("com.QuariBex.Audio53922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// that call getPlaylist get the expanded one.
							Audio53922_PlaylistManager.playlist = newPlaylist;
							expandedIntent.putExtra("com.QuariBex.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
							this.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding == true)
						{
							// Saving follows the expanded broadcast, so the status moves on from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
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
			else if ("com.QuariBex.Audio53922.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVE writes the shared playlist as it stands; savePlaylist sets SAVING again and
				// reports an error if the playlist or filename is missing.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio53922_PlaylistManager.playlist, intent.getStringExtra("com.QuariBex.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.QuariBex.Audio53922.PlaylistManager.action.CANCEL".equals(action))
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
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// the running job at once instead of waiting behind it.
		if ((intent != null) && ("com.QuariBex.Audio53922.PlaylistManager.action.CANCEL".equals(intent.getAction()) == true))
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
			// The CANCEL intent is still passed to super afterwards and queued; onHandleIntent
			// does nothing with it.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}  // end int onStartCommand(Intent,int,int)

}
