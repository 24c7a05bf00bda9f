package com.QuariBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each LOAD, SAVE and EXPAND intent in turn on the IntentService worker thread and reports
 * the outcome by broadcast. The current status is also written to SharedPreferences so the UI
 * thread can poll it through the static is...() helpers.
 */
public class Audio54014_PlaylistManager extends IntentService
{
  // Actions
  public static final String ACTION_LOAD =
    "com.QuariBex.Audio54014.PlaylistManager.action.LOAD";
  public static final String ACTION_SAVE =
    "com.QuariBex.Audio54014.PlaylistManager.action.SAVE";
  public static final String ACTION_EXPAND =
    "com.QuariBex.Audio54014.PlaylistManager.action.EXPAND";
  public static final String ACTION_CANCEL =
    "com.QuariBex.Audio54014.PlaylistManager.action.CANCEL";
  // Broadcasts
  private static final String BROADCAST_ERROR =
    "com.QuariBex.Audio54014.PlaylistManager.broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.QuariBex.Audio54014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_LOADED =
    "com.QuariBex.Audio54014.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
    "com.QuariBex.Audio54014.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED =
    "com.QuariBex.Audio54014.PlaylistManager.broadcast.PLAYLIST_SAVED";
  // Extras
  public static final String EXTRA_FILENAME =
    "com.QuariBex.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_STATUS =
    "com.QuariBex.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID =
    "com.QuariBex.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID =
    "com.QuariBex.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
    "com.QuariBex.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.QuariBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.QuariBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.QuariBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  // Maximum age of a playlist file if it is to be treated as Fresh
  public static final String EXTRA_MAX_AGE_MILLISECS =
    "com.QuariBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms. A value of zero or less passed in EXTRA_MAX_AGE_MILLISECS
   * turns off the age check in loadPlaylist, so any file that loads is treated as Fresh.
   */
  public static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;  // One day
  public static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;

  /**
   * This is static, so the playlist outlives a single service instance and the UI can read it
   * through getPlaylist after the service has stopped. It is written on the worker thread and read
   * on other threads without any synchronization.
   */
  private static Playlist currentPlaylist;
  // Used when loading and saving playlists
  private volatile PlaylistStore playlistFile;
  // Used when expanding playlists
  private volatile PlaylistExpander playlistExpander;
  // Set to true when the main thread calls onStartCommand to cancel the task
  private volatile boolean cancelled;
  // Current status of the task and backing file
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService needs a no-argument constructor that passes a worker thread name to super.
     */
    public Audio54014_PlaylistManager()
  {
    super("Audio54014_PlaylistManager");
  }

