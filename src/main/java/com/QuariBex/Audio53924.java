/*
 * Shows a playlist of bundled tracks in a list, with play, pause, skip, shuffle and repeat
 * controls that drive an AudioService. The playlist is either loaded or expanded by
 * Audio53924_PlaylistManager, with results arriving through the playlist manager receiver, or
 * built at once from resource arrays, and is then handed to the service through applyPlaylist.
 * onStart binds the service and registers three receivers, and onStop unbinds and unregisters
 * them, so service updates reach the UI only while the activity is visible. Shuffle and repeat
 * modes persist in shared preferences, and list position and track-info dialog state are saved
 * across recreation.
 */
package com.QuariBex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio53924 extends SherlockListActivity implements View.OnClickListener
{
	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();

    /**
     * Not assigned in this class. While it is null, the cache actions in the context menu send
     * intents to AudioCacheService, and isTrackCached returns false.
     */
    AudioCacheService audioCacheService;
	/**
	 * The activity's own playlist, package-private so the receivers can replace it. It is null
	 * until it is loaded, expanded or built in onCreate.
	 */
	Playlist playlist;
    private BackgroundTask backgroundTask;
	private Audio53924$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio53924$SetRingtoneReceiver setRingtoneReceiver;
	private Audio53924$AudioServiceReceiver audioServiceReceiver;
	private boolean playlistExpandable;
    /**
     * True only on a fresh start with no saved state. updateListView uses it once to auto-play the
     * first track, then clears it.
     */
    boolean firstLoad;
    /**
     * The value -1 means not yet resolved; onCreate fills it from
     * ActionBarHelper.getNavigationMode.
     */
    int themeStyle = -1;
	private PlayerMode playerMode = PlayerMode.STREAM;
	private Toast statusToast = null;
	boolean serviceBound = false;
    /**
     * Marks a bindService call that has not yet been matched by unbindService. onStop unbinds when
     * either this or serviceBound is set, so a bind still in progress is also released.
     */
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareProviderEnabled = true;
	boolean blinkShowsTime = false;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the refresh menu item exists, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean progressPending;
    boolean cacheServiceBound;
    private boolean configRetained;
	private static boolean autoStartEnabled = true;
    private View trackInfoView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
    private final Handler mainHandler = new Handler();
	/**
	 * Added to list positions to form playlist indexes in the click and context-menu handlers.
	 */
	private int listOffset;
	CacheStore cacheStore;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int lastRotation = -1;

	@Override
	protected void onUserLeaveHint()
	{
		AudioService audioServiceLocal = audioService;
	}

	@Override
    protected void onDestroy()
    {
		ActivityLifecycleHook.onDestroy(this);

    	super.onDestroy();

    	AudioService audioServiceLocal = audioService;
        // Cancels a running track-info lookup and drops its pending item, so no result arrives
        // after the activity is gone.
        if (trackInfoTask != null)
        {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        
        onBackgroundImageUnloaded();
    }

	/**
	 * Clears both the image and the background drawable and forgets the view, so the activity no
	 * longer holds the image loaded in onCreate.
	 */
	private void onBackgroundImageUnloaded()
	{
		ImageView backgroundImageView = backgroundImage;
		if (backgroundImageView != null)
		{
			backgroundImageView.setImageDrawable(null);
			backgroundImageView.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public void onBackPressed()
	{
		ActivityLifecycleHook.onBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Builds "title (album, year, genre)" from whichever parts are present and appends the URI for
	 * radio streams. With no title it uses the URI alone, and the result is wrapped in the
	 * listening_to string. Example: title "Song", no album, year "1999", genre "Jazz" gives "Song
	 * (1999, Jazz)". A null item gives listening_to with an empty string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String trackText = "";
		if (item != null)
		{
			String title = item.getTitle();
			if (title != null && title.length() > 0)
			{
				String album = item.getAlbum();
				String year = item.getYear();
				String genre = item.getGenre();
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				boolean haveGenre = (genre != null && genre.length() > 0);
				trackText = title;
				// The parenthesis appears only when at least one detail is present, and commas go
				// only between parts that are present.
				if (haveAlbum || haveYear || haveGenre)
				{
					trackText += " (";
					if (haveAlbum)
					{
						trackText += album;
						if (haveYear)
						{
							trackText += ", " + year;
						}
						if (haveGenre)
						{
							trackText += ", " + genre;
						}
					}
					else if (haveYear)
					{
						trackText += year;
						if (haveGenre)
						{
							trackText += ", " + genre;
						}
					}
					else if (haveGenre)
					{
						trackText += genre;
					}
					trackText += ")";
				}
				// Streams carry their URI so a shared message points at the station.
				if (item.isRadioStream())
				{
					if (trackText.length() > 0)
					{
						trackText += " ";
					}
					trackText += item.getUri();
				}
			}
			else
			{            			
				String uri = item.getUri();
				if (uri != null && uri.length() > 0)
				{
					trackText = item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * Checks the request, then hands it to SetRingtoneService. The service's result comes back as
	 * a broadcast to SetRingtoneReceiver. The request is refused with a toast when external
	 * storage is not mounted, there is no playlist, the index is invalid, the track is a live
	 * stream, or a ringtone is requested on a device without a phone radio.
	 */
	private void setAsSound(int track, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Playlist playlistLocal = playlist;
			if (playlistLocal != null)
			{
				AudioItem audioItem = null;
				// An invalid index leaves audioItem null, which leads to the could-not-get-item
				// toast instead of an exception.
				if (playlistLocal.isValidIndex(track))
				{
					audioItem = playlistLocal.getItem(track);
				}
				if (audioItem != null)
				{
					if (audioItem.getTrackType().isLiveStream())
					{
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
										Toast.LENGTH_LONG).show();
					}
					else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.QuariBex.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.QuariBex.SetRingtoneService.AUDIO_FOLDER", playlistLocal.getFolder());
						intent.putExtra("com.QuariBex.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// getRingtoneTypeName throws for unknown types, so type must be one of the three
			// RingtoneManager constants even on this error path.
			String typeName = getRingtoneTypeName(type);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, typeName),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist no older than
	 * maxAgeMilliSecs. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at the
	 * playlist manager receiver.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.QuariBex.Audio53924.PlaylistManager.action.LOAD", null, this, Audio53924_PlaylistManager.class);
		intent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", "Audio53924_playlist.json");
		intent.putExtra("com.QuariBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist, then
	 * restores the scroll position written by saveListPosition. On a fresh start with a service
	 * present, it plays track 0 if the service is idle, or stopped on a different list. firstLoad
	 * is cleared even when nothing plays, so auto-play is tried at most once.
	 */
	void updateListView(ListView listView)
	{
    	if (listView != null)
    	{
    		ListAdapter adapter = getListAdapter();
    		if (adapter == null)
    		{
    			int layout = R.layout.audio_list_row_audio53924;
    			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this.playlist, layout);
    			setListAdapter(playlistAdapter);
    		}
    		else
    		{
    			PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
    			if (playlistAdapter != null)
    			{
    				playlistAdapter.setPlaylist(this.playlist);
    			}
    		}

    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if (prefs != null)
    		{
    			// Defaults of 0 put the list at its top before any position has been saved.
    			int index = prefs.getInt("listIndex", 0);
    			int top = prefs.getInt("listTop", 0);
    			getListView().setSelectionFromTop(index, top);
    		}
    		
    		Playlist playlistLocal = this.playlist;
    		if (firstLoad && playlistLocal != null && audioService != null)
    		{
    			boolean differentList = !playlistLocal.matches(audioService.getPlaylist());
    			if (audioService.isIdle() ||
    					(audioService.isStopped() && differentList))
    			{
    				// Start playing the first track in the list automatically.
    				playTrack(0);
    			}
    			firstLoad = false;
    		}
    	}	
	}

	private void updateShuffleIndicator(PlaylistMode mode)
	{
		// Any mode other than SHUFFLE shows the off icon.
		ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			switch (mode)
			{
			case SHUFFLE:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and, separately, to the playlist object the
	 * service holds, then updates the icon, persists the mode and shows the optional toast.
	 * Turning shuffle on reorders the activity's list at once, whereas the service's list is
	 * reshuffled only when its content differs from the activity's.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMessage)
	{
		Playlist playlistLocal = this.playlist;
		if (playlistLocal != null)
		{
			playlistLocal.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
			{
				playlistLocal.shuffle();
			}
		}
		AudioService audioServiceLocal = audioService;
		Playlist servicePlaylist = null;
		if (audioServiceLocal != null)
		{
			servicePlaylist = audioServiceLocal.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.setPlaylistMode(mode);
			// If we're shuffling a different playlist then we should
			// initialize the shuffle order before playing.
			boolean differentList;
			if (playlistLocal != null)
			{
				differentList = !servicePlaylist.matches(playlistLocal);
			}
			else
			{
				differentList = true;
			}
			if (mode == PlaylistMode.SHUFFLE && differentList)
			{
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.QuariBex.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored by enum name and parsed back with valueOf in getPlaylistMode, so renaming
				// a constant would make an old stored value throw.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (mode)
			{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}		
	}

	/**
	 * Pushes the mode to the service and to the activity's playlist, then updates the icon,
	 * persists the mode and shows the optional toast. getRepeatMode reads the value back by enum
	 * name.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage)
	{
		AudioService audioServiceLocal = audioService;
		if (audioServiceLocal != null)
		{
			audioServiceLocal.setRepeatMode(mode);
		}
		Playlist playlistLocal = this.playlist;
		if (playlistLocal != null)
		{
			playlistLocal.setRepeatMode(mode);
		}

		this.updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.QuariBex.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	
	/**
	 * Reuses one Toast, so quick successive mode changes replace the message instead of queueing
	 * several toasts.
	 */
	private void showToast(String toastMessage)
	{
		if (toastMessage != null && toastMessage.length() > 0)
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null)
			{
				statusToast.setText(toastMessage);
				statusToast.show();
			}
		}		
	}

	/**
	 * Shows pause while playing and play otherwise. The flag is forced to false when the service
	 * is on another playlist, so this screen shows pause only for its own list. Both buttons are
	 * looked up lazily and cached.
	 */
	void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isServicePlayingPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}		
	}

	/**
	 * Returns false when the cache service is missing or the URI is null or empty. Otherwise it
	 * checks whether the cache path for that URI exists on disk.
	 */
	boolean isTrackCached(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0 &&
				new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Marks the track current, gives the playlist to the service and sends its play action with
	 * the track index. trackTitleView is cleared so that refreshPlayerUi fetches the new title
	 * from the service. If the activity is not bound yet, it binds with the same intent; otherwise
	 * it refreshes the UI at once.
	 */
	void playTrack(int track)
	{
		Playlist playlistLocal = this.playlist;
		if (playlistLocal != null)
		{
			playlistLocal.setCurrentIndex(track);
		}
		// The item is read through the list adapter, so updateListView must have set the adapter
		// before this call.
		AudioItem item = (AudioItem)getListAdapter().getItem(track);
		if (item != null)
		{
			AudioService audioServiceLocal = this.audioService;
			if (audioServiceLocal != null)
			{
				audioServiceLocal.setPlaylist(playlistLocal);
				audioServiceLocal.refreshPlaylist();
				audioServiceLocal.setAutoResume(false);
				Intent intent = new Intent(audioServiceLocal.getPlayAction(), null, this, audioServiceLocal.getClass());
				intent.putExtra("com.QuariBex.extra.TRACK_INDEX", track);
				startService(intent);
				this.trackTitleView = null;
				if (!this.serviceBound)
				{
		            this.bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * The same instance is used by both bindService calls and by unbindService in onStop. Android
	 * matches unbinding by connection object, so it must not be replaced.
	 */
	private ServiceConnection playerConnection = new LauncherServiceConnection(this);
    
    /**
     * Gives a new playlist to the service without disturbing playback of the same list. If the
     * service's list is neither identical to the current one nor matches the new one, nothing
     * changes. Otherwise the current index carries over: the old index if it still holds the
     * playing track, else the playing item's position in the new list, matched by item and then by
     * URI. The service state is also copied onto the new list. Example: the playing track moved
     * from index 3 to 5, so the new list's current index becomes 5.
     */
    void applyPlaylist(Playlist newPlaylist)
    {
    	if (audioService != null && newPlaylist != null)
    	{
	    	Playlist servicePlaylist = audioService.getPlaylist();
	    	if (servicePlaylist != null)
	    	{
	    		Playlist.resetShuffle();
	    		if (!servicePlaylist.isIdenticalTo(playlist))
	    		{
	    			if (!servicePlaylist.matches(newPlaylist))
	    			{
	    				// The service is playing some other list, which must not be overwritten.
	    				return;
	    			}
	    	        // Replace data while preserving the current track index if
	    	        // it's the same item.
	    	        int index = -1;
	    	        boolean haveIndex = false;
	    	    	int oldIndex = servicePlaylist.getCurrentIndex();
	    	    	if (oldIndex != -1)
	    	    	{
	    	    		AudioItem oldPlayingItem = servicePlaylist.getItem(oldIndex);
	    	    		if (AudioItem.isSameTrack(oldPlayingItem, audioService.getCurrentItem()))
	    	    		{
	    	    	    	index = oldIndex;
	    	    	    	haveIndex = true;
	    	    		}
	    	    	}
	    	    	if (!haveIndex)
	    	    	{
	    	    		AudioItem playingItem = audioService.getCurrentItem();
	    	    		if (playingItem != null)
	    	    		{
	    	    	    	index = newPlaylist.indexOf(playingItem);
	    	    		    if (index == -1)
	    	    		    {
	    	    		    	// Fall back on just matching the uri.
	    	    		    	index = newPlaylist.indexOfUri(playingItem.getUri());
	    	    		    }
	    	    		}
	    	    	}
	    	    	// Only a valid index is applied; otherwise the new list keeps its own current
	    	    	// index.
	    	    	if (newPlaylist.isValidIndex(index))
	    	    	{
	    	    		newPlaylist.setCurrentIndex(index);
	    	    	}
	    		}
	    		newPlaylist.setPlayerState(audioService.getState());
	    	}
	    	audioService.setPlaylist(newPlaylist);
	    	audioService.refreshPlaylist();
    	}
    }

    /**
     * The total-time view is looked up lazily and cached; if the layout lacks it, the call does
     * nothing.
     */
    private void setTotalTime(String formattedTime)
    {
    	if (this.totalTimeView == null)
    	{
    		this.totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if (this.totalTimeView != null)
    	{
    		this.totalTimeView.setText(formattedTime);
    	}
    }

	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException, so callers pass only these three.
	 */
	private String getRingtoneTypeName(int type)
	{
		String typeName = null;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	void setCurrentTime(String formattedTime)
	{
    	if (this.currentTimeView == null)
    	{
    		this.currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (this.currentTimeView != null)
    	{
    		this.currentTimeView.setText(formattedTime);
    	}
	}

	/**
	 * Records the text in statusText before touching the view. The title therefore survives
	 * recreation through onSaveInstanceState, and the receivers can compare against it even when
	 * the view is missing.
	 */
	final void setTrackTitle(String title)
	{
		this.statusText = title;
		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Builds a fresh playlist from the bundled folder with the stored modes and places it in the
	 * manager's static holder. It then starts the manager's expand action with the resource array
	 * ids and a request to save afterwards, and shows the progress indicator until
	 * PLAYLIST_EXPANDED or ERROR arrives. If building fails, a toast appears and the list is shown
	 * with the playlist the activity already has.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.QuariBex.Audio53924.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio53924_PlaylistManager.class);
		Playlist playlist = new PlaylistExpander(this).setPath("Audio53924/playlist_427888_408968_53924")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setActivityClassName(getClass().getName())
			.build();
		if (playlist != null)
		{
			Audio53924_PlaylistManager.setPlaylist(playlist);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio53924_track_files);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio53924_track_titles);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio53924_track_descriptions);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio53924_track_types);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", "Audio53924_playlist.json");
			intent.putExtra("com.QuariBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgressIndicator();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}

	/**
	 * Reads the preference and defaults to OFF when it is unset. Because getString is given a
	 * default and valueOf never returns null, the playlist and service fallbacks run only if
	 * getSharedPreferences returned null. A stored name that is not a RepeatMode constant makes
	 * valueOf throw.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.QuariBex.AudioActivity",
				MODE_PRIVATE);
    	if (prefs != null)
    	{
            repeatMode = RepeatMode.valueOf(prefs.getString(
            		"REPEAT_MODE",
            		RepeatMode.OFF.name()));
    	}
		if (repeatMode == null)
		{
			Playlist playlistLocal = this.playlist;
	    	if (playlistLocal != null)
	    	{
	    		repeatMode = playlistLocal.getRepeatMode();
	    	}
	    	else
	    	{
	    		AudioService audioServiceLocal = audioService;
	    		if (audioServiceLocal != null)
	    		{
	    	    	repeatMode = audioServiceLocal.getRepeatMode();
	    		}
	    		else
	    		{
	    			repeatMode = RepeatMode.OFF;
	    		}
	    	}
		}
    	return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default in both the preference
	 * and the final fallback.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode playlistMode = null;

    	SharedPreferences prefs = getSharedPreferences("com.QuariBex.AudioActivity",
				MODE_PRIVATE);
    	if (prefs != null)
    	{
            playlistMode = PlaylistMode.valueOf(prefs.getString(
            		"PLAYLIST_MODE",
            		PlaylistMode.SEQUENTIAL.name()));
    	}
    	if (playlistMode == null)
    	{
    		Playlist playlistLocal = this.playlist;
	    	if (playlistLocal != null)
	    	{
	    		playlistMode = playlistLocal.getPlaylistMode();
	    	}
	    	else
	    	{
	    		AudioService audioServiceLocal = audioService;
	    		if (audioServiceLocal != null)
	    		{
	    			playlistMode = audioServiceLocal.getPlaylistMode();
	    		}
	    		else
	    		{
	    			playlistMode = PlaylistMode.SEQUENTIAL;
	    		}
	    	}
    	}
    	return playlistMode;
	}

    /**
     * Posted on the seek bar by refreshPlayerUi one second later while the service is playing.
     */
    Runnable progressUpdater = new LauncherProgressUpdater(this);
	
	/**
	 * Stores the first visible row and its pixel offset so that updateListView can restore the
	 * scroll with setSelectionFromTop. It also stores the playlist's state and current track.
	 * These values go to the activity's own preferences, not the shared AudioActivity file that
	 * holds the modes.
	 */
	private void saveListPosition()
    {
    	int index = getListView().getFirstVisiblePosition();
    	View topView = getListView().getChildAt(0);
    	// With no visible child, such as an empty list, the offset is 0.
    	int top = (topView == null ? 0 : topView.getTop());
		
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putInt("listIndex", index);
    			editor.putInt("listTop", top);
    			Playlist playlistLocal = this.playlist;
    			if (playlistLocal != null)
    			{
        			editor.putString("playerState", playlistLocal.getPlayerState().name());
	    			editor.putInt("currentTrack", playlistLocal.getCurrentIndex());
    			}
    			editor.commit();
    		}
    	}
    }

   	/**
   	 * True when the service's playlist matches the activity's according to matches(), whether or
   	 * not audio is actually playing. It is false when either the service or the playlist is null.
   	 */
   	final boolean isServicePlayingPlaylist()
	{
   		boolean playing = false;
		AudioService audioServiceLocal = audioService;
		Playlist playlistLocal = playlist;
		if (audioServiceLocal != null && playlistLocal != null)
		{
			Playlist servicePlaylist = audioServiceLocal.getPlaylist();
			if (playlistLocal.matches(servicePlaylist))
			{
				playing = true;
			}
		}
		return playing;
	}

	void stopBlinking()
	{
		// After the ticker stops, the time view is forced visible so the blink cannot leave it
		// hidden. Nothing happens when the time view has not been looked up yet.
		if (blinkTicker != null && currentTimeView != null)
		{
	    	blinkTicker.stop();
	    	currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void startBlinking()
	{
		if (blinkTicker != null)
		{
			blinkTicker.start();
		}
	}

	void refreshModes()
	{
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

    /**
     * Driven by startBlinking and stopBlinking as the player pauses and resumes.
     */
    BlinkTicker blinkTicker = new BlinkTicker(new LauncherBlinkRunnable(this));

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as no
	 * radio. The result hides and refuses the ringtone option on devices without one.
	 */
	private boolean hasCellularRadio()
	{
		boolean hasCellularRadio = false;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			hasCellularRadio = true;
		}
		return hasCellularRadio;
	}

	/**
	 * When the service has a track, the share text uses the service's now-playing text, ignoring
	 * the no-track placeholder, plus a radio stream's URI. Otherwise it uses the activity's
	 * current item through buildNowPlayingText. If the text is still empty, it falls back to
	 * "listening to" with the app name.
	 */
	private Intent buildShareIntent()
	{
		String information = "";
		if (audioService != null &&
				audioService.hasTrack())
		{
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
			{
				information = getString(R.string.listening_to, trackTitle);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.isRadioStream())
			{
				if (information.length() > 0)
				{
					information += " ";
				}
				information += audioItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			AudioItem audioItem = playlist.getCurrentItem();
			information = buildNowPlayingText(audioItem);
		}
		if (information.length() == 0)
		{
			information = getString(R.string.listening_to,
					ActionBarHelper.getAppName(this, themeStyle));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, information);
		return intent;
	}
	
    /**
     * Replaces the refresh item with a spinner. If the menu is not built yet, progressPending
     * defers the spinner until onCreateOptionsMenu.
     */
    private void showProgressIndicator()
    {
    	if (this.refreshMenuItem != null)
    	{
    		this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		this.progressPending = false;
    	}
    	else
    	{
    		this.progressPending = true;
    	}
    }

	void resetSeekBar()
	{
		// The seek bar is looked up again when needed, because onStop clears the cached reference.
		if (this.seekBar == null)
		{
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
    /**
     * Also clears the pending flag, so a spinner requested before the menu existed is not shown
     * later.
     */
    final void hideProgressIndicator()
    {
    	if (this.refreshMenuItem != null)
    	{
    		this.refreshMenuItem.setActionView(null);
    	}
		this.progressPending = false;
    }

    /**
     * Looks the seek bar up afresh on each call. The bar is disabled when the service is absent or
     * on another list. Otherwise it takes the duration as its maximum and the position as its
     * progress; the service returns -1 for an unknown value, which is shown as 0:00. A new seek
     * listener is attached on every call, and the play/pause buttons follow isPlaying.
     */
    final void refreshPlayerUi()
    {
	    	SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
			this.seekBar = seekBar;
	    	if (seekBar != null)
	    	{
	    		// This code is all related to showing the current track
	    		// and its progress.
	    		if (this.audioService == null || !isServicePlayingPlaylist())
	    		{
	    			seekBar.setEnabled(false);
	    		}
	    		else
	    		{
	    			seekBar.setEnabled(true);
	    			if (this.audioService.hasTrack())
	    			{
	    				seekBar.setMax(audioService.getDuration());
	    				// The title is fetched from the service only when the cached view was
	    				// cleared, as playTrack and onStop do.
	    				if (this.trackTitleView == null)
	    				{
	    					setTrackTitle(this.audioService.getNowPlayingText());
	    				}
	    				int seekPosition = this.audioService.getPosition();
	    				if (seekPosition != -1)
	    				{
	    					seekBar.setProgress(seekPosition);
	    					String timeText = TimeFormatter.format(seekPosition);
	    					setCurrentTime(timeText);
	    				}
	    				else
	    				{
	    					seekBar.setProgress(0);
	    					setCurrentTime("0:00");
	    				}
	    				int duration = this.audioService.getDuration();
	    				if (duration != -1)
	    				{
	    					String timeText = TimeFormatter.format(duration);
	    					setTotalTime(timeText);
	    				}
	    				else
	    				{
	    					setTotalTime("0:00");
	    				}
	    				if (this.audioService.isPlaying())
	    				{
	    					// Update the progress bar again after 1 second.
	    					seekBar.postDelayed(progressUpdater, 1000);
	    				}
	    			}
	    			else
	    			{
	    				seekBar.setProgress(0);
	    			}
	    			seekBar.setOnSeekBarChangeListener(new LauncherSeekBarListener(this));
	    			updatePlayPauseButtons(audioService.isPlaying());
	    		}
	    	}
    }

	/**
	 * Play sends the activity's playlist to the service and plays its current index, or 0 when
	 * there is no playlist; pause and stop only send actions. Previous and next go through the
	 * service only when it holds this playlist. Otherwise they move the local current index and
	 * repaint the list, or show a toast when there is no playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.QuariBex.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isServicePlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isServicePlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.moveToNext(NextTrackReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Every mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				}
				else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
				// to OFF.
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

    /**
     * Inflates the controls into the stub, wires the click handlers, sets up the action bar and
     * background, and restores saved dialog and status state. It then obtains the playlist. If the
     * manager is idle, an expandable playlist is loaded asynchronously and any other playlist is
     * built at once from resources. If the manager is busy, no new request starts; the spinner is
     * shown while expanding, and the result arrives through the receiver registered in onStart.
     */
    @Override
   	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
    	ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    	if (musicControls != null)
    	{
    		musicControls.setLayoutResource(R.layout.music_controls);
    		// NO_ID keeps the inflated layout's own id instead of overwriting it.
    		musicControls.setInflatedId(View.NO_ID);
    		View inflatedView = musicControls.inflate();
    		if (inflatedView == null)
    		{
    			musicControls.setVisibility(View.GONE);
    		}
    		else
    		{
            	TextView trackTitle = (TextView)inflatedView.findViewById(R.id.track_title);
            	if (trackTitle != null)
            	{
	            	try
	            	{
		            	trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
	            	}
	            	catch (IllegalArgumentException e)
	            	{
	            		// Keep the default text color.
	            	}    				
            	}
    		}
    	}

        if (playButton == null)
        {
        	playButton = (ImageButton)findViewById(R.id.play);
        }                
        if (playButton != null)
        {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }                
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
        	prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
        	nextButton.setOnClickListener(this);
        }
        
        View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicator != null)
        {
        	shuffleIndicator.setOnClickListener(this);
        }
        View repeatIndicator = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicator != null)
        {
        	repeatIndicator.setOnClickListener(this);
        }

		if (this.themeStyle == -1)
		{
			this.themeStyle = ActionBarHelper.getNavigationMode(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setupActionBar(actionBar, false,
					themeHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.setupNavigation(this, actionBar, themeStyle);
		}

		ListView listView = getListView();
	    registerForContextMenu(listView);

		int backgroundImageResource = R.drawable.audio53924_background_image;
	    backgroundImage = (ImageView)findViewById(R.id.background_image);
	    if (backgroundImage != null)
	    {
	    	ImageLoader.loadImage(backgroundImage, getResources(),
	    			backgroundImageResource);
	    }

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null)
		{
			// ARGB colour: alpha 0x7F, about half opacity, over dark gray.
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}
	    
        // True when the track-info dialog was showing, or its lookup was pending, at the time the
        // state was saved.
        boolean restoringTrackInfo = false;
    	if (savedInstanceState != null)
    	{											
			this.showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			restoringTrackInfo = this.showingTrackInfo;
			this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(
					"GettingTrackInfo");
			if (this.pendingTrackInfoItem != null)
			{
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);
			// The title is shown again at once, before the service has reported anything.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				setTrackTitle(this.statusText);
			}
			this.progressPending = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
    	}

		// Only a fresh start may auto-play in updateListView.
		this.firstLoad = savedInstanceState == null;
		if (!Audio53924_PlaylistManager.isLoadingOrExpanding(this))
    	{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio53924_track_types,
					R.array.Audio53924_track_files);
	    	if (this.playlistExpandable)
	    	{
				this.needRefreshAction = true;
				// Reload unconditionally while restoring the track info;
				// otherwise accept a playlist up to one day old.
    			loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
	    	}
	    	else
	    	{
		    	this.playlist = new PlaylistExpander(this).setPath("Audio53924/playlist_427888_408968_53924")
		    		.setTrackResources(this, R.array.Audio53924_track_files,
						R.array.Audio53924_track_titles,
						R.array.Audio53924_track_descriptions,
						R.array.Audio53924_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setActivityClassName(getClass().getName())
					.build();
		 		updateListView(listView);
	    	}
    	}
    	else
    	{
    		// Recomputed only on a fresh start; after recreation the flags restored above are
    		// used.
    		if (savedInstanceState == null)
    		{
    			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio53924_track_types,
    					R.array.Audio53924_track_files);
    			this.needRefreshAction = playlistExpandable;
    		}

    		if (Audio53924_PlaylistManager.isExpanding(this))
    		{
    			showProgressIndicator();
    		}
	    }

		// Set the audio output to the media/music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycleHook.onCreate(this);
        StartupHelper.onCreate(this);
        
		// Records the rotation at creation time.
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		if (defaultDisplay != null)
		{
			this.lastRotation = defaultDisplay.getRotation();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
        // Kept here and applied in onResume, which then clears it so it is used only once.
        listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHook.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

    /**
     * Saving here records the list position each time the activity leaves the foreground.
     */
    @Override
	protected void onPause()
	{
		ActivityLifecycleHook.onPause(this);

    	super.onPause();
    	
        saveListPosition();
        
        configRetained = false;
	}

    /**
     * List scroll state carried from onRestoreInstanceState to onResume.
     */
    private Parcelable listState;
	/**
	 * Contents of the track-info dialog. They are saved and restored across recreation and shown
	 * by onPrepareDialog.
	 */
	boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The last text passed to setTrackTitle. The receivers compare it with no_track before
     * clearing the title.
     */
    String statusText;
    
    /**
     * Writes every key that onCreate and onRestoreInstanceState read back. TrackInfoScrollY is
     * refreshed only while the dialog is showing and its view exists. The pending lookup item is
     * saved so that a recreated activity knows a lookup was under way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	listState = getListView().onSaveInstanceState();
    	outState.putParcelable("listState", listState);
        if (this.pendingTrackInfoItem != null)
        {
        	outState.putParcelable("GettingTrackInfo",
        			this.pendingTrackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo",
        		this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(
            		R.id.scrollview);
            if (scrollView != null)
            {
            	this.trackInfoScrollY = scrollView.getScrollY();
	        	outState.putInt("TrackInfoScrollY",
	        			trackInfoScrollY);
            }
        	
        }
        outState.putString("TrackInfoTitle",
        		this.trackInfoTitle);
        outState.putString("TrackInfoAlbum",
        		this.trackInfoAlbum);
        outState.putString("TrackInfoArtist",
        		this.trackInfoArtist);
        outState.putString("TrackInfoYear",
        		this.trackInfoYear);
        outState.putString("TrackInfoShoutcast",
        		this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
        		this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
        		this.progressPending);
        outState.putBoolean("NeedRefreshAction",
        		this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
        		this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Persists an expandable playlist unless the manager is already saving or expanding. It
     * cancels background work, unbinds the service and unregisters all three receivers. It then
     * drops the cached views that setTrackTitle and refreshPlayerUi look up again.
     */
    @Override
    protected void onStop()
    {
		super.onStop();

    	if (this.playlistExpandable &&
    			!Audio53924_PlaylistManager.isSavingOrExpanding(this))
    	{
    		savePlaylist();
    	}
    	if (backgroundTask != null)
		{
			backgroundTask.cancel(true);
			backgroundTask = null;
		}
    	// Checking bindRequested as well covers a bind still in progress when the activity stops.
    	if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
    	if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

    	// Clearing these forces a fresh lookup after a restart, and the null trackTitleView makes
    	// refreshPlayerUi fetch the title again.
    	trackTitleView = null;
		seekBar = null;
		this.hideProgressIndicator();

		ActivityLifecycleHook.onStop(this);
    }

    /**
     * Counterpart to onStop. It binds when neither bound nor pending, creates and registers each
     * receiver only if it is null, and refreshes the player UI from the service's state.
     */
    @Override
    protected void onStart()
    {
		super.onStart();

		ActivityLifecycleHook.onStart(this);
		
		ActionBarHelper.updateNavigation(this.getSupportActionBar(), themeStyle);
		
		this.playerMode = PodcastPreferences.getPlayerMode(this);
    	if (!this.serviceBound && !this.bindRequested)
		{
    		this.bindRequested = true;
			Intent serviceIntent = new Intent("com.QuariBex.audio.action.START",
					null,
					Audio53924.this,
					AudioService.class);
			serviceIntent.putExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}

        if (this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.QuariBex.broadcast.STATE_CHANGED");
			filter.addAction("com.QuariBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.QuariBex.broadcast.POSITION_CHANGED");
			filter.addAction("com.QuariBex.broadcast.TRACK_CHANGED");
			filter.addAction("com.QuariBex.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    this.audioServiceReceiver = new Audio53924$AudioServiceReceiver(this);
		    if (this.audioServiceReceiver != null)
		    {
		    	registerReceiver(this.audioServiceReceiver, filter);
		    }
		}
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.QuariBex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.QuariBex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new Audio53924$SetRingtoneReceiver(this);
			if (this.setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.QuariBex.Audio53924.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.QuariBex.Audio53924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.QuariBex.Audio53924.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.QuariBex.Audio53924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.QuariBex.Audio53924.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    this.playlistManagerReceiver = new Audio53924$PlaylistManagerReceiver(this);
		    if (this.playlistManagerReceiver != null)
		    {
		    	registerReceiver(this.playlistManagerReceiver, filter);
		    }
		}
		refreshPlayerUi();
    }

    /**
     * The item whose info is being fetched. It is saved in onSaveInstanceState, and
     * onPrepareDialog starts the lookup from it.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running lookup; onDestroy cancels it.
     */
    TrackInfoTask trackInfoTask;

	/**
	 * The group id selects the action and the item id carries the list position, which listOffset
	 * turns into a playlist index. An item id of -1 goes straight to the superclass. Groups 1 to 4
	 * and 6 match the entries that onCreateContextMenu adds, and each handled group returns true
	 * even when its option is disabled.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		if (item.getItemId() == -1)
		{
		    return super.onContextItemSelected(item);
		}
	    int id = listOffset + item.getItemId();
	    int groupId = item.getGroupId();
	    switch (groupId)
	    {
		case 1:
			if (ringtoneMenuEnabled)
			{
				setAsSound(id, RingtoneManager.TYPE_RINGTONE);
			}
			return true;
		case 2:
			if (notificationMenuEnabled)
			{
				setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
			}
			return true;
		case 3:
			if (alarmMenuEnabled)
			{
				setAsSound(id, RingtoneManager.TYPE_ALARM);
			}
			return true;
		case 4:
			if (shareMenuEnabled)
			{
				Intent intent = null;
				Playlist playlistLocal = playlist;
				if (playlistLocal != null)
				{
					AudioItem audioItem = playlistLocal.getItem(id);
					if (audioItem != null)
					{
						String trackText = buildNowPlayingText(audioItem);
						if (trackText.length() == 0)
						{
							trackText = getString(R.string.listening_to,
									ActionBarHelper.getAppName(this, this.themeStyle));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackText);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
				{
					startActivity(intent);
				}
			}
			return true;
		// Stores the item and shows the getting-info progress dialog; onPrepareDialog starts the
		// lookup from pendingTrackInfoItem.
		case 6:
			Playlist playlistLocal = playlist;
			if (playlistLocal != null)
			{
				AudioItem trackItem = playlistLocal.getItem(id);
				if (trackItem != null)
				{
					trackItem.getTrackType().isLiveStream();
					pendingTrackInfoItem = trackItem;
					showDialog(3);
				}
			}
			return true;
		// Caches a track and autoplays it when done. Only cacheable, non-live items qualify. The
		// direct call is used when the cache service is set; otherwise an intent with the same
		// autoplay flag is sent.
		case 11:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null &&
						audioItem.isCacheable() &&
						!audioItem.getTrackType().isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.startDownload(audioItem.getUri(), false, true);
					}
					else
					{
						Intent intent = new Intent("com.QuariBex.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.QuariBex.extra.FROM_URI",
								audioItem.getUri());
						intent.putExtra("com.QuariBex.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
			}
			return true;
		// Same as the case above, but the autoplay flag is false.
		case 12:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null &&
						audioItem.isCacheable() &&
						!audioItem.getTrackType().isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.startDownload(audioItem.getUri(), false, false);
					}
					else
					{
						Intent intent = new Intent("com.QuariBex.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.QuariBex.extra.FROM_URI",
								audioItem.getUri());
						intent.putExtra("com.QuariBex.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;
		// Cancelling needs the cache service itself; there is no intent fallback.
		case 13:
			if (playlist != null &&
					audioCacheService != null)
			{
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null)
				{
					audioCacheService.cancelDownload(audioItem.getUri());
				}
			}
			return true;
		case 14:
			playTrack(id);
			return true;
		case 15:
			playTrack(id);
			return true;
		// Pause, stop and restart act only when the service holds this playlist and the chosen row
		// is its current track.
		case 16:
			AudioService audioServiceLocal = audioService;
			if (audioServiceLocal != null &&
					playlist != null)
			{
				if (playlist.matches(audioServiceLocal.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioServiceLocal.refreshPlaylist();
					audioServiceLocal.setAutoResume(false);
					Intent intent = new Intent(audioServiceLocal.getPauseAction(),
							null, this, audioServiceLocal.getClass());
					startService(intent);
				}
			}
			return true;
		case 17:
			audioServiceLocal = audioService;
			if (audioServiceLocal != null &&
					playlist != null)
			{
				if (playlist.matches(audioServiceLocal.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioServiceLocal.refreshPlaylist();
					audioServiceLocal.setAutoResume(false);
					Intent intent = new Intent(audioServiceLocal.getStopAction(),
							null, this, audioServiceLocal.getClass());
					startService(intent);
				}
			}
			return true;
		// For the current track, this rewinds playback to 0 and clears the saved progress in the
		// cache. For any other track, only the stored progress is reset. The list repaints if
		// anything changed.
		case 18:
			audioServiceLocal = audioService;
			boolean changed = false;
			if (audioServiceLocal != null &&
					playlist != null)
			{
				if (playlist.matches(audioServiceLocal.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioServiceLocal.refreshPlaylist();
					audioServiceLocal.setAutoResume(false);
					audioServiceLocal.seekTo(0);
					changed = true;
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getTrackKey(id), 0);
					}
				}
				else if (audioCacheService != null)
				{
					changed = true;
					audioCacheService.setProgress(playlist.getTrackKey(id), 0);
				}
			}
			if (changed)
			{
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			return true;
		// Deletes the cached file directly, or through an intent to AudioCacheService when the
		// cache service is not set.
		case 19:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteCachedFile(audioItem.getUri());
					}
					else
					{
						Intent intent = new Intent("com.QuariBex.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.QuariBex.extra.FROM_URI",
								audioItem.getUri());
						startService(intent);
					}
				}
			}
			return true;
	    }
	    return super.onContextItemSelected(item);
	}

	/**
	 * The menu item id is the raw list position, and onContextItemSelected adds listOffset back.
	 * Entries appear only for a valid index, the track-info entry only when the item exists, and
	 * the ringtone entry only with a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
	    super.onCreateContextMenu(menu, view, menuInfo);
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    AudioItem item = null;
        int id = listOffset + info.position;
        Playlist playlistLocal = playlist;
        if (playlistLocal != null)
        {
	    	if (playlistLocal.isValidIndex(id))
	    	{
        		item = playlistLocal.getItem(id);
        		if (item != null)
	            {
        			menu.setHeaderTitle(item.getTitle());
        			menu.add(6,
	    	                info.position,
	    	                0,
	    	                R.string.audio_context_menu_track_info);
	            }
        		else
        		{
        			menu.setHeaderTitle(R.string.audio_context_menu_title);
        		}

        		if (ringtoneMenuEnabled && hasCellularRadio())
	            {
		            menu.add(1,
    	                info.position,
    	                0,
    	                R.string.audio_context_menu_ringtone);
	            }
        		if (notificationMenuEnabled)
	            {
	            	menu.add(2,
			                info.position,
			                0,
			                R.string.audio_context_menu_notification_sound);
	            }
        		if (alarmMenuEnabled)
	            {
	            	menu.add(3,
			                info.position,
			                0,
			                R.string.audio_context_menu_alarm_sound);        	
	            }
        		if (shareMenuEnabled)
	            {
	            	menu.add(4,
			                info.position,
			                0,
			                R.string.audio_context_menu_share);        	
	            }
	    	}
        }
	}

    private ServiceConnection audioCacheConnection = new LauncherCacheConnection(this);
    
	/**
	 * Passes the playlist through the manager's static holder and asks the manager to write it to
	 * the same JSON file that loadPlaylist reads.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.QuariBex.Audio53924.PlaylistManager.action.SAVE", null, this, Audio53924_PlaylistManager.class);
		intent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", "Audio53924_playlist.json");
		Audio53924_PlaylistManager.setPlaylist(this.playlist);
		startService(intent);
	}
	
    /**
     * When an expandable playlist is shown again, an EXPANDED status triggers a new expansion and
     * a SAVED status reloads a file up to one day old. Any other status does nothing.
     */
    @Override
	protected void onRestart()
	{
		super.onRestart();

    	if (this.playlistExpandable)
    	{
        	ActivityLifecycleHook.onRestart();

    		PlaylistStatus status = Audio53924_PlaylistManager.getStatus(this);
    		if (status == PlaylistStatus.EXPANDED)
    		{
    		    expandPlaylist();    			
    		}
    		else if (status == PlaylistStatus.SAVED)
    		{
    	    	loadPlaylist(DateUtils.DAY_IN_MILLIS);
    		}
    	}
    }

	/**
	 * Ids passed to showDialog; the track-info entry of the context menu shows id 3.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Android keeps each managed dialog after creating it, and onPrepareDialog refills it on every
	 * show. The track-info view is stored in trackInfoView so that onPrepareDialog and
	 * onSaveInstanceState can read it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_ABOUT:
		{
    		dialog = AboutDialog.createDialog(this);
    		break;
		}
		case DIALOG_TRACK_INFO:
		{
			LayoutInflater factory = LayoutInflater.from(this);
	        trackInfoView = factory.inflate(
	                R.layout.audio_track_info, null);
	        dialog = new AlertDialog.Builder(this)
	            .setTitle(R.string.track_info_dialog_title)
	            .setView(trackInfoView)
	            .setPositiveButton(android.R.string.ok,
	            		new TrackInfoDismissListener(this))
		            .setOnCancelListener(
		            		new LauncherInfoCancelListener(this))
		            .create();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
		            		new TrackInfoProgressCancelListener(this));
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share provider receives the share intent as it stands when the menu is built. The
	 * refresh item is kept only when needRefreshAction is set, and a spinner requested earlier is
	 * shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareProviderEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
				actionProvider.setShareHistoryFileName("share_history.xml");
				actionProvider.setShareIntent(buildShareIntent());
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showProgressIndicator();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes; an unknown repeat
	 * mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int checkedId;
				switch (repeatMode)
				{
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle items return false as handled, so they also reach ActionBarHelper and the
	 * superclass. The repeat items count as handled only when a playlist exists. Refresh saves the
	 * list position before expanding, so the scroll can be restored afterwards.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
		case R.id.stop:
			if (this.audioService != null)
			{
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.goto_current_track:
			if (playlist != null)
			{
				AudioService audioServiceLocal = this.audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		// A tap plays the tapped row; a position that gives a negative index is ignored.
		int track = listOffset + position;
		if (track >= 0)
		{
			playTrack(track);
		}
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * For the track-info dialog, each field is filled from the trackInfo strings, and its heading,
	 * divider line and text are hidden when the value is empty; the title instead falls back to
	 * track_has_no_title. For the getting-info dialog, a background lookup starts for
	 * pendingTrackInfoItem: stream info for live streams, otherwise metadata from an asset or a
	 * local file. The lookup is kept in trackInfoTask so that onDestroy can cancel it. With no
	 * pending item, a DismissProgressRunnable is posted instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO)
		{
	        if (this.showingTrackInfo &&
	        		this.trackInfoView != null)
	        {
	    		{
	    	        TextView view = (TextView)trackInfoView.findViewById(
	                    R.id.title_text);
	    	        if (view != null)
	    	        {
		    	        if (this.trackInfoTitle != null &&
		    	        		this.trackInfoTitle.length() > 0)
		    	        {
		    	        	view.setText(this.trackInfoTitle);
		    	        }
		    	        else
		    	        {
		    	        	view.setText(getString(R.string.track_has_no_title));
		    	        }
	    	        }
	    		}
	    		{
	    	    	View artistHeadingView = trackInfoView.findViewById(
	                    R.id.artist_heading);
	    	    	View artistLineView = trackInfoView.findViewById(
	    		        R.id.artist_line);
	        		TextView view = (TextView)
	        				trackInfoView.findViewById(R.id.artist_text);
	    	        if (this.trackInfoArtist != null &&
	    	        		this.trackInfoArtist.length() > 0)
	    	        {
	    	        	if (artistHeadingView != null)
	    	        	{
	    	        		artistHeadingView.setVisibility(View.VISIBLE);
	    	        	}
	        	        if (artistLineView != null)
	        	        {
	        	        	artistLineView.setVisibility(View.VISIBLE);
	        	        }
	    	        	if (view != null)
	        	        {
	    	        		view.setText(this.trackInfoArtist);
	    	        		view.setVisibility(View.VISIBLE);
	        	        }
	    	        }
	    	        else
	    	        {
		    	        if (artistHeadingView != null)
		    	        {
		    	        	artistHeadingView.setVisibility(View.GONE);
		    	        }
		    	        if (artistLineView != null)
		    	        {
		    	        	artistLineView.setVisibility(View.GONE);
		    	        }
	    	        	if (view != null)
	        	        {
	    	        		view.setVisibility(View.GONE);
	        	        }
	    	        }
		    	}
	    		{
	    	    	View albumHeadingView = trackInfoView.findViewById(
	                    R.id.album_heading);
	    	    	View albumLineView = trackInfoView.findViewById(
	    		        R.id.album_line);
	        		TextView view = (TextView)
	        				trackInfoView.findViewById(R.id.album_text);
	    	        if (this.trackInfoAlbum != null &&
	    	        		this.trackInfoAlbum.length() > 0)
	    	        {
	    	        	if (albumHeadingView != null)
	    	        	{
	    	        		albumHeadingView.setVisibility(View.VISIBLE);
	    	        	}
	        	        if (albumLineView != null)
	        	        {
	        	        	albumLineView.setVisibility(View.VISIBLE);
	        	        }
	    	        	if (view != null)
	        	        {
	    	        		view.setText(this.trackInfoAlbum);
	    	        		view.setVisibility(View.VISIBLE);
	        	        }
	    	        }
	    	        else
	    	        {
		    	        if (albumHeadingView != null)
		    	        {
		    	        	albumHeadingView.setVisibility(View.GONE);
		    	        }
		    	        if (albumLineView != null)
		    	        {
		    	        	albumLineView.setVisibility(View.GONE);
		    	        }
	    	        	if (view != null)
	        	        {
	    	        		view.setVisibility(View.GONE);
	        	        }
	    	        }
		    	}
	    		{
	    	    	View albumYearHeadingView = trackInfoView.findViewById(
	                    R.id.year_heading);
	    	    	View albumYearLineView = trackInfoView.findViewById(
	    		        R.id.year_line);
	        		TextView view = (TextView)
	        				trackInfoView.findViewById(R.id.year_text);
	    	        if (this.trackInfoYear != null &&
	    	        		this.trackInfoYear.length() > 0)
	    	        {
	    	        	if (albumYearHeadingView != null)
	    	        	{
	    	        		albumYearHeadingView.setVisibility(View.VISIBLE);
	    	        	}
	        	        if (albumYearLineView != null)
	        	        {
	        	        	albumYearLineView.setVisibility(View.VISIBLE);
	        	        }
	    	        	if (view != null)
	        	        {
	    	        		view.setText(this.trackInfoYear);
	    	        		view.setVisibility(View.VISIBLE);
	        	        }
	    	        }
	    	        else
	    	        {
		    	        if (albumYearHeadingView != null)
		    	        {
		    	        	albumYearHeadingView.setVisibility(View.GONE);
		    	        }
		    	        if (albumYearLineView != null)
		    	        {
		    	        	albumYearLineView.setVisibility(View.GONE);
		    	        }
	    	        	if (view != null)
	        	        {
	    	        		view.setVisibility(View.GONE);
	        	        }
	    	        }
		    	}
	    		{
	    	    	View shoutcastHeadingView = trackInfoView.findViewById(
	                    R.id.shoutcast_heading);
	    	    	View shoutcastLineView = trackInfoView.findViewById(
	    		        R.id.shoutcast_line);
	        		TextView view = (TextView)
	        				trackInfoView.findViewById(R.id.shoutcast_text);
	    	        if (this.trackInfoShoutcast != null &&
	    	        		this.trackInfoShoutcast.length() > 0)
	    	        {
	    	        	if (shoutcastHeadingView != null)
	    	        	{
	    	        		shoutcastHeadingView.setVisibility(View.VISIBLE);
	    	        	}
	        	        if (shoutcastLineView != null)
	        	        {
	        	        	shoutcastLineView.setVisibility(View.VISIBLE);
	        	        }
	    	        	if (view != null)
	        	        {
	    	        		view.setText(this.trackInfoShoutcast);
	    	        		view.setVisibility(View.VISIBLE);
	        	        }
	    	        }
	    	        else
	    	        {
		    	        if (shoutcastHeadingView != null)
		    	        {
		    	        	shoutcastHeadingView.setVisibility(View.GONE);
		    	        }
		    	        if (shoutcastLineView != null)
		    	        {
		    	        	shoutcastLineView.setVisibility(View.GONE);
		    	        }
	    	        	if (view != null)
	        	        {
	    	        		view.setVisibility(View.GONE);
	        	        }
	    	        }
		    	}
	    		{
	    	    	View descriptionHeadingView = trackInfoView.findViewById(
	                    R.id.description_heading);
	    	    	View descriptionLineView = trackInfoView.findViewById(
	    		        R.id.description_line);
	        		TextView view = (TextView)
	        				trackInfoView.findViewById(R.id.description_text);
	    	        if (this.trackInfoDescription != null &&
	    	        		this.trackInfoDescription.length() > 0)
	    	        {
	    	        	if (descriptionHeadingView != null)
	    	        	{
	    	        		descriptionHeadingView.setVisibility(View.VISIBLE);
	    	        	}
	        	        if (descriptionLineView != null)
	        	        {
	        	        	descriptionLineView.setVisibility(View.VISIBLE);
	        	        }
	    	        	if (view != null)
	        	        {
	    	        		view.setText(this.trackInfoDescription);
	    	        		view.setVisibility(View.VISIBLE);
	                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
	                        		R.id.scrollview);
	                        if (scrollView != null)
	                        {
	                        	// Restore the scroll position from the view's
	                        	// message queue, after the text has been laid out.
	                        	scrollView.post(new LauncherScrollRunnable(this, scrollView));
	                        }
	        	        }
	    	        }
	    	        else
	    	        {
		    	        if (descriptionHeadingView != null)
		    	        {
		    	        	descriptionHeadingView.setVisibility(View.GONE);
		    	        }
		    	        if (descriptionLineView != null)
		    	        {
		    	        	descriptionLineView.setVisibility(View.GONE);
		    	        }
	    	        	if (view != null)
	        	        {
	    	        		view.setVisibility(View.GONE);
	        	        }
	    	        }
		    	}
	        }
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Grab the track info.
			AudioItem pendingItem = this.pendingTrackInfoItem;
			if (pendingItem != null)
			{
				if (pendingItem.getTrackType().isLiveStream())
				{
					this.pendingTrackInfoItem = pendingItem;
					LauncherStreamInfoListener listener = new LauncherStreamInfoListener(this, pendingItem);
					StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
					this.trackInfoTask = streamInfoTask;
					String trackUrl = pendingItem.getUri();
					streamInfoTask.execute(trackUrl);
				}
				else
				{
					this.pendingTrackInfoItem = pendingItem;
					FileInfoListener listener = new FileInfoListener(this, pendingItem);
					if (pendingItem.isAsset())
					{
						MetadataRetrieverTask backgroundTask = new MetadataRetrieverTask(listener);
						this.trackInfoTask = backgroundTask;
						try
						{
							String trackPath = pendingItem.getUri();
							Playlist playlistLocal = playlist;
							// The asset path is folder/uri; an empty folder leaves the URI as it
							// is.
							String audioFolder = (playlistLocal != null) ? playlistLocal.getFolder() : "Audio53924/playlist_427888_408968_53924";
							if (audioFolder != null && !"".equals(audioFolder))
							{
								trackPath = audioFolder + "/" + trackPath;
							}
							// An IOException from openFd clears the task and pending item, then
							// posts a LauncherTrackInfoRunnable for the item.
							AssetFileDescriptor fd = getAssets().openFd(trackPath);
							backgroundTask.execute(fd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.mainHandler != null)
							{
								this.mainHandler.post(new LauncherTrackInfoRunnable(this, pendingItem));
							}
						}
					}
					else
					{
						LocalInfoTask file = new LocalInfoTask(listener);
						this.trackInfoTask = file;
						file.execute(pendingItem.getUri());
					}
				}
			}
			else if (this.mainHandler != null)
			{
				this.mainHandler.post(new DismissProgressRunnable(this));
			}
		}
	}

	/**
	 * Not assigned a service in this class, and onDestroy sets it to null; the code here checks it
	 * for null before use.
	 */
	AudioService audioService;
}
