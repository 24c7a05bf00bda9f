/*
 * A list activity that shows a playlist of audio tracks and drives a bound AudioService for
 * playback. onStart binds to the service and registers three broadcast receivers, which push
 * state, position and text changes back into the seek bar, time labels, title and play/pause
 * buttons; onStop undoes both. An expandable playlist comes from Audio53883_PlaylistManager
 * (loaded from a JSON file or expanded from resource arrays) through a static holder and
 * broadcasts; otherwise it is built directly from the resource arrays. Shuffle and repeat modes
 * are kept in shared preferences and copied to both the activity's playlist and the service's.
 * Context menu items on list rows set ringtones, share, show track info, manage cached downloads
 * and control playback.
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

public class Audio53883 extends SherlockListActivity implements View.OnClickListener {
	private static boolean sEnabled = true;
	/**
	 * Shared by every instance; its shouldUseHomeAsUp result decides the home-as-up setting of the
	 * action bar in onCreate.
	 */
	private static HomeAsUpHelper sThemeHelper = new HomeAsUpHelper();
	/**
	 * Running track info lookup, kept so onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info was requested. It is saved as GettingTrackInfo so a recreated activity can
	 * repeat the lookup, and its presence sets fromRestart in onCreate.
	 */
	AudioItem trackInfoItem;
	/**
	 * True when the resource arrays can be expanded by the playlist manager. The playlist then
	 * goes through that service, is saved in onStop and is refreshed in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a create without saved state; refreshList clears it once it has decided
	 * whether to start track 0.
	 */
	boolean firstLoad;
	private boolean configurationRetained;
	/**
	 * Scroll state from the saved bundle, applied once in onResume and then dropped.
	 */
	private Parcelable listState;
	/**
	 * Refresh action from the options menu; null while the menu is not built or the action was
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress is requested before the refresh action exists; onCreateOptionsMenu shows
	 * it then, and it survives recreation through the saved state.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps a refresh action; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * -1 until onCreate reads the navigation mode; passed to the action bar helpers and to the app
	 * name lookup.
	 */
	int themeIndex = -1;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, saved with the state and zeroed by
	 * resetTrackInfoScrollY.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track info dialog is meant to show; onPrepareDialog fills its fields only
	 * then.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. The receivers
	 * compare it with the no_track text, and it is saved with the state.
	 */
	String statusText;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	TextView timeCurrent;
	SeekBar seekBar;
	private TextView trackTitle;
	private TextView timeTotal;
	private PlayerMode playbackSource = PlayerMode.STREAM;
	private Toast statusToast = null;
	/**
	 * Added to list positions to get playlist indexes. Nothing in this class assigns it, so it
	 * stays 0 and rows map directly to indexes.
	 */
	private int playlistOffset;
	Playlist playlist;
	CacheStore cacheStore;
	private Audio53883_CacheRefreshTask backgroundTask;
	private Audio53883$AudioServiceReceiver audioServiceReceiver;
	private Audio53883$SetRingtoneReceiver ringtoneReceiver;
	private Audio53883$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Player service; null until assigned and again after onDestroy, so most callers check it
	 * first.
	 */
	AudioService audioService;
	/**
	 * Cache service; when null, cache actions fall back to intents sent to AudioCacheService.
	 */
	AudioCacheService audioCacheService;
	boolean cacheServiceBound;
	/**
	 * Together with serviceBinding this keeps onStart from binding twice. playTrack also binds
	 * when no connection is up, and onStop unbinds if either flag is set.
	 */
	boolean serviceConnected = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean blinkShowsTime = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it run there.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private ServiceConnection playerConnection = new Audio53883_AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
	/**
	 * Makes the current time blink while paused; started by startBlinking and stopped by
	 * stopBlinking.
	 */
	BlinkTicker blinkTicker = new BlinkTicker(new VisibilityToggler(this));
	/**
	 * updateSeekBar posts it on the seek bar one second later while the service is playing.
	 */
	Runnable seekUpdater = new ProgressUpdater(this);

    /**
     * Asks the playlist manager service to load Audio53883_playlist.json, passing maxAgeMillis as
     * the oldest acceptable age. onCreate passes 0 when track info is being shown or looked up,
     * and one day otherwise. The playlist manager receiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED results.
     */
    private void loadPlaylist(long maxAgeMillis) {
    	Intent loadIntent = new Intent("com.QuariBex.Audio53883.PlaylistManager.action.LOAD", null, Audio53883.this, Audio53883_PlaylistManager.class);
    	loadIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", "Audio53883_playlist.json");
    	loadIntent.putExtra("com.QuariBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
    }

    /**
     * Builds the share text for one item. Artist, album and year go in parentheses after the
     * title, joined by commas and skipping empty ones: title Song, artist A, no album and year
     * 1999 give Song (A, 1999). A radio stream with a title also gets a space and its URI. Without
     * a title only the URI is used, and a null item gives empty text. Either way the result is
     * wrapped in the listening_to string.
     */
    private String formatTrackText(AudioItem audioItem) {
    	String text;
    	if (audioItem != null) {
    		text = audioItem.getTitle();
    		if (text != null && text.length() > 0) {
    			String artist = audioItem.getArtist();
    			String album = audioItem.getAlbum();
    			String year = audioItem.getYear();
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			if (hasArtist || hasAlbum || hasYear) {
    				String details = text + " (";
    				if (hasArtist) {
    					details = details + artist;
    					if (hasAlbum) details = details + ", " + album;
    					if (hasYear) details = details + ", " + year;
    				}
    				else if (hasAlbum) {
    					details = details + album;
    					if (hasYear) details = details + ", " + year;
    				}
    				else if (hasYear) {
    					details = details + year;
    				}
    				text = details + ")";
    			}
    			if (audioItem.isRadioStream()) {
    				if (text.length() > 0) text = text + " ";
    				text = text + audioItem.getUri();
    			}
    		}
    		else {
    			String uri = audioItem.getUri();
    			if (uri != null && uri.length() > 0) text = audioItem.getUri();
    			else text = "";
    		}
    	}
    	else {
    		text = "";
    	}
    	return getString(R.string.listening_to, text);
    }

    /**
     * The checks run in order, and each failure shows a long toast and returns: storage mounted,
     * playlist present, valid index, not a live stream, and a phone radio for TYPE_RINGTONE. Only
     * then does SetRingtoneService get the item, its playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
	    String state = Environment.getExternalStorageState();
	    if (!Environment.MEDIA_MOUNTED.equals(state)) {
	    	Toast.makeText(Audio53883.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	    	return;
	    }

    	if (playlist == null) {
    		Toast.makeText(Audio53883.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		return;
    	}
    	else {
    		AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    		if (audioItem == null) {
        		Toast.makeText(Audio53883.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        		return;
    		}
    		else if (audioItem.getTrackType().isLiveStream()) {
    	    	Toast.makeText(Audio53883.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    			return;
    		}
    		else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
        		Toast.makeText(Audio53883.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    			return;
    		}

    		Intent ringtoneIntent = new Intent(Audio53883.this, SetRingtoneService.class);
    		ringtoneIntent.putExtra("com.QuariBex.SetRingtoneService.AUDIO_ITEM", audioItem);
    		ringtoneIntent.putExtra("com.QuariBex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
    		ringtoneIntent.putExtra("com.QuariBex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    		startService(ringtoneIntent);
    	}
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	String ringtoneTypeName;
    	switch (ringtoneType) {
    		case RingtoneManager.TYPE_RINGTONE :
    			ringtoneTypeName = getString(R.string.ringtone);
    			break;
    		case RingtoneManager.TYPE_NOTIFICATION :
    			ringtoneTypeName = getString(R.string.notification_sound);
    			break;
    		case RingtoneManager.TYPE_ALARM :
    			ringtoneTypeName = getString(R.string.alarm_sound);
    			break;
    		default :
    			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	return ringtoneTypeName;
    }

    /**
     * Attaches a PlaylistAdapter on the first call and afterwards swaps the playlist into the
     * existing adapter. It then restores the scroll position that saveListPosition stored,
     * defaulting to the top. A null listView skips all of this.
     */
    private void refreshList(ListView listView) {
    	if (listView != null) {
    		if (getListAdapter() == null) {
    			setListAdapter(new PlaylistAdapter(Audio53883.this, playlist, R.layout.audio_list_row_audio53883));
    		}
    		else {
    			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
    			if (adapter != null) adapter.setPlaylist(playlist);
    		}
        	// listIndex and listTop are written by saveListPosition on pause and before a refresh.
        	SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
    		if (sharedPreferences != null) {
    			int listIndex = sharedPreferences.getInt("listIndex", 0);
    			int listTop = sharedPreferences.getInt("listTop", 0);
	    		getListView().setSelectionFromTop(listIndex, listTop);
    		}
    		// firstLoad is cleared only when both the playlist and the service are present, so if
    		// the service binds later, a later call still gets the chance to start track 0.
    		if (firstLoad && playlist != null && audioService != null) {
    			boolean playingFrom = playlist.matches(audioService.getPlaylist());
    			// On first load, playback moves to track 0 if the service has played nothing yet, or
    			// is stopped on a different playlist.
    			if (audioService.isIdle() || (audioService.isStopped() && !playingFrom))
    				playTrack(0);
    			firstLoad = false;
    		}
    	}

    }

    /**
     * A missing telephony service counts as having a phone, and PHONE_TYPE_NONE counts as none. No
     * phone hides the ringtone menu item and blocks TYPE_RINGTONE.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (manager == null) return true;

        int phoneType = manager.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Looks the title view up lazily. playTrack and onStop null the cached view, which also tells
     * updateSeekBar to fetch the service's now-playing text again.
     */
    final void setTrackTitle(String text) {
    	statusText = text;
		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(text);
		}
    }

    private void setTimeTotal(String text) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
    }

    private void setTimeCurrent(String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
    }

    /**
     * The pause button shows only when playing is true and the service is playing this activity's
     * playlist; otherwise the play button shows. When both views exist, exactly one of them is
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
    	boolean playingAudioFile = playing && isPlayingPlaylist();
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (playingAudioFile) {
    			playButton.setVisibility(View.GONE);
    		}
    		else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		if (playingAudioFile) {
    			pauseButton.setVisibility(View.VISIBLE);
    		}
    		else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
    }

    /**
     * One toast is reused, so quick mode changes replace the message instead of queueing. Null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
    	if (message != null && message.length() > 0) {
    		if (statusToast == null) {
    			statusToast = Toast.makeText(Audio53883.this, "", Toast.LENGTH_SHORT);
    		}
    		if (statusToast != null) {
    			statusToast.setText(message);
    			statusToast.show();
    		}
    	}
    }

    /**
     * Applies the mode to the activity's playlist, shuffling it for SHUFFLE, and to the service's
     * playlist. The service's playlist is shuffled only when there is no activity playlist or the
     * two orders differ, so a playlist already in the activity's new order is left as it is. The
     * mode is then shown on the indicator and committed to preferences as PLAYLIST_MODE.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
    	if (playlist != null) {
    		playlist.setPlaylistMode(mode);
    		if (mode == PlaylistMode.SHUFFLE)
    			playlist.shuffle();
    	}
        Playlist oldPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (oldPlaylist != null) {
        	oldPlaylist.setPlaylistMode(mode);
        	if (mode == PlaylistMode.SHUFFLE && (playlist == null || !oldPlaylist.hasSameOrder(playlist))) {
        		oldPlaylist.shuffle();
        	}
		}
		updatePlaybackModeIndicator(mode);
	    SharedPreferences sharedPreferences = getSharedPreferences("com.QuariBex.AudioActivity", MODE_PRIVATE);
	    if (sharedPreferences != null) {
	    	SharedPreferences.Editor editor = sharedPreferences.edit();
	    	if (editor != null) {
	    		editor.putString("PLAYLIST_MODE", mode.name());
	    		editor.commit();
	    	}
	    }
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
    }
    
    /**
     * Preferences are the source, with SEQUENTIAL when nothing is stored; valueOf throws on a
     * stored name that is no PlaylistMode. The playlist and service fallbacks apply only when the
     * preferences object is null.
     */
    final PlaylistMode getPlaylistMode() {
    	PlaylistMode playlistMode = null;
	    SharedPreferences sharedPreferences = getSharedPreferences("com.QuariBex.AudioActivity", MODE_PRIVATE);
	    if (sharedPreferences != null) {
	    	playlistMode = PlaylistMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
	    }
	    if (playlistMode == null) {
	    	if (playlist != null) playlistMode = playlist.getPlaylistMode();
	    	else if (audioService != null) playlistMode = audioService.getPlaylistMode();
	    	else playlistMode = PlaylistMode.SEQUENTIAL;
	    }
	    return playlistMode;
    }

    /**
     * SHUFFLE shows the on icon; SEQUENTIAL and any other mode show the off icon.
     */
    private void updatePlaybackModeIndicator(PlaylistMode playlistMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (playlistMode) {
			case SEQUENTIAL :
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE :
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default :
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
    }
    
    /**
     * Sets the mode on both the service and the activity's playlist, then on the indicator and as
     * REPEAT_MODE in preferences.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
        	audioService.setRepeatMode(mode);
		}
        if (playlist != null) {
        	playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
	    SharedPreferences sharedPreferences = getSharedPreferences("com.QuariBex.AudioActivity", MODE_PRIVATE);
	    if (sharedPreferences != null) {
	    	SharedPreferences.Editor editor = sharedPreferences.edit();
	    	if (editor != null) {
	    		editor.putString("REPEAT_MODE", mode.name());
	    		editor.commit();
	    	}
	    }
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
    }

    /**
     * Uses the same lookup order as getPlaylistMode: stored REPEAT_MODE, defaulting to OFF, with
     * the playlist and the service consulted only when preferences are null.
     */
    final RepeatMode getRepeatMode() {
    	RepeatMode repeatMode = null;
	    SharedPreferences sharedPreferences = getSharedPreferences("com.QuariBex.AudioActivity", MODE_PRIVATE);
	    if (sharedPreferences != null) {
	    	repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	    }
	    
	    if (repeatMode == null) {
		    if (playlist != null) repeatMode = playlist.getRepeatMode();
	        else if (audioService != null) repeatMode = audioService.getRepeatMode();
	        else repeatMode = RepeatMode.OFF;
		}

    	return repeatMode;
    }

    /**
     * ONE_TRACK and ALL_TRACKS have their own icons; OFF and anything else show the off icon.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
			case OFF :
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK :
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS :
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default :
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}

    }

   	/**
   	 * Builds a playlist for the asset folder with the current modes and this activity's class
   	 * name, without track resources, and parks it in the manager's static holder. The EXPAND
   	 * intent carries the resource array ids for files, titles, descriptions and track types, and
   	 * asks the manager to save after expanding. Progress shows until the receiver's EXPANDED or
   	 * ERROR_EXPANDING branch hides it. If the builder returns null, a toast appears and the list
   	 * is refreshed with the current playlist.
   	 */
   	final void expandPlaylist() {
   		Intent expandIntent = new Intent("com.QuariBex.Audio53883.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio53883_PlaylistManager.class);
   		
   		Playlist thePlaylist = new PlaylistExpander(Audio53883.this).setPath("Audio53883/playlist_427888_408968_53883").setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName()).build();
   		if (thePlaylist != null) {
			Audio53883_PlaylistManager.setPlaylist(thePlaylist);
	    	expandIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio53883_track_files);
	    	expandIntent.putExtra("com.QuariBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio53883_track_titles);
	    	expandIntent.putExtra("com.QuariBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio53883_track_descriptions);
	    	expandIntent.putExtra("com.QuariBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio53883_track_types);
	    	expandIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", "Audio53883_playlist.json");
			expandIntent.putExtra("com.QuariBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
   	}

    /**
     * True only when the service is bound and its playlist matches this activity's. The receivers
     * and the buttons use it to tell whether the service is playing this list.
     */
    final boolean isPlayingPlaylist() {
    	return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    
    /**
     * Needs the list adapter set, as refreshList does; the item comes from the adapter, and a null
     * item stops here. The service then receives this playlist, auto resume is turned off, and a
     * play intent carries the index. The title cache is cleared so updateSeekBar fetches the
     * now-playing text again. Without a connection the same intent is used to bind; otherwise the
     * seek bar updates at once.
     */
    private void playTrack(int position) {
    	if (playlist != null) playlist.setCurrentIndex(position);
    	AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
    	if (audioItem == null) return;
    	
    	if (audioService != null) {
	    	Playlist thePlaylist = playlist;
	    	audioService.setPlaylist(thePlaylist);
	    	audioService.refreshPlaylist();
	    	audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio53883.this, audioService.getClass());
			playIntent.putExtra("com.QuariBex.extra.TRACK_INDEX", position);
			startService(playIntent);
			trackTitle = null;
	   		if (!serviceConnected) {
	   			serviceBinding = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
	   		}
			else
				updateSeekBar();
		}
    }

    /**
     * Stores the first visible row and its top pixel offset, which refreshList reads back, plus
     * the playlist's player state and current index.
     */
    private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View scrollToView = getListView().getChildAt(0);
		int offset = scrollToView != null ? scrollToView.getTop() : 0;
		
		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", offset);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
    }

    /**
     * Looks the seek bar up on every call, because onStop clears it. When the service plays this
     * playlist and has a track, the maximum becomes the duration, and the progress and both time
     * labels follow position and duration, with -1 shown as 0:00. If playing, seekUpdater runs one
     * second later. Otherwise the bar is disabled. Each call installs a new change listener and
     * sets the play/pause buttons from isPlaying.
     */
    final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
    			if (audioService.hasTrack()) {
    				int maxPosition = audioService.getDuration();
    				seekBar.setMax(maxPosition);
					if (trackTitle == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
        			int currentPosition = audioService.getPosition();
        			if (currentPosition != -1) {
        				seekBar.setProgress(currentPosition);
        				setTimeCurrent(TimeFormatter.format(currentPosition));
        			}
        			else {
        				seekBar.setProgress(0);
        				setTimeCurrent("0:00");
        			}
        			int duration = audioService.getDuration();
        			if (duration != -1) {
        				setTimeTotal(TimeFormatter.format(duration));
        			}
        			else {
       					setTimeTotal("0:00");
        			}
	    			if (audioService.isPlaying()) seekBar.postDelayed(seekUpdater, 1000L);
    			}
    			else {
    				seekBar.setProgress(0);
    			}

    			seekBar.setOnSeekBarChangeListener(new Audio53883_SeekProgressListener(this));

	 			updatePlayPauseButtons(audioService.isPlaying());
		 	}
			else {
				seekBar.setEnabled(false);
			}
		}
    }
	
    /**
     * The playlist reaches the manager through its static holder, not the intent, and the holder
     * is set before startService.
     */
    final void savePlaylist() {
    	Intent saveIntent = new Intent("com.QuariBex.Audio53883.PlaylistManager.action.SAVE", null, Audio53883.this, Audio53883_PlaylistManager.class);
    	saveIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", "Audio53883_playlist.json");
    	Audio53883_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
    }
    
    /**
     * The share text comes from the first source available: the service's now-playing text (unless
     * it is the no_track text) plus a radio stream's URI; else the playlist's current item through
     * formatTrackText; else listening_to with the app name.
     */
    private Intent createShareIntent() {
    	String shareText = "";
    	if (audioService != null && audioService.hasTrack()) {
    		String trackText = audioService.getNowPlayingText();
        	if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track)))
        		shareText = getString(R.string.listening_to, trackText);
        	AudioItem currentItem = audioService.getCurrentItem();
    		if (currentItem != null && currentItem.isRadioStream()) {
    			if (shareText.length() > 0) shareText += " ";
    			shareText += currentItem.getUri();
    		}
    	}
    	else if (playlist != null && playlist.getCurrentIndex() != -1) {
    		shareText = formatTrackText(playlist.getCurrentItem());
    	}
    	if (shareText.length() == 0) {
    		shareText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeIndex));
    	}
    	Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
    	shareIntent.setType("text/plain");
    	shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		return shareIntent;
    }

    /**
     * Before the options menu exists, the request is only recorded in progressPending, which
     * onCreateOptionsMenu replays.
     */
    private void showRefreshProgress() {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		progressPending = false;
    	}
    	else
    		progressPending = true;
   }

    /**
     * Also clears a pending request, so a menu built later does not show progress.
     */
    final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
   }

    static String formatTime(int position) {
    	return TimeFormatter.format(position);
    }

    static void refreshListView(Audio53883 activity, ListView listView) {
    	activity.refreshList(listView);
    }

    /**
     * Always true; callers ignore the result.
     */
    static boolean isSeekBarShown() {
    	return true;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and a file exists at the
     * path the service gives for it.
     */
    static boolean isCached(Audio53883 activity, String uri) {
    	return activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists();
    }

    // Hands the playlist to the service, keeping the service's current track and state when it plays from it.
    static void syncServicePlaylist(Audio53883 activity, Playlist newPlaylist) {
    	if (activity.audioService != null && newPlaylist != null) {
    		Playlist oldPlaylist = activity.audioService.getPlaylist();
    		if (oldPlaylist != null) {
    			Playlist.resetShuffle();
    			// When the service's playlist is identical to the activity's current one, the
    			// index search is skipped and only the player state is copied.
    			if (!oldPlaylist.isIdenticalTo(activity.playlist)) {
    				// A service playing an unrelated playlist is left untouched: the method
    				// returns before handing anything over.
    				if (!oldPlaylist.matches(newPlaylist)) {
    					return;
    				}
    				// The service's index is kept if it still points at the item being played.
    				// Otherwise the item is looked up in the new playlist, first by value and then
    				// by URI, with -1 meaning not found. Example: old index 3 no longer holds the
    				// playing item, which sits at 5 in the new list, so 5 becomes current.
    				int currentIndex = oldPlaylist.getCurrentIndex();
    				if (currentIndex == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(currentIndex), activity.audioService.getCurrentItem())) {
    					AudioItem currentItem = activity.audioService.getCurrentItem();
    					if (currentItem != null) {
    						currentIndex = newPlaylist.indexOf(currentItem);
    						if (currentIndex == -1) {
    							currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
    						}
    					}
    					else {
    						currentIndex = -1;
    					}
    				}
    				// An index of -1 or out of range leaves the new playlist's current index as it
    				// was.
    				if (newPlaylist.isValidIndex(currentIndex)) {
    					newPlaylist.setCurrentIndex(currentIndex);
    				}
    			}
    			newPlaylist.setPlayerState(activity.audioService.getState());
    		}
    		// This is also reached when the service had no playlist, which then simply receives
    		// the new one.
    		activity.audioService.setPlaylist(newPlaylist);
    		activity.audioService.refreshPlaylist();
    	}
    }

    static void showPlayPauseButtons(Audio53883 activity, boolean playing) {
    	activity.updatePlayPauseButtons(playing);
    }

    /**
     * Always false; callers ignore the result.
     */
    static boolean isPlaybackAnimated() {
    	return false;
    }

    /**
     * Always true; the receiver ignores the result.
     */
    static boolean isNowPlayingTextShown() {
    	return true;
    }

    static AudioItem clearTrackInfoItem(Audio53883 activity) {
    	activity.trackInfoItem = null;
    	return null;
    }

    /**
     * Always false; callers ignore the result.
     */
    static boolean hasAudioCacheService() {
    	return false;
    }

    static int resetTrackInfoScrollY(Audio53883 activity) {
    	activity.trackInfoScrollY = 0;
    	return 0;
    }

    static TrackInfoTask clearTrackInfoTask(Audio53883 activity) {
    	activity.trackInfoTask = null;
    	return null;
    }

    static void showTimeCurrent(Audio53883 activity, String text) {
    	activity.setTimeCurrent(text);
    }

    /**
     * Does nothing until timeCurrent has been looked up. After the ticker stops, the label is
     * forced visible so it does not stay hidden.
     */
    static void stopBlinking(Audio53883 activity) {
    	if (activity.blinkTicker != null && activity.timeCurrent != null) {
    		activity.blinkTicker.stop();
    		activity.timeCurrent.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then resets both bar and time to 0:00.
     */
    static void resetSeekBar(Audio53883 activity) {
    	if (activity.seekBar == null) {
    		activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
    	}
    	if (activity.seekBar != null) {
    		activity.seekBar.setProgress(0);
    	}
    	activity.setTimeCurrent("0:00");
    }

    static void startBlinking(Audio53883 activity) {
    	if (activity.blinkTicker != null) {
    		activity.blinkTicker.start();
    	}
    }

    static void updateModeIndicators(Audio53883 activity) {
    	activity.updatePlaybackModeIndicator(activity.getPlaylistMode());
    	activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    static void playFirstTrack(Audio53883 activity) {
    	activity.playTrack(0);
    }

    static boolean clearFirstLoad(Audio53883 activity) {
    	activity.firstLoad = false;
    	return false;
    }

    static CacheStore clearCacheStore(Audio53883 activity) {
    	activity.cacheStore = null;
    	return null;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycleHook.onBackPressed(Audio53883.this);
	    super.onBackPressed();
	}
    
	/**
	 * Play hands the playlist to the service and sends its current index, or 0 without a playlist.
	 * Pause and stop need a bound service and do nothing without one. Previous and next go to the
	 * service only while it plays this playlist; otherwise they just move the playlist's current
	 * index and redraw the list without playing.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
	    		if (audioService == null) {
	    		}
	    		else {
	    	    	audioService.setPlaylist(playlist);
	    	    	audioService.refreshPlaylist();
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio53883.this, audioService.getClass());
					playIntent.putExtra("com.QuariBex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			}
			else if (id == R.id.pause) {
	    		if (audioService == null) {
	    		}
	    		else {
					startService(new Intent(audioService.getPauseAction(), null, Audio53883.this, audioService.getClass()));
	    		}
			}
			else if (id == R.id.stop) {
	    		if (audioService == null) {
	    		}
	    		else {
					startService(new Intent(audioService.getStopAction(), null, Audio53883.this, audioService.getClass()));
	    		}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, Audio53883.this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveToPrevious();
		   			BaseAdapter adapter = getListAdapter() != null ? (BaseAdapter) getListAdapter() : null;
		   			if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Audio53883.this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveToNext(NextTrackReason.MANUAL);
		   			BaseAdapter adapter = getListAdapter() != null ? (BaseAdapter) getListAdapter() : null;
		   			if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
				// and back to OFF.
				PlaylistMode mode = getPlaylistMode();
				if (mode == PlaylistMode.SEQUENTIAL) setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				else setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
			}
			else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF :
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK :
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS :
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Group ids pick the action and item ids carry the row position. Groups 1 to 3 set a ringtone,
	 * notification or alarm sound; 4 shares; 6 opens the track info progress dialog; 11 and 12
	 * download with and without autoplay; 13 cancels a download; 14 and 15 play; 16 and 17 pause
	 * or stop only the current track of the playing playlist; 18 rewinds; 19 deletes the cached
	 * file. Unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		int itemId = item.getItemId();
		if (itemId != -1) {
			// Menu items carry the list position as their id.
			int position = playlistOffset + itemId;

			switch (item.getGroupId()) {
			
			case 1 :
				if (ringtoneEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case 2 :
				if (notificationEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case 3 :
				if (alarmEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			case 4 :
				if (shareEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String blurb = formatTrackText(audioItem);
	
							// formatTrackText wraps its text in listening_to, so this fallback is
							// reached only if that wrapped result is empty.
							if (blurb.length() == 0) {
								blurb = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, blurb);
						}
						else {
				    		Toast.makeText(Audio53883.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
			    		Toast.makeText(Audio53883.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) startActivity(shareIntent);
				}
				break;

			case 6 :
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						trackInfoItem = audioItem;
						// onPrepareDialog for id 3 starts the lookup for trackInfoItem.
						showDialog(3);
					}
				}
				break;

			case 11 :
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Downloads apply only to cacheable items that are not live streams. A bound
					// cache service is called directly; otherwise the request goes out as a
					// DOWNLOAD intent.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false, true);
						}
						else {
							Intent downloadIntent = new Intent("com.QuariBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.QuariBex.extra.FROM_URI", audioItem.getUri());
					   		downloadIntent.putExtra("com.QuariBex.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
					}
				}
				break;

			case 12 :
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false, false);
						}
						else {
							Intent downloadIntent = new Intent("com.QuariBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.QuariBex.extra.FROM_URI", audioItem.getUri());
					   		downloadIntent.putExtra("com.QuariBex.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case 13 :
				if (playlist != null) {
					// Cancelling needs the bound cache service; there is no intent fallback.
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
				}
				break;

			case 14 :
				playTrack(position);
				break;

			case 15 :
				playTrack(position);
				break;

			case 16 :
				// Only the track at the current index of the playlist the service is playing can
				// be paused this way; stop below follows the same rule.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.refreshPlaylist();
			    	audioService.setAutoResume(false);
			   		startService(new Intent(audioService.getPauseAction(), null, Audio53883.this, audioService.getClass()));
				}
				break;

			case 17 :
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.refreshPlaylist();
			    	audioService.setAutoResume(false);
			   		startService(new Intent(audioService.getStopAction(), null, Audio53883.this, audioService.getClass()));
				}
				break;

			// For the current track the service seeks to 0, and the cached progress is reset when
			// the cache service is bound. For any other track only the cached progress is reset,
			// which needs the cache service. The list is redrawn only if something changed.
			case 18 :
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					boolean updated = false;
					if (isCurrent) {
						audioService.refreshPlaylist();
				    	audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackKey(position), 0);
						}
						updated = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackKey(position), 0);
						updated = true;
					}
					if (updated) {
			   			BaseAdapter adapter = getListAdapter() != null ? (BaseAdapter) getListAdapter() : null;
			   			if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19 :
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.getUri());
						}
						else {
							Intent deleteIntent = new Intent("com.QuariBex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.QuariBex.extra.FROM_URI", audioItem.getUri());
							startService(deleteIntent);
						}
					}
				}
				break;

			default :
				return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
		
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its layout, so later lookups by those
			// ids still work.
			musicControlsStub.setInflatedId(View.NO_ID);
			View view = musicControlsStub.inflate();
			if (view != null) {
				TextView trackTitle = (TextView) view.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// A colour the parser rejects leaves the title in its layout colour.
					try {
						trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException e) {
						
					}
				}
			}
			else
				musicControlsStub.setVisibility(View.GONE);
		}
		
    	playButton = (ImageButton) findViewById(R.id.play);
    	if (playButton != null) playButton.setOnClickListener(this);
    	pauseButton = (ImageButton) findViewById(R.id.pause);
    	if (pauseButton != null) pauseButton.setOnClickListener(this);
		
		ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
		if (buttonPrev != null) buttonPrev.setOnClickListener(this);
		ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
		if (buttonNext != null) buttonNext.setOnClickListener(this);

		View modeShuffle = findViewById(R.id.indicator_shuffle_box);
		if (modeShuffle != null) modeShuffle.setOnClickListener(this);
		View modeRepeat = findViewById(R.id.indicator_repeat_box);
		if (modeRepeat != null) modeRepeat.setOnClickListener(this);

		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getNavigationMode(Audio53883.this);
		}
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	ActionBarHelper.setupActionBar(actionBar, false, sThemeHelper.shouldUseHomeAsUp(this, "classic"));
    		ActionBarHelper.setupNavigation(Audio53883.this, actionBar, themeIndex);
        }
        
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
	    	ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio53883_background_image);
		}
		View backgroundFrosting = findViewById(R.id.background_frosting);
    	if (backgroundFrosting != null) backgroundFrosting.setBackgroundColor(0x7F333333);

    	// Set when a track info lookup was under way before recreation. Together with
    	// showingTrackInfo it makes loadPlaylist pass a maximum age of 0 instead of a day.
    	boolean fromRestart = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) 
				fromRestart = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		firstLoad = savedInstanceState == null;

		// When the manager is not busy, an expandable playlist is loaded from its saved file;
		// otherwise it is built straight from the resource arrays. While the manager is loading or
		// expanding, the receiver handles the result, so only expandability is recomputed for a
		// fresh create, and progress is shown if it is expanding.
		if (!Audio53883_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(Audio53883.this, R.array.Audio53883_track_types, R.array.Audio53883_track_files);
    		if (playlistExpandable) {
    			needRefreshAction = true;
    			loadPlaylist(showingTrackInfo || fromRestart ? 0L : DateUtils.DAY_IN_MILLIS);
    		}
    		else {
		    	playlist = new PlaylistExpander(Audio53883.this).setPath("Audio53883/playlist_427888_408968_53883").setTrackResources(this, R.array.Audio53883_track_files, R.array.Audio53883_track_titles, R.array.Audio53883_track_descriptions, R.array.Audio53883_track_types).setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName()).build();
		    	refreshList(listView);
    		}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Audio53883.this, R.array.Audio53883_track_types, R.array.Audio53883_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio53883_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		ActivityLifecycleHook.onCreate(Audio53883.this);
		ActivityHelper.init(Audio53883.this);

    	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null) {
    		lastRotation = display.getRotation();
    	}
	}

	/**
	 * Item ids are list positions without playlistOffset, which onContextItemSelected adds back.
	 * Only groups 1, 2, 3, 4 and 6 are offered here, and track info only when the item exists. An
	 * invalid index adds nothing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;      
        
        int index = playlistOffset + info.position;
        if (playlist != null && playlist.isValidIndex(index)) {
	        AudioItem audioItem = playlist.getItem(index);
	        if (audioItem != null) {
	   			menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
	        }
	        else {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }

			// The ringtone entry needs a phone radio, matching the check in setAsRingtone.
			if (ringtoneEnabled && hasPhone()) {	
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {	
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {	
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {	
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
        }
                
	}

	/**
	 * With showDialog each id is created once and then reused, so per-show content is filled in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		
			// Track info
			case 2 :
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and its scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new Audio53883_DialogClickListener(this))
						.setOnCancelListener(new Audio53883_DialogCancelListener(this))
						.create();
				break;
				
			// Progress while the track info is looked up
			case 3 :	
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new Audio53883_LookupCancelListener(this));
				break;
				
			case 0 :
				dialog = AboutDialog.createDialog(this);
				break;
			
			default :
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

	/**
	 * The share provider receives its intent only here, so it holds the text from menu creation
	 * time. The refresh action stays only when needRefreshAction is set, and a progress request
	 * made earlier is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater menuInflater = getSupportMenuInflater();
 		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
 		
		if (shareMenuEnabled) {
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
	    		ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
	    		shareActionProvider.setShareHistoryFileName("share_history.xml");
	    		shareActionProvider.setShareIntent(createShareIntent());
    		}
		}
		else
			menu.removeItem(R.id.share);

 		menuInflater.inflate(R.menu.default_options_menu, menu);

   		if (needRefreshAction) {
   			int refreshId = R.id.refresh;
       		refreshMenuItem = menu.findItem(refreshId);
       		if (progressPending) {
       			showRefreshProgress();
       		}
   		}
   		else {
   			int refreshId = R.id.refresh;
   			refreshMenuItem = null;
   			menu.removeItem(refreshId);
   		}

 		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running lookup, drops the service reference and releases the background image
	 * drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHook.onDestroy(Audio53883.this);
		super.onDestroy();
		AudioService audioService = this.audioService;
        if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
        }
        trackInfoItem = null;
		this.audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Row positions become playlist indexes by adding playlistOffset; negative results are
		// ignored.
		int index = playlistOffset + position;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Repeat options need a playlist and then count as handled. The shuffle options change the
	 * mode without setting handled, so the action bar helper and the superclass still see them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {

			case R.id.repeat_mode_off :
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.shuffle_mode_off :
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on :
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
				
			// Always ends with the no_current_track toast.
			case R.id.goto_current_track :
				if (playlist != null) {
					AudioService service = audioService;
				}
		    	Toast.makeText(Audio53883.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    	handled = true;
				break;
				
			// The list position is saved first so refreshList restores it after the expanded
			// playlist arrives.
			case R.id.refresh :
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;
				
			case R.id.stop :
	    		if (audioService == null) {
	    		}
	    		else {
					startService(new Intent(audioService.getStopAction(), null, Audio53883.this, audioService.getClass()));
	    		}
				handled = true;
				break;
				
			case R.id.share :
				startActivity(createShareIntent());
				handled = true;
				break;
		}
	    
		return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHook.onPause(Audio53883.this);
		super.onPause();
		// Saved on every pause so refreshList can restore the scroll position.
		saveListPosition();
		configurationRetained = false;
	}

	/**
	 * Id 2 fills the info dialog from the trackInfo fields, and id 3 starts the lookup for
	 * trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Fields are refreshed only while showingTrackInfo is set. Artist, album, year, stream
			// info and description each hide their heading, divider and text when empty and show
			// them otherwise. An empty title shows track_has_no_title.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle == null || trackInfoTitle.length() == 0)
							titleText.setText(getString(R.string.track_has_no_title));
						else
							titleText.setText(trackInfoTitle);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}
					else {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}
					else {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() == 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}
					else {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}
					else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
					else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so it runs after the view has been laid out with the new
								// text.
								scrollView.post(new Audio53883_ScrollToPositionRunnable(this, scrollView));
							}
						}
					}
				}
			}
		}
		else if (id == 3) {
    		AudioItem audioItem = trackInfoItem;
    		if (audioItem != null) {
    			// Live streams use StreamInfoTask on the URI; assets use MetadataRetrieverTask on
    			// a descriptor opened from the playlist folder; any other item uses LocalInfoTask
    			// on its URI.
    			boolean isStream = audioItem.getTrackType().isLiveStream();
	    		if (isStream) {
			        trackInfoItem = audioItem;
			        MetadataResultHandler streamResultHandler = new MetadataResultHandler(Audio53883.this, audioItem);
			        StreamInfoTask streamInfoTask = new StreamInfoTask(streamResultHandler);
	    			trackInfoTask = streamInfoTask;
	    			streamInfoTask.execute(audioItem.getUri());
	    		}
    			else {
			        trackInfoItem = audioItem;
			        Audio53883_TrackLookupCallback resultHandler = new Audio53883_TrackLookupCallback(Audio53883.this, audioItem);
			    	if (audioItem.isAsset()) {
		   				MetadataRetrieverTask metadataTask = new MetadataRetrieverTask(resultHandler);
				    	trackInfoTask = metadataTask;
			    		AssetFileDescriptor afd = null;
			    		try {
			    			String uriPath = audioItem.getUri();
			    			// Example: folder Audio53883/x and URI a.mp3 open Audio53883/x/a.mp3,
			    			// while a null or empty folder opens the URI alone. Without a playlist
			    			// the built-in asset folder is used.
			    			String folder = (playlist != null) ? playlist.getFolder() : "Audio53883/playlist_427888_408968_53883";
			    			uriPath = folder != null && !"".equals(folder) ? folder + "/" + uriPath : uriPath;
			    			afd = getAssets().openFd(uriPath);
			    			metadataTask.execute(afd);
			    		} catch (IOException e) {
			    			e.printStackTrace();
			    			trackInfoTask = null;
			    			trackInfoItem = null;
			    	    	if (handler != null) handler.post(new Audio53883_LocalTrackInfoRunnable(Audio53883.this, audioItem));
			    		}
			    	}
			    	else {
		   				LocalInfoTask localInfoTask = new LocalInfoTask(resultHandler);
				    	trackInfoTask = localInfoTask;
		   				localInfoTask.execute(audioItem.getUri());
			    	}
	    		}
    		}
    		else {
    	    	// With no item to look up, the error runnable is posted.
    	    	if (handler != null) handler.post(new Audio53883_TrackInfoErrorRunnable(Audio53883.this));
    		}
		}
	}

	/**
	 * Each time the menu is shown, checks the submenu entries for the stored shuffle and repeat
	 * modes. Any mode other than SEQUENTIAL checks shuffle on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeMenu;
  		if ((modeMenu = menu.findItem(R.id.shuffle_mode)) != null) {
   			SubMenu subMenu = modeMenu.getSubMenu();
   			if (subMenu != null) {
				int menuId = -1;
   				PlaylistMode playlistMode = getPlaylistMode();
   				menuId = playlistMode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
   				
   				MenuItem subItem = menuId != -1 ? subMenu.findItem(menuId) : null;
   	   			if (subItem != null) {
   	   				subItem.setChecked(true);
   	   			}
   			}
   		}
  		if ((modeMenu = menu.findItem(R.id.repeat_mode)) != null) {
   			SubMenu subMenu = modeMenu.getSubMenu();
   			if (subMenu != null) {
				int menuId = -1;
   				RepeatMode repeatMode = getRepeatMode();
   				switch (repeatMode) {
   				case OFF :
   					menuId = R.id.repeat_mode_off;
   					break;
   				case ONE_TRACK :
   					menuId = R.id.repeat_mode_single;
   					break;
   				case ALL_TRACKS :
   					menuId = R.id.repeat_mode_all;
   					break;
   				default :
   	   				menuId = R.id.repeat_mode_off;
   	   				break;
   				}
   				
   				MenuItem subItem = menuId != -1 ? subMenu.findItem(menuId) : null;
   	   			if (subItem != null) {
   	   				subItem.setChecked(true);
   	   			}
   			}
   		}
   		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only for expandable playlists: an EXPANDED status expands again, SAVED reloads the file with
	 * a one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityLifecycleHook.onRestart();
			PlaylistStatus playlistStatus = Audio53883_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Applies the list state that onRestoreInstanceState read, once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHook.onResume(Audio53883.this);
	}
	
	/**
	 * Marks a configuration change; onPause clears the flag.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		configurationRetained  = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * The track info scroll offset is read from the live view only while the dialog shows;
	 * otherwise no offset is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds with a START intent unless a connection is up or pending, registers the three
	 * receivers if onStop cleared them, and brings the seek bar up to date.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHook.onStart(Audio53883.this);

		ActionBarHelper.updateNavigation(getSupportActionBar(), themeIndex);
		
    	playbackSource = PodcastPreferences.getPlayerMode(this);
		
		if (!serviceConnected && !serviceBinding) {
			serviceBinding = true;
			Intent playIntent = new Intent("com.QuariBex.audio.action.START", null, Audio53883.this, AudioService.class);
			playIntent.putExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.QuariBex.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.QuariBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.QuariBex.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.QuariBex.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.QuariBex.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio53883$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.QuariBex.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.QuariBex.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio53883$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.QuariBex.Audio53883.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.QuariBex.Audio53883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.QuariBex.Audio53883.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.QuariBex.Audio53883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.QuariBex.Audio53883.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio53883$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, intentFilter);
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio53883_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
		}

		// A bind still waiting for its connection is undone as well; the binding flags are reset
		// so the next onStart binds again.
		if (serviceConnected || serviceBinding) {
			unbindService(playerConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are dropped so updateSeekBar and setTrackTitle look them up again after a
		// restart.
		trackTitle = null;
		seekBar = null;
		
		hideRefreshProgress();
		ActivityLifecycleHook.onStop(Audio53883.this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}
}