  /**
  * Returns the current playlist held by the service.
  */
  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  /**
  * Load the playlist file with inputFileName from internal storage.
  * Called by onHandleIntent().
  *
  * @return
  * the playlist if the file is Fresh (ie younger than or equal to
  * maxAgeMillisecs), otherwise null
  */
private Playlist loadPlaylist(String inputFileName,
                                 long maxAgeMillisecs)
  {
    // This stays null on every path except a Fresh file, and the caller reads null as "not
    // loaded".
    Playlist playlist = null;
    playlistFile = new PlaylistStore();
    if (playlistFile != null)
    {
      try
      {
        // The current time is taken before the load, so a slow load does not add to the file's
        // computed age.
        long currentTimeMillisecs = System.currentTimeMillis();
        playlistFile.load(this, inputFileName);
        // On a cancelled load the status is not changed and remains LOADING, and null is returned;
        // the caller checks the cancelled case first. A failed load gives ERROR_LOADING.
        if (!(playlistFile.isCancelled() || playlistFile.isFailed()))
        {
          // If time comparison shows fileAgeMillisecs < 0
          // (ie file timestamp was after current system time)
          // then this is an error, and such files should be treated as if
          // they are Stale, ie there were older than maxAgeMillisecs.
          long fileAgeMillisecs = currentTimeMillisecs - playlistFile.timestamp;
          // Example: maxAge 86,400,000 with age 90,000,000 gives STALE, and age -5 also gives
          // STALE. Age exactly 86,400,000 is still Fresh, because the test is strictly greater
          // than.
          if (maxAgeMillisecs > 0 &&
              (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs))
          setStatus(PlaylistStatus.STALE);
          else
          {
            playlist = playlistFile.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (playlistFile.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e)
      {
        // A missing file is reported as NOT_FOUND rather than as an error, and the caller
        // broadcasts it as PLAYLIST_NOT_LOADED.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return (playlist);
  }

  /**
  * Reads the service status from sharedPreferences.
  */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // This preferences file name must match the one used in setStatus, or readers will never see
    // the status.
    SharedPreferences sharedPreferences =
      contextWrapper.getSharedPreferences("com.QuariBex.Audio54014.PlaylistManager",
                               Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
    {
      // Read the status from sharedPreferences file
      status =
        PlaylistStatus.valueOf(
          sharedPreferences.getString("STATUS",
                                        PlaylistStatus.UNKNOWN.name()));
    }
    return (status);
  }

  /**
  * Use externally instead of loading from file if playlist has just been
  * expanded/collapsed.
  */
  static void setPlaylist(Playlist playlist)
  {
    Audio54014_PlaylistManager.currentPlaylist = playlist;
  }

  /**
  * Save the playlist to file.
  * Called by onHandleIntent().
  */
  private void savePlaylist(Playlist playlist, String outputFileName)
  {
    // Make sure the playlist is not null
    if (playlist != null && outputFileName!= null &&
        !"".equals(outputFileName))
    {
      setStatus(PlaylistStatus.SAVING);
      // Save the playlist
      playlistFile = new PlaylistStore(playlist);
      if (playlistFile != null)
      {
        try
        {
          playlistFile.save(this, outputFileName);
          setStatus(PlaylistStatus.SAVED);
          // Broadcast a Saved action - main thread can take action if required
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, outputFileName);
          sendBroadcast(broadcastIntent);
          // This return is what separates success from the error path that follows.
          return;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    // Didn't return, so an error occurred
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(outputFileName, null);
  }

  /**
  * Set the service's current status (used by intent flow, so set in a service
  * variable) and write it to sharedPreferences.
  */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences sharedPreferences =
      getSharedPreferences("com.QuariBex.Audio54014.PlaylistManager",
                               Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
      if (sharedPreferencesEditor != null)
      {
        // Write the status to sharedPreferences file
        sharedPreferencesEditor.putString("STATUS", status.name());
        sharedPreferencesEditor.commit();
      }
    }
  }

  /**
  * Broadcast any error that may have occurred during loading, saving
  * or expansion.
  * Called by onHandleIntent().
  */
private void broadcastError(String fileName, String playlistID)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null)
    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistID != null)
    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    sendBroadcast(broadcastIntent);
  }
  
  /**
  * Return true if the playlist is in the process of being expanded.
  */
static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

/**
  * Return true if the playlist is in the process of being loaded or expanded.
  */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING ||
              status == PlaylistStatus.EXPANDING);
  }

  /**
  * Return true if the playlist is in the process of being saved or expanded.
  */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING ||
              status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() 
  {
    super.onCreate();
  }

 @Override
  public void onDestroy() 
  {
    // Set running tasks to cancel as appropriate; a save is left to finish
    if (status !=
          PlaylistStatus.SAVING &&
          playlistFile != null &&
        (playlistFile.isPending() ||
          playlistFile.isRunning()))
      playlistFile.state = TaskState.CANCELLED;
    if (playlistExpander != null &&
          (playlistExpander.isPending() ||
            playlistExpander.isRunning()))
      playlistExpander.cancel();

    super.onDestroy();
  }

/**
  * Load, expand or save the file specified in the intent and broadcast
  * the result.
  */
 @Override
  protected void onHandleIntent(Intent intent) 
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // Every branch sets a status before it does any work, which lets pollers see LOADING,
      // EXPANDING or SAVING while it runs.
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String inputFileName = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillisecs =
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                 DEFAULT_MAX_AGE_MILLISECS);
        if (inputFileName != null && !"".equals(inputFileName))
        {
          Playlist playlist =
            loadPlaylist(inputFileName, maxAgeMillisecs);
          // Check for the cancelled cases first
          if (cancelled ||
          (playlistFile != null && playlistFile.isCancelled()) ||
          (playlistExpander != null && playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(inputFileName, null);
          }
          else if (playlist == null)
          {
            // This covers STALE and NOT_FOUND, and also ERROR_LOADING, since that is reported here
            // and not through BROADCAST_ERROR. EXTRA_STATUS tells the cases apart.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, inputFileName);
            sendBroadcast(broadcastIntent);
          }
          else if (playlist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is set before the broadcast goes out, so receivers can fetch it
            // straight away with getPlaylist.
            Audio54014_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, inputFileName);
            sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(inputFileName, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // A local copy is taken because setPlaylist can change the static field from another
        // thread while the expansion runs.
        Playlist oldPlaylist = currentPlaylist;
        if (oldPlaylist != null)
        {
          String oldPlaylistID = oldPlaylist.getId();
          // Get extras from the intent
          int filesResID =
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResID =
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResID =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResID =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // A null file name passes the empty-string test. In that case savePlaylist later rejects
          // it and reports ERROR_SAVING.
          boolean saveAfterExpansion =
            (!"".equals(fileName) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                        DEFAULT_SAVE_AFTER_EXPANDING));
          // Expand and save the new playlist
          Playlist newPlaylist = null;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.getId());
            return;
          }
          else if (oldPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              playlistExpander =
                new PlaylistExpander(oldPlaylist.getId(),
                                        oldPlaylist.getName());
              if (playlistExpander != null)
              {
                // Do the actual playlist expansion
                String[] files = resources.getStringArray(filesResID);
                String[] titles =
                  resources.getStringArray(titlesResID);
                String[] descriptions =
                  resources.getStringArray(descriptionsResID);
                String[] trackTypes =
                  resources.getStringArray(trackTypesResID);
                newPlaylist =
                playlistExpander.withTracks(oldPlaylist.getTracks())
                               .withTitle(oldPlaylist.getTitle())
                               .withDescription(oldPlaylist.getDescription())
                               .withTrackType(oldPlaylist.getTrackType())
                               .addTracks(files,
                                  titles,
                                  descriptions,
                                  trackTypes)
                              .build();
              }
            }
          }
          
