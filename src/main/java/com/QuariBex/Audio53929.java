/*
 * Runs a list screen that shows a playlist and drives a separately bound audio service through
 * intents. onCreate either builds the playlist from resource arrays or asks a playlist manager
 * service to load or expand it. The manager's results come back as broadcasts to
 * PlaylistManagerReceiver, which swaps in the playlist and pushes it to the service. onStart binds
 * the service through audioConnection and registers three receivers, and onStop unbinds and
 * unregisters them, so broadcast-driven UI updates happen only between those calls. Playback
 * commands go out as startService intents built from the bound service's action strings, while
 * shuffle and repeat modes are kept in shared preferences and copied onto both the activity's and
 * the service's playlists.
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
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class Audio53929 extends SherlockListActivity implements OnClickListener
{
	/**
	 * Shared by every instance; onCreate asks it whether the action bar shows home-as-up.
	 */
	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();

	/**
	 * -1 means not yet resolved; onCreate fills it once from the navigation mode, and it is later
	 * passed to the action bar helpers and the app-name lookups.
	 */
	int themeId = -1;

	private static boolean firstRun = true;

	/**
	 * Re-read from preferences on every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	/**
	 * Looked up lazily. playTrack and onStop set it to null, and updateProgress rewrites the title
	 * from the service whenever it is null.
	 */
	private TextView trackTitleView;
	private TextView totalTimeView;
	/**
	 * One toast is reused so that a new message replaces the text of the previous one instead of
	 * queueing another toast.
	 */
	private Toast toast = null;

	/**
	 * The track whose details dialog 3 is fetching; it is saved as GettingTrackInfo so a recreated
	 * activity can resume the fetch.
	 */
	AudioItem pendingTrackItem;
	private View trackInfoView;
	TrackInfoTask trackInfoTask;

	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
	 */
	private boolean needRefresh;
    /**
     * True when the playlist comes through the playlist manager; onRestart and onStop only talk to
     * the manager when it is set.
     */
    private boolean playlistExpandable;

	/**
	 * Records a spinner request made before refreshMenuItem existed; onCreateOptionsMenu applies
	 * it, and it survives recreation through the saved state.
	 */
	private boolean progressPending;
	private MenuItem refreshMenuItem;

	/**
	 * Scroll offset of the track info dialog, saved in onSaveInstanceState and restored in
	 * onCreate.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings fill dialog 2 in onPrepareDialog; an empty or null one hides that row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The list's saved state, held from onRestoreInstanceState until onResume applies it once.
	 */
	private Parcelable listState;
	/**
	 * Added to adapter positions to get playlist indices; at its initial value of 0 the two are
	 * equal.
	 */
	private int listOffset;

	/**
	 * Set when bindService is called, so onStart does not bind twice and onStop unbinds a bind
	 * that has not yet connected.
	 */
	private boolean bindRequested = false;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * These flags gate which context menu entries are added and whether a selected entry is acted
	 * on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled  = true;
	private boolean shareMenuEnabled = true;

	/**
	 * The last title passed to setTrackTitle, kept even when no title view exists; receivers
	 * compare it with the no-track text.
	 */
	String statusText;

	/**
	 * Package-visible, like the fields below it, so the receivers can drive it directly.
	 */
	BlinkTicker blinkTicker;
	AudioService audioService;
	AudioCacheService audioCacheService;
	SeekBar seekBar;
	TextView currentTimeView;
	boolean serviceBound = false;

	boolean cacheServiceBound;

	/**
	 * The activity's playlist; isPlayingCurrentPlaylist compares it with the service's playlist
	 * through matches.
	 */
	Playlist playlist;
	CacheStore cacheStore;
	/**
	 * When true, refreshListView starts track 0 if the service is idle or stopped on another
	 * playlist, then clears it.
	 */
	boolean needsSelection;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that builds the
	 * activity.
	 */
	private final Handler handler;
	private ImageView backgroundImage;
	boolean blinkShowsTime = false;
	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int displayRotation;

	private Audio53929$AudioServiceReceiver audioReceiver;

	boolean showingTrackInfo;

	private Audio53929$PlaylistManagerReceiver playlistReceiver;

	private Audio53929_CacheRefreshTask backgroundTask;

	private Audio53929$SetRingtoneReceiver ringtoneReceiver;

	private ServiceConnection audioConnection;

	private ServiceConnection cacheConnection;

	/**
	 * Posted on the seek bar with a 1000 ms delay by updateProgress while the service is playing.
	 */
	Runnable progressRunnable;

	/**
	 * Builds the helpers that call back into this activity before onCreate runs, so the
	 * connections and runnables exist before the first bind or post.
	 */
	public Audio53929()
	{
		blinkShowsTime = false;
		displayRotation = -1;
		handler = new Handler();
		blinkTicker = new BlinkTicker(new Audio53929_BlinkRunnable(this));
		progressRunnable = new Audio53929_ProgressUpdateRunnable(this);
		audioConnection = new Audio53929_AudioServiceConnection(this);
		cacheConnection = new Audio53929_CacheServiceConnection(this);
	}

	/**
	 * Builds the share text for a track. With a title, any non-empty artist, album and year are
	 * added in that order inside parentheses, so title "Song", artist "A" and year "1999" with no
	 * album give "Song (A, 1999)". A radio stream then gets a space and its URI. With no title
	 * only the URI is used. A null item yields the listening_to string formatted with "".
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String text = "";
		if(audioItem != null)
		{
			String title = audioItem.getTitle();
			if(title != null && title.length() > 0)
			{
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				text = title;
				if(hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if(hasArtist)
					{
						details = details + artist;
						if(hasAlbum)
							details = details + ", " + album;
						if(hasYear)
							details = details + ", " + year;
					} else
					if(hasAlbum)
					{
						details = details + album;
						if(hasYear)
							details = details + ", " + year;
					} else
					if(hasYear)
						details = details + year;
					text = details + ")";
				}
				if(audioItem.isRadioStream())
				{
					if(text.length() > 0)
						text = text + " ";
					text = text + audioItem.getUri();
				}
			} else
			{
				String location = audioItem.getUri();
				if(location != null && location.length() > 0)
					text = audioItem.getUri();
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Checks its preconditions in order: external storage mounted, a playlist, a valid index and
	 * an item, no live stream, and a phone when a ringtone is asked for. The first that fails
	 * shows a toast; if all pass, SetRingtoneService is started with the item, the playlist folder
	 * and the type.
	 */
	private void setTrackAsSound(int index, int ringtoneType)
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				// An invalid index leaves audioItem null, which takes the error toast below.
				if (playlist.isValidIndex(index))
				{
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null)
				{
					if (audioItem.getTrackType().isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.QuariBex.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.QuariBex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.QuariBex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * maxAgeMillis is passed on unchanged as the manager's maximum-age extra. The receiver
	 * registered in onStart handles the LOADED and NOT_LOADED broadcasts that come back.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.QuariBex.Audio53929.PlaylistManager.action.LOAD", null, this, Audio53929_PlaylistManager.class);
		intent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", "Audio53929_playlist.json");
		intent.putExtra("com.QuariBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
	 * scroll position stored by savePlaybackPosition. The scroll position is read through
	 * getPreferences, which is separate from the named preferences that hold the modes.
	 */
	void refreshListView(ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio53929));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				// Scrolls getListView(), not the listView argument, which is only checked for
				// null.
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (needsSelection && playlist != null && audioService != null)
			{
				// Computed before the idle check; a service that is stopped but still on this same
				// playlist is not restarted.
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isStopped() && !samePlaylist))
				{
					playTrack(0);
				}
				needsSelection = false;
			}
		}
	}

	// Hands the given playlist to the service, keeping the service's current track selected in it.
	void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Shuffle state is reset before the playlists are compared and handed to the
				// service.
				Playlist.resetShuffle();
				if (!servicePlaylist.isIdenticalTo(playlist))
				{
					// A service playlist that neither is identical to the activity's nor matches
					// the new one is left alone, and the method returns without calling the
					// service.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					// The service playlist's index is kept only while it still points at the
					// service's current item. Otherwise the item is looked up in the new playlist,
					// first as an item and then by URI, and -1 means it was not found.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							index = newPlaylist.indexOf(audioItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(audioItem.getUri());
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 fails this check, so the new playlist keeps its own current
					// index.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied even when the playlists are identical, so
				// the new playlist reports what the service is doing.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	void updateShuffleIndicator(PlaylistMode playlistMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			// Any mode other than SHUFFLE, including SEQUENTIAL, shows the off icon.
			switch (playlistMode)
			{
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;

				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;

				case SHUFFLE:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and, independently, to the service's playlist,
	 * then updates the icon, stores the mode name under PLAYLIST_MODE for getPlaylistMode, and
	 * shows any non-empty message.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.setPlaylistMode(mode);
			// The service playlist is reshuffled only when it is not already in the activity
			// playlist's order or there is no activity playlist, so two playlists sharing one
			// order are not shuffled twice.
			if (mode == PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getSharedPreferences("com.QuariBex.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			android.content.SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a later getPlaylistMode already sees the new
				// value.
				editor.commit();
			}
		}

		if (toastMessage != null)
		{ 
			if (toastMessage.length() > 0)
			{
				showToast(toastMessage);
			}
		}
	}

	void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
				// Unknown modes fall through to the OFF icon.
				default:
					// fall through

				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service itself and on the activity's playlist, then updates the icon
	 * and stores the name under REPEAT_MODE for getRepeatMode. A null or empty message shows no
	 * toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if(playlist != null)
		{
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.QuariBex.AudioActivity", Context.MODE_PRIVATE);
		if(preferences != null)
		{
			android.content.SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null)
		{
			if (toastMessage.length() > 0)
			{
				showToast(toastMessage);
			}
		}
	}

	/**
	 * Null or empty messages are dropped; otherwise the single cached toast gets the new text and
	 * is shown again.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	void updatePlayPauseButtons(boolean reportedPlaying)
	{
		// A playing report counts only while the service is on this activity's playlist, so a
		// service playing another playlist still shows the play button here.
		boolean playing = reportedPlaying && isPlayingCurrentPlaylist();

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		// Play and pause are set to opposite visibilities, so exactly one of them shows whenever
		// both views exist.
		if(playButton != null)
		{
			if(playing)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			if(playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the location is non-empty and a file exists at
	 * the path the service maps it to.
	 */
	final boolean isCached(String location)
	{
		return audioCacheService != null && location != null && location.length() > 0
				&& new File(audioCacheService.getFilePath(location)).exists();
	}

	/**
	 * Marks the track current, hands the playlist to the service and starts playback at that
	 * index. The adapter must already be set, because the item is read from it. With no service,
	 * only the playlist's index changes.
	 */
	void playTrack(int index)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem audioItem = (AudioItem)getListAdapter().getItem(index);
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.QuariBex.extra.TRACK_INDEX", index);

				startService(intent);

				// Clearing the cached view makes the next updateProgress rewrite the title from
				// the service.
				trackTitleView = null;

				// The first bind reuses the play intent; once bound, progress is refreshed
				// straight away.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateProgress();
				}
			}
		}
	}

	private void setTotalTime(String totalTimeString)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if(totalTimeView != null)
		{
			totalTimeView.setText(totalTimeString);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		switch(ringtoneType)
		{
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
		}
	}

	void setCurrentTime(String time)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if(currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is recorded even when no title view is found, so the title survives into the
	 * saved state.
	 */
	final void setTrackTitle(String title)
	{
		statusText = title;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds an empty playlist shell, without the track resources that onCreate supplies, and
	 * publishes it through the manager's static setter. It then sends the resource array ids so
	 * the manager can fill in the tracks, asks for a save after expanding and shows the refresh
	 * spinner. If the builder returns null, a toast is shown and the list is redrawn from the
	 * current playlist.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.QuariBex.Audio53929.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio53929_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistExpander(this).setPath("Audio53929/playlist_427888_408968_53929")
				.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
				.setActivityClassName(getClass().getName()).build();
		if (newPlaylist != null)
		{
			Audio53929_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio53929_track_files);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio53929_track_titles);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio53929_track_descriptions);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio53929_track_types);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", "Audio53929_playlist.json");
			intent.putExtra("com.QuariBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
	        refreshListView(getListView());
		}
	}

	/**
	 * The stored preference wins: with no stored value the default name gives RepeatMode.OFF.
	 * valueOf never returns null and throws on a stored name that is not a constant, so the
	 * playlist, service and OFF fallbacks are reached only when getSharedPreferences returns null.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.QuariBex.AudioActivity", Context.MODE_PRIVATE);
		if(preferences != null)
		{
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if(repeatMode == null)
		{
			if(playlist != null)
			{
				repeatMode = playlist.getRepeatMode();
			} else if(audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			} else
			{
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Works like getRepeatMode with SEQUENTIAL as the default, so a fresh install reads SEQUENTIAL
	 * from the default name.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode playlistMode = null;
		SharedPreferences preferences = getSharedPreferences("com.QuariBex.AudioActivity", Context.MODE_PRIVATE);
		if(preferences != null)
		{
			playlistMode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if(playlistMode == null)
		{
			if(playlist != null)
			{
				playlistMode = playlist.getPlaylistMode();
			} else if(audioService != null)
			{
				playlistMode = audioService.getPlaylistMode();
			} else
			{
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Stores the list's scroll position, meaning the first visible row and that row's top pixel
	 * offset, for example 5 and -20, which refreshListView replays as setSelectionFromTop(5, -20).
	 * It also stores the playlist's state and current index.
	 */
	private void savePlaybackPosition()
	{
		int listIndex = getListView().getFirstVisiblePosition();
		int listTop = 0;
		// With no rows shown, the top offset stays 0.
		View view = getListView().getChildAt(0);
		if(view != null)
		{
			listTop = view.getTop();
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null)
		{
			android.content.SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if(playlist != null)
				{
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True whenever the service's playlist matches the activity's, whatever the player state; it
	 * is false when either is missing.
	 */
	final boolean isPlayingCurrentPlaylist()
	{
		if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
			return true;
		return false;
	}

	/**
	 * Treats a null TelephonyManager as having a phone.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE counts as no phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With no track in the service, the text describes the activity playlist's current item.
	 * Otherwise it uses the service's now-playing text, unless that is empty or the no-track text,
	 * and appends the URI for a radio stream. Any remaining empty text falls back to the app name.
	 */
	private Intent createShareIntent()
	{
		String shareText = "";
		if(audioService == null || !audioService.hasTrack()) {
			if(playlist != null) {
				if(playlist.getCurrentIndex() != -1)
				{
					shareText = describeTrack(playlist.getCurrentItem());
				}
			}
		}else {
			String nowPlaying = audioService.getNowPlayingText();
			if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
			{
				shareText = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if(currentItem != null && currentItem.isRadioStream())
			{
				if(shareText.length() > 0)
					shareText = shareText + " ";
				shareText = shareText + currentItem.getUri();
			}
		}

		if (shareText.length() == 0)
		{
			shareText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		return shareIntent;
	}

	private void showRefreshProgress()
	{
		// Before onCreateOptionsMenu has run there is no item, so the request is kept in
		// progressPending and applied when the menu is built.
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else
		{
			progressPending = true;
		}
	}

	/**
	 * Clears the pending flag as well, so a spinner requested before the menu existed is not shown
	 * later.
	 */
	final void hideRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Always looks the seek bar up again, because onStop clears it. A position or duration of -1
	 * shows 0:00. The bar is enabled only while the service is on this playlist, and
	 * progressRunnable is reposted only while the service is playing.
	 */
	final void updateProgress()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if(trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if(duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					} else
					{
						setTotalTime("0:00");
					}
					if(audioService.isPlaying())
					{
						// Posting on the seek bar ties the runnable to the view currently in the
						// layout.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else
				{
					seekBar.setProgress(0);
				}
				// A new listener is installed on every call.
				seekBar.setOnSeekBarChangeListener(new ProgressSeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The SAVE intent carries only the filename, so the playlist is published through the
	 * manager's static setter before the service starts.
	 */
	final void savePlaylist()
	{
		Intent intent;
		intent = new Intent("com.QuariBex.Audio53929.PlaylistManager.action.SAVE", null, this, Audio53929_PlaylistManager.class);
		intent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", "Audio53929_playlist.json");
		Audio53929_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		return;
	}

	protected void onActivityResult(int requestCode, int requestResult, Intent data)
	{
		super.onActivityResult(requestCode, requestResult, data);
	}

	public void onBackPressed()
	{
		// The lifecycle hook runs before the default back handling.
		ActivityLifecycleHook.onBackPressed(this);
		super.onBackPressed();
	}

	public void onClick(View view)
	{
	    if(view != null) {
	        int id = view.getId();
	        RepeatMode repeatMode;
	        if(id == R.id.play)
	        {
            	    // Play hands the activity's playlist to the service first, then plays its
            	    // current index, or 0 when there is no playlist.
            	    if(audioService != null)
	            {
            		audioService.setPlaylist(playlist);
	                audioService.refreshPlaylist();
	                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                int trackIndex = 0;
	                if(playlist != null)
	                {
	                	trackIndex = playlist.getCurrentIndex();
	                }
	                intent.putExtra("com.QuariBex.extra.TRACK_INDEX", trackIndex);
	                intent.putExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
	                startService(intent);
	            }
	        } else
	        if(id == R.id.pause)
	        {
                if(audioService != null) {
	                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(pauseIntent);
                }
	        } else
	        if(id == R.id.stop)
	        {
                if(audioService != null) {
	                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(stopIntent);
                }
	        } else
	        if(id == R.id.prev)
	        {
                // When the service is not on this playlist, previous and next only move the
                // activity playlist's selection and redraw the list. isPlayingCurrentPlaylist
                // being true guarantees audioService is non-null in the final branch.
                boolean playingcurrent = isPlayingCurrentPlaylist();
	            boolean playlistIsNotNull = playlist != null;
	            if(!playingcurrent && playlistIsNotNull)
	            {
	                playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if(adapter != null)
			adapter.notifyDataSetChanged();
	            } else if(!playingcurrent && !playlistIsNotNull) {
		            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            } else {
		            Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		            startService(previousIntent);
	            }
	        } else
	        if(id == R.id.next)
	        {
                boolean playingcurrent = isPlayingCurrentPlaylist();
	            boolean playlistIsNotNull = playlist != null;
	            if(!playingcurrent && playlistIsNotNull) {
		            playlist.moveToNext(NextTrackReason.MANUAL);
		            BaseAdapter adapter = (BaseAdapter) getListAdapter();
		            if(adapter != null)
			    adapter.notifyDataSetChanged();
	            } else if(!playingcurrent && !playlistIsNotNull) {
		            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            } else {
		            Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		            startService(nextIntent);
	            }
	        } else
	        if(id == R.id.indicator_shuffle_box)
	        {
			    // Toggles between the two modes, so any mode other than SEQUENTIAL turns shuffle
			    // off.
			    PlaylistMode playlistMode = getPlaylistMode();
                if(playlistMode == PlaylistMode.SEQUENTIAL)
		        {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else
                {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
	        } else
	        if(id == R.id.indicator_repeat_box)
	        {
	            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
	            // step.
	            repeatMode = getRepeatMode();
	            switch(repeatMode)
	            {
		        default:
		        break;

                    case OFF:
		        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		        break;

		    case ONE_TRACK:
		        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		        break;

                    case ALL_TRACKS:
		        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
		        break;
	            }
	        }
	    }
	}

	/**
	 * The item id is the list position that onCreateContextMenu stored, and adding listOffset
	 * turns it into a playlist index. The group id picks the action; an unknown group or an id of
	 * -1 goes to the superclass, and every other group returns true.
	 */
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
	{
		int index = menuItem.getItemId();
		if(index != -1)
		{
			index += listOffset;
			switch (menuItem.getGroupId())
			{
				default:
					return super.onContextItemSelected(menuItem);

				case 1:
					if (ringtoneEnabled)
					{
						setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;

				case 2:
					if (notificationEnabled)
					{
						setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;

				case 3:
					if (alarmEnabled)
					{
						setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
					}
					break;

				case 4:
					if (shareEnabled)
					{
						Intent intent = null;
						String text;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								text = describeTrack(audioItem);
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

					break;

				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.getTrackType().isLiveStream();
							// Dialog 3's onPrepareDialog reads pendingTrackItem to start the
							// fetch, so it must be set before showDialog.
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;

				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						// Only cacheable tracks that are not live streams are downloaded. A bound
						// cache service is called directly; otherwise the download is requested
						// through an intent, with autoplay set here and left off in group 12.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.getUri(), false, true);
							}
							else
							{
								Intent intent = new Intent("com.QuariBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.QuariBex.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.QuariBex.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;

				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.getUri(), false, false);
							}
							else
							{
								Intent intent = new Intent("com.QuariBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.QuariBex.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.QuariBex.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13:
					// Cancelling needs a bound cache service, since there is no intent fallback.
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;

				case 14:
					playTrack(index);
					break;

				case 15:
					playTrack(index);
					break;

				case 16:
					if (audioService != null)
					{
						if (playlist != null)
						{
							if (playlist.matches(audioService.getPlaylist()))
							{
								// Pause, and stop in group 17, act only on the track the service
								// is currently on in this same playlist.
								if (playlist.isCurrentIndex(index))
								{
									audioService.refreshPlaylist();
									audioService.setAutoResume(false);
									Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(intent);
								}
							}
						}
					}
					break;

				case 17:
					if (audioService != null)
					{
						if (playlist != null)
						{
							if (playlist.matches(audioService.getPlaylist()))
							{
								if (playlist.isCurrentIndex(index))
								{
									audioService.refreshPlaylist();
									audioService.setAutoResume(false);
									Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(intent);
								}
							}
						}
					}
					break;

				case 18:
					if (audioService != null && playlist != null)
					{
						boolean deleted = false;
						// For the track that is playing, the service also seeks to 0. For any
						// other track, only the stored cache progress is reset, which needs a
						// bound cache service. The list is redrawn only if something changed.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.refreshPlaylist();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getTrackKey(index), 0);
							}
							deleted = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getTrackKey(index), 0);
							deleted = true;
						}

						if (deleted)
						{
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							// Deletion uses the bound cache service when there is one and
							// otherwise falls back to a DELETE intent.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.getUri());
							}
							else
							{
								Intent intent = new Intent("com.QuariBex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.QuariBex.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;
			}
			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.audio_list);
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if(viewStub != null) {
		    viewStub.setLayoutResource(R.layout.music_controls);
		    // With NO_ID, the inflated controls keep the id from their own layout, so the play,
		    // pause and other buttons are found below.
		    viewStub.setInflatedId(View.NO_ID);
		    View view = viewStub.inflate();
		    if(view == null)
			    viewStub.setVisibility(View.GONE);
	else
	{
		TextView textView = (TextView)view.findViewById(R.id.track_title);
		if(textView != null)
			try
			{
				// A parse failure is swallowed, leaving the default color.
				textView.setTextColor(ColorParser.parseColor("#bebebe"));
			}
			catch(IllegalArgumentException e) { }
	}
        }
        // Stop has no listener set here, so the stop branch of onClick is not reached from these
        // controls.
        if(playButton == null) {
	        playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
	        playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
	        pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
	        pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
	        prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
	        nextButton.setOnClickListener(this);
        }
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if(shuffleBox != null) {
	        shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if(repeatBox != null) {
	        repeatBox.setOnClickListener(this);
        }
        if(themeId == -1) {
		    themeId = ActionBarHelper.getNavigationMode(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            boolean useHomeAsUp = themeHelper.shouldUseHomeAsUp(this, "classic");
            ActionBarHelper.setupActionBar(actionBar, false, useHomeAsUp);
            ActionBarHelper.setupNavigation(this, actionBar, themeId);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if(backgroundImage != null) {
	        ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio53929_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if(frosting != null) {
	    frosting.setBackgroundColor(0x7f333333);
        }
        boolean showTrackInfo = false;
        // A pending track info fetch marks showTrackInfo, which together with showingTrackInfo
        // forces a fresh playlist load below.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
            	showTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        needsSelection = false;
        // Nothing is started while the manager is still loading or expanding; only the flags are
        // restored and the spinner is shown if an expansion is running. Otherwise an expandable
        // playlist is loaded with a one-day maximum age, or 0 when track info is showing or
        // pending, and a fixed playlist is built from the resource arrays and shown at once.
        if(!Audio53929_PlaylistManager.isLoadingOrExpanding(this))
        {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio53929_track_types, R.array.Audio53929_track_files);
	        if(playlistExpandable) {
                needRefresh = true;
		        long maxAgeMillis = 0L;
		        if(!showingTrackInfo && !showTrackInfo)
			maxAgeMillis = DateUtils.DAY_IN_MILLIS;
		        loadPlaylist(maxAgeMillis);
	        } else {
                playlist = new PlaylistExpander(this).setPath("Audio53929/playlist_427888_408968_53929")
                        .setTrackResources(this, R.array.Audio53929_track_files, R.array.Audio53929_track_titles, R.array.Audio53929_track_descriptions, R.array.Audio53929_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
                        .setActivityClassName(getClass().getName()).build();
		        refreshListView(listView);
	        }
        } else {
            // Only a fresh start recomputes the flags; after recreation they come from the bundle.
            if(bundle == null) {
                needRefresh = Playlist.isExpandable(this, R.array.Audio53929_track_types, R.array.Audio53929_track_files);
                playlistExpandable = needRefresh;
            }
            if(Audio53929_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleHook.onCreate(this);
        ActivityHelper.init(this);
        // Records the rotation at creation time.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
	    displayRotation = display.getRotation();
        }
    }

	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
	{
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)contextMenuInfo;
		int position = menuInfo.position;
		// Menu item ids store the raw list position, and onContextItemSelected adds listOffset
		// back.
		int index = listOffset + position;
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					contextMenu.setHeaderTitle(audioItem.getTitle());
					// Track info is offered only when the item exists, while the sound and share
					// entries depend only on a valid index and the flags.
					contextMenu.add(6, menuInfo.position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry is left out on devices without a phone, matching the check in
				// setTrackAsSound.
				if (ringtoneEnabled && hasCellularPhone())
				{
					contextMenu.add(1, menuInfo.position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled)
				{
					contextMenu.add(2, menuInfo.position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled)
				{
					contextMenu.add(3, menuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled)
				{
					contextMenu.add(4, menuInfo.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Id 0 is the about dialog, 2 is the track info dialog, whose view is kept in trackInfoView so
	 * onPrepareDialog can fill it, and 3 is the cancellable progress dialog shown while details
	 * are fetched.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
		case 0:
			dialog = AboutDialog.createDialog(this);
			break;

		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new Audio53929_DialogClickListener(this));
			builder.setOnCancelListener(new Audio53929_DialogCancelListener(this));
			dialog = builder.create();
			break;

		case 3:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			((ProgressDialog)dialog).setOnCancelListener(new TaskCancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareMenuEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null)
			{
				// The share intent is built once, when the menu is created.
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				shareActionProvider.setShareIntent(createShareIntent());
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only when needRefresh is set, and any spinner requested before
		// the menu existed is shown on it now.
		if(needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressPending)
				showRefreshProgress();
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	protected void onDestroy()
	{
		ActivityLifecycleHook.onDestroy(this);
		super.onDestroy();
		// Cancels an info fetch still running so it stops once the activity is gone, and drops the
		// references the activity held.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if(backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			// Clears both the image and the background drawables, so the view no longer holds
			// them.
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		int index = listOffset + position;
		// The index is checked for a negative value only; playTrack reads the item from the
		// adapter.
		if(index >= 0)
			playTrack(index);
		super.onListItemClick(listView, view, position, id);
	}

	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		switch(menuItem.getItemId())
		{

		case R.id.stop:
			if(audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved first, so refreshListView can restore it once the
			// expanded playlist arrives.
			savePlaybackPosition();
			expandPlaylist();
			handled = true;
			break;

		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			// Shuffle items report unhandled, so the action bar helper and the superclass still
			// see them.
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			// Without a playlist, the repeat items are left to the helper and the superclass.
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			if(playlist != null)
			{
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		return handled || ActionBarHelper.handleOptionsItem(this, menuItem) || super.onOptionsItemSelected(menuItem);
	}

	protected void onPause()
	{
		ActivityLifecycleHook.onPause(this);
		super.onPause();
		// Saves the scroll position on every pause, so refreshListView can restore it later.
		savePlaybackPosition();
		retainingInstance = false;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {

	    super.onPrepareDialog(id, dialog);
	    // Dialog 2 is filled only while showingTrackInfo is set. Each optional field shows its
	    // heading, line and text when non-empty and hides all three otherwise.
	    if(id == 2) {
            if(showingTrackInfo && trackInfoView != null)
		    {
		        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
		        if(titleText != null)
		        {
			        if(trackInfoTitle != null && trackInfoTitle.length() > 0)
				        titleText.setText(trackInfoTitle);
                    else
				        titleText.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new text is laid out.
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Audio53929_ScrollRunnable(this, scrollView));
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
	    } else if(id == 3)
        {
            // Dialog 3 starts the fetch that matches the track type: stream info for live streams,
            // a metadata retriever on an asset file descriptor for assets, and a local lookup for
            // anything else. Without a pending item, an error runnable is posted instead.
            AudioItem audioItem = pendingTrackItem;
	        if(audioItem != null)
	        {
                if(audioItem.getTrackType().isLiveStream())
                {
                    pendingTrackItem = audioItem;
                    Audio53929_MetadataDialogListener metadataDialogListener = new Audio53929_MetadataDialogListener(this, audioItem);
                    StreamInfoTask streamInfoTask = new StreamInfoTask(metadataDialogListener);
                    trackInfoTask = streamInfoTask;
                    String location = audioItem.getUri();
		    streamInfoTask.execute(new String[] { location });
		} else         {
                    pendingTrackItem = audioItem;
        	    InfoDialogListener infoDialogListener = new InfoDialogListener(this, audioItem);
        	    if(audioItem.isAsset())
		    {
                        MetadataRetrieverTask metadataRetrieverTask = new MetadataRetrieverTask(infoDialogListener);
                        trackInfoTask = metadataRetrieverTask;
                        try
                        {
                            String location = audioItem.getUri();
                            String folder = (playlist != null) ? playlist.getFolder() : "Audio53929/playlist_427888_408968_53929";
                            // The asset path is folder/location, for example folder F and location
                            // a.mp3 give F/a.mp3. A null or empty folder uses the location alone.
                            String filename = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                            metadataRetrieverTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        } catch(IOException e)
                        {
				        e.printStackTrace();
				        // When opening the asset fails, the task and the pending item are cleared
				        // and the info dialog is still posted with the item's own fields.
				        trackInfoTask = null;
				        pendingTrackItem = null;
				        if(handler != null)
                                                handler.post(new ShowInfoRunnable(this, audioItem));
                        }
		    } else         {
		        LocalInfoTask localInfoTask = new LocalInfoTask(infoDialogListener);
		        trackInfoTask = localInfoTask;
                        String location = audioItem.getUri();
			localInfoTask.execute(new String[] { location });
		    }
			}
		    } else
            if(handler != null) {
	        Runnable runnable = new Audio53929_TrackInfoErrorRunnable(this);
			handler.post(runnable);
		    }
        }
        return;
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null)
			{
				PlaylistMode playlistMode = getPlaylistMode();
				// The checked shuffle and repeat items follow the stored modes each time the menu
				// is shown; an unknown repeat mode checks the off item.
				if(playlistMode == PlaylistMode.SEQUENTIAL)
				{
					MenuItem offItem = subMenu.findItem(R.id.shuffle_mode_off);
					if(offItem != null)
						offItem.setChecked(true);
				} else
				{
					MenuItem onItem = subMenu.findItem(R.id.shuffle_mode_on);
					if(onItem != null)
						onItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if(repeatSubmenu != null) {
				RepeatMode repeatMode = getRepeatMode();

			    MenuItem checkedItem;
		            switch(repeatMode)
		            {
                        case OFF:
			            checkedItem = repeatSubmenu.findItem(R.id.repeat_mode_off);
		                break;

		                case ONE_TRACK:
                            checkedItem = repeatSubmenu.findItem(R.id.repeat_mode_single);
		                break;

                        case ALL_TRACKS:
                            checkedItem = repeatSubmenu.findItem(R.id.repeat_mode_all);
		            break;

		        default:
		            checkedItem = repeatSubmenu.findItem(R.id.repeat_mode_off);
		            break;
                    }
			    if(checkedItem != null)
			        checkedItem.setChecked(true);
		    }
	    }
	    return super.onPrepareOptionsMenu(menu);
	}

	protected void onRestart()
	{
		super.onRestart();
		// Only manager-backed playlists are refreshed on restart: an EXPANDED status expands
		// again, a SAVED status reloads with a one-day maximum age, and any other status does
		// nothing.
		if (playlistExpandable)
		{
			ActivityLifecycleHook.onRestart();
			PlaylistStatus playlistStatus = Audio53929_PlaylistManager.readStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else
			if(playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
		// The list state is applied in onResume rather than here.
		listState = bundle.getParcelable("listState");
	}

	protected void onResume()
	{
	    super.onResume();
	    // Applied once and then cleared, so later resumes keep the user's current scroll.
	    if(listState != null) {
		    ListView listView = getListView();
		    listView.onRestoreInstanceState(listState);
		    listState = null;
	    }
	    ActivityLifecycleHook.onResume(this);
	}

	public Object onRetainNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The keys here must match those read in onCreate. The dialog's scroll offset is refreshed
	 * only while track info is showing; otherwise the last value stays in the field.
	 */
	public void onSaveInstanceState(Bundle bundle)
	{
        super.onSaveInstanceState(bundle);
        listState = getListView().onSaveInstanceState();
        bundle.putParcelable("listState", listState);
        if(pendingTrackItem != null) {
	    bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo)
        {
            View view;
            if(trackInfoView != null)
            {
                view = trackInfoView.findViewById(R.id.scrollview);
                if(view != null)
                {
                    trackInfoScrollY = view.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
	}

	protected void onStart()
	{
		super.onStart();
		ActivityLifecycleHook.onStart(this);
		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.updateNavigation(actionBar, themeId);
		playerMode = PodcastPreferences.getPlayerMode(this);
		// Binds once per start; bindRequested blocks a second bind before the connection reports
		// back.
		if(!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.QuariBex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter intentFilter;
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// clears the field, so repeated starts never register twice.
		if(audioReceiver == null)
		{
			intentFilter = new IntentFilter("com.QuariBex.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.QuariBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.QuariBex.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.QuariBex.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.QuariBex.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new Audio53929$AudioServiceReceiver(this);
			if (audioReceiver != null)
			{ 
				registerReceiver(audioReceiver, intentFilter);
			}
		}
		if(ringtoneReceiver == null)
		{
			intentFilter = new IntentFilter("com.QuariBex.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.QuariBex.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new Audio53929$SetRingtoneReceiver(this);
			if(ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if(playlistReceiver == null)
		{
			intentFilter = new IntentFilter("com.QuariBex.Audio53929.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.QuariBex.Audio53929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.QuariBex.Audio53929.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.QuariBex.Audio53929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.QuariBex.Audio53929.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new Audio53929$PlaylistManagerReceiver(this);
			if(playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Brings the seek bar and buttons up to date with whatever the service is doing when the
		// screen becomes visible.
		updateProgress();
	}

	protected void onStop()
	{
		super.onStop();
		// Skipped while the manager is already saving or expanding.
		if(playlistExpandable && !Audio53929_PlaylistManager.isSavingOrExpanding(this)) {
		    this.savePlaylist();
	    }
	    if(backgroundTask != null) {
		    backgroundTask.cancel(true);
		    backgroundTask = null;
	    }
	    // A bind that is still pending is released too, and both flags are reset so the next
	    // onStart binds again.
	    if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(audioReceiver != null) {
		    unregisterReceiver(audioReceiver);
		    audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are cleared so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityLifecycleHook.onStop(this);
	}

	protected void onUserLeaveHint()
	{
	}
}