          // The expander can be cancelled from onStartCommand during build(). That is checked
          // first so that a partial or null result is reported as cancelled and not as an error.
          if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylistID);
          }
          else if (newPlaylist == null)
          {
            // Broadcast an error status as we failed to expand the playlist
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldPlaylistID);
          }
          else
          {
            // Expanded the playlist
            setStatus(PlaylistStatus.EXPANDED);
            
            if (newPlaylist != null)
            {
              // Broadcast playlist expanded status so main thread can release
              // old playlist memory and acquire the expanded version
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the static one before the broadcast, so receivers
              // can release the old one and fetch the new one.
              Audio54014_PlaylistManager.currentPlaylist = newPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                   newPlaylist.getId());
              sendBroadcast(broadcastIntent);
            }
            
            // The save runs only after a successful expansion, so it sets its own SAVING and SAVED
            // or ERROR_SAVING statuses after EXPANDED.
            if (saveAfterExpansion)
            savePlaylist(newPlaylist, fileName);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist,
                     intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // A no-op.  Cancellation is handled in onStartCommand
        // to make sure it is handled immediately
      }
    }
  }

 @Override
  public int onStartCommand(Intent intent, int flags, int startId) 
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        // This runs on the main thread as soon as the intent arrives, while onHandleIntent may
        // still be busy. The volatile fields make the flag and task references visible across the
        // two threads.
        cancelled = true;
        // Stop anything currently running
        if (playlistFile != null)
        playlistFile.state = TaskState.CANCELLED;
        if (playlistExpander != null)
        playlistExpander.cancel();
        // Now stop the service itself
        stopSelf();
    }
    }
    
    // The super call queues the intent for onHandleIntent, and a CANCEL is queued too, where it
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
