/*
 * Runs a list screen for a bundled audio playlist and mirrors the audio service's state in the
 * list, seek bar, play/pause buttons and shuffle and repeat indicators. The playlist comes either
 * from the playlist manager service (loaded, or expanded and then saved, with results reported
 * back to Audio53922$PlaylistManagerReceiver) or is built straight from resource arrays when it
 * cannot be expanded. User actions become intents to the audio, cache or ringtone services, while
 * shuffle and repeat choices are kept in shared preferences and reapplied to each new playlist.
 * onStart binds and registers the three receivers, and onStop saves, unbinds and unregisters, so
 * each start rebuilds those links.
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

public class Audio53922 extends SherlockListActivity implements View.OnClickListener { 
	
	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();

	/**
	 * Package-visible so the receivers can reset it. updateSeekBar looks it up again on each call,
	 * and onStop sets it to null.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Added to each list position to get the playlist index, both in the context menu and in list
	 * clicks.
	 */
	private int listOffset;
	private PlayerMode streamMode = PlayerMode.STREAM;
	
	/**
	 * A single Toast is reused, so quick repeated messages replace each other instead of queuing
	 * up.
	 */
	private Toast toast = null;

	/**
	 * Together with bindRequested, this keeps onStart and playTrack from binding twice; onStop
	 * clears both.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These four flags decide which context menu entries are added and whether their handlers act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean playlistExpandable;
	private boolean shareMenuEnabled = true;
	private boolean needRefreshAction;

	boolean blinkShowsTime = false;
	boolean cacheServiceBound;
	/**
	 * Used by onPrepareDialog to post the follow-up track-info tasks when a lookup cannot start.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection playerConnection = new RadioServiceConnection(this);
	private ServiceConnection cacheConnection = new RadioCacheConnection(this);
	
	/**
	 * Started when the player is paused and stopped for the other states by the static helpers
	 * below.
	 */
	BlinkTicker blinkTicker = new BlinkTicker(new RadioBlinkTask(this));
	
	/**
	 * Posted one second ahead by updateSeekBar, but only while the service reports that it is
	 * playing.
	 */
	Runnable seekUpdater = new RadioProgressUpdater(this);
	
	private static boolean firstRunFlag = true;
	/**
	 * Stores the display rotation read in onCreate; it stays -1 if no display is returned.
	 */
	private int displayRotation = -1;
	
    private Audio53922$AudioServiceReceiver audioServiceReceiver;
	private Audio53922$PlaylistManagerReceiver playlistManagerReceiver;
	private Audio53922$SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * If present, it is cancelled and set to null in onStop.
	 */
	private RadioCacheRefreshTask loadTask;
	
	/**
	 * True only after a fresh onCreate; refreshListAdapter may then start the first track and
	 * clears the flag once the service is available.
	 */
	boolean pendingPlaylistSync;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	
	/**
	 * Holds the list scroll state from onRestoreInstanceState until onResume applies it once.
	 */
	private Parcelable listState;
	/**
	 * The track-info fields are filled by the metadata lookups, shown by dialog 2 in
	 * onPrepareDialog, and kept across restarts through the instance-state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Mirrors the last title given to setTrackTitle; the receivers compare it with the no-track
	 * text before blanking it.
	 */
	String statusText;
	
	/**
	 * Null until the service connection provides it and set to null again in onDestroy, so every
	 * use checks it first.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	Playlist playlist;
	CacheStore cache;
	/**
	 * -1 means not yet resolved; onCreate resolves it once from ActionBarHelper.
	 */
	int themeStyle = -1;
	
	/**
	 * Asks the playlist manager service to load the saved playlist file; a cached copy older than
	 * maxAgeMillis is not accepted, so 0 forces a fresh load.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.QuariBex.Audio53922.PlaylistManager.action.LOAD", null, this, Audio53922_PlaylistManager.class);
		intent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", "Audio53922_playlist.json");
		intent.putExtra("com.QuariBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		// The manager reports the result by broadcast, which Audio53922$PlaylistManagerReceiver
		// handles.
		startService(intent);
	}
	
	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and dropping the parentheses
	 * when all three are empty; for example, title Song, no artist, album Live and year 1999 give
	 * "Song (Live, 1999)". Radio streams get their URI added after a space. An item without a
	 * title shows only its URI, and a null item leaves the text empty. The result is then put into
	 * the listening_to format string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			nowPlaying = item.getTitle();
			if (nowPlaying != null && nowPlaying.length() > 0) {
				String text = item.getArtist();
				boolean haveArtist = (text != null && text.length() > 0);
				String album = item.getAlbum();
				boolean haveAlbum = (album != null && album.length() > 0);
				String year = item.getYear();
				boolean haveYear = (year != null && year.length() > 0);
				// The separator depends on which part comes first, so a comma only goes in front
				// of a second or third part.
				if (haveArtist || haveAlbum || haveYear) {
					nowPlaying = nowPlaying + " (";
					if (haveArtist) {
						nowPlaying = nowPlaying + text;
						if (haveAlbum) {
							nowPlaying = nowPlaying + ", " + album;
						}
						if (haveYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					} else if (haveAlbum) {
						nowPlaying = nowPlaying + album;
						if (haveYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					} else if (haveYear) {
						nowPlaying = nowPlaying + year;
					}
					nowPlaying = nowPlaying + ")";
				}
				// This is reached only when the item has a title, so the space added below always
				// separates the title text from the URI.
				if (item.isRadioStream()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + item.getUri();
				}
			} else {
				nowPlaying = item.getUri();
				if (nowPlaying != null && nowPlaying.length() > 0) {
					nowPlaying = item.getUri();
				} else {
					nowPlaying = "";
				}
			}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}
	
	/**
	 * Creates the adapter once and afterwards only swaps its playlist, so the list keeps the same
	 * adapter object. It then restores the scroll position saved by savePlaybackPosition.
	 */
	private void refreshListAdapter(ListView list) {
		if (list != null) {
			if (this.getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio53922));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// getPreferences is this activity's own file, separate from the
			// com.QuariBex.AudioActivity file that holds the modes; the index and top offset
			// default to 0.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// On a fresh start, the first track starts when the service is idle, or when it is
			// stopped on a playlist that does not match this one. A service that is already
			// playing or paused on this playlist is left alone.
			if (pendingPlaylistSync) {
				if (playlist != null) {
					AudioService audioService = this.audioService;
					if (audioService != null) {
						boolean updated = playlist.matches(audioService.getPlaylist());
						boolean idle = audioService.isIdle();
						if (idle || 
								(audioService.isStopped() && 
										!updated)) {
							playTrack(0);				
						}
						// Cleared only once a service is there to ask, so a call made before
						// binding, or with no playlist yet, leaves the sync pending for a later
						// refresh.
						pendingPlaylistSync = false;
					}
				}
			}
		}
	}
	
    /**
     * Any mode other than SHUFFLE shows the off icon, including modes added later.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
    	ImageView view = (ImageView)findViewById(R.id.indicator_shuffle);
    	if (view != null) {
    		switch (mode) {
    		case SEQUENTIAL:
    			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
    			break;
    		case SHUFFLE:
    			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
    			break;
    		default:
    			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));	
    		}
    	}    	
    }
	
	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, then updates
	 * the indicator, saves the mode and shows the optional toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// This local variable hides the field; from here on, this.playlist means the activity's
		// list.
		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				// If the service's list is already in the same order as the local one, as when
				// both hold the list just shuffled above, it is not shuffled a second time;
				// otherwise it gets its own shuffle.
				boolean resetShuffle = true;
				if (this.playlist != null) {
					resetShuffle = !playlist.hasSameOrder(this.playlist);
				}
				if (resetShuffle) {
					playlist.shuffle();			
				}
			}
		}
		updateShuffleIndicator(mode);
		// Saved under PLAYLIST_MODE, where getPlaylistMode and the playlist receiver read it back.
		// commit writes synchronously.
		SharedPreferences settings = getSharedPreferences("com.QuariBex.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu paths pass null, so only the indicator taps in onClick show a toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
    /**
     * Any mode not listed shows the repeat-off icon.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
    	ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    	if (view != null) {
    		switch (mode) {
    		case OFF:
    			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
    			break;
    		case ONE_TRACK:
    			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
    			break;
    		case ALL_TRACKS:
    			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
    			break;
    		default:
    			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));	
    		}
    	}    	
    }

	/**
	 * Sets the mode on the service first and then on the local playlist; either step is skipped
	 * when it is missing, but the indicator and the REPEAT_MODE preference are always updated.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences settings = getSharedPreferences("com.QuariBex.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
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
	 * A null or empty text does nothing; otherwise the shared toast gets the new text and is shown
	 * again.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Pause is shown only while playing and while the service plays this screen's playlist;
	 * otherwise play is shown. Exactly one of the two buttons is visible whenever both are found,
	 * and both are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, and telephony present for the ringtone type. Each failure shows its own long toast.
	 * On success, SetRingtoneService gets the item, the playlist folder and the RingtoneManager
	 * type, and its result comes back to setRingtoneReceiver.
	 */
	private void setRingtone(int position, int type) {
		boolean queryExternal = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (queryExternal) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					PlaylistEntryType entryType = item.getTrackType();
					if (entryType.isLiveStream()) {
						Toast.makeText(Audio53922.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio53922.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.QuariBex.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.QuariBex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.QuariBex.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio53922.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio53922.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio53922.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTotalTimeText(String totalTimeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeString);
		}
	}	
	
	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, and setRingtone calls this from its toast paths.
	 */
	private String getRingtoneTypeName(int type) {
		String strType = "";
		switch (type)  {
		case RingtoneManager.TYPE_RINGTONE:
			strType = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			strType = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			strType = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return strType;
	}
	
	private void setCurrentTimeText(String currentTimeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeString);
		}
	}
	
	/**
	 * statusText is stored even when the view cannot be found, so saved state and the receivers
	 * still see the latest title.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {	
			trackTitleView.setText(title);		
		}
	}
	
	/**
	 * Builds a base playlist from the asset path and the current modes, puts it in the manager's
	 * static slot, and asks the manager to expand it from the four resource arrays and then save
	 * it under the playlist file name. The spinner stays on until the receiver sees
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status. If the builder returns null, a toast is
	 * shown and the list is refreshed with the existing playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.QuariBex.Audio53922.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio53922_PlaylistManager.class);
		
		PlaylistExpander expander = new PlaylistExpander(this);
    	Playlist playlist = expander.setPath("Audio53922/playlist_427888_408968_53922")
    			.setExpandMode(ExpandMode.AUTOMATIC)
    			.setPlaylistMode(getPlaylistMode())
    			.setRepeatMode(getRepeatMode())
    			.setActivityClassName(getClass().getName())
    			.build();
			
		if (playlist != null) {
			// The slot must be filled before startService, because the intent only carries
			// resource ids and names, not the playlist.
			Audio53922_PlaylistManager.setPlaylist(playlist);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio53922_track_files);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio53922_track_titles);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio53922_track_descriptions);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio53922_track_types);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", "Audio53922_playlist.json");
			intent.putExtra("com.QuariBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();				
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();		
			this.refreshListAdapter(getListView());		
		}
	}

	/**
	 * The stored preference wins, defaulting to OFF when it is absent. The playlist, then the
	 * service, then OFF are used only when no preferences object comes back. A stored name that is
	 * not a RepeatMode constant makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.QuariBex.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Follows the same order as getRepeatMode: the PLAYLIST_MODE preference (default SEQUENTIAL),
	 * then the playlist, then the service, then SEQUENTIAL. An unknown stored name makes valueOf
	 * throw.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.QuariBex.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			mode = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	private void savePlaybackPosition() {
		// Save position in list
		int index = getListView().getFirstVisiblePosition();
		// The top of the first child is its pixel offset and is 0 for an empty list;
		// refreshListAdapter passes both numbers back to setSelectionFromTop.
		View view = getListView().getChildAt(0);
		int top = view == null ? 0 : view.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					// The player state and current index are stored only when a playlist exists;
					// the list position is saved either way.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * This is the test used throughout for "the service is playing this screen's playlist"; being
	 * true also guarantees that audioService is not null.
	 */
	final boolean isPlaylistPlaying() {
		return audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)(getSystemService(Context.TELEPHONY_SERVICE));
		// A device that returns no TelephonyManager is treated as having telephony; only
		// PHONE_TYPE_NONE gives false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Picks the message in order: the service's now-playing text (unless it is the no-track text),
	 * with the URI added for radio streams; otherwise the local playlist's current item through
	 * getNowPlayingText; and if the message is still empty, the app name in the listening_to
	 * format.
	 */
	private Intent createShareIntent() {
		Intent intent;
		String msg = "";
		// This branch uses whatever track the service holds, even when it comes from a different
		// playlist than this screen's.
		if (audioService != null && audioService.hasTrack()) {
			String text = audioService.getNowPlayingText();
			if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
				msg = getString(R.string.listening_to, text);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				boolean showsUri = item.isRadioStream();
				if (showsUri) {
					if (msg.length() > 0) {
						msg = msg + " ";
					}
					msg = msg + item.getUri();
				}
			}            	
		} else if (playlist != null) {
			int currentIndex = playlist.getCurrentIndex();
			// -1 means no current track, so the message stays empty and falls through to the
			// app-name text.
			if (currentIndex != -1) {
				AudioItem item = playlist.getCurrentItem();
				msg = getNowPlayingText(item);
			}
		}
		if (msg.length() == 0) {
			msg = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeStyle));
		}
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        return intent;
	}
	
	/**
	 * If the refresh item does not exist yet, progressPending remembers the request;
	 * onCreateOptionsMenu replays it, and the flag is also saved across restarts.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * The pending request is cleared even when there is no menu item, so a spinner that was never
	 * shown does not appear later.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}
	
	/**
	 * Looks up the seek bar on each call, because onStop sets it to null. The bar is enabled only
	 * while the service plays this playlist. Its maximum is the service's duration, and a position
	 * or duration of -1 shows as 0:00. The listener is replaced on each call.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			AudioService audioService = this.audioService;
			if (audioService != null && isPlaylistPlaying()) {	
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// playTrack and onStop set the title view to null, which here triggers a
					// single title refresh from the service.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int durationSecs = audioService.getDuration();
					if (durationSecs != -1) {
						setTotalTimeText(TimeFormatter.format(durationSecs));
					} else {
						setTotalTimeText("0:00");
					}					
					// The updater is queued only while playing, so a paused or stopped service
					// leaves the bar still.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new RadioSeekBarListener(this)); 
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}		
	}
	
	/**
	 * The playlist goes into the manager's static slot before startService, since the save intent
	 * carries only the file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.QuariBex.Audio53922.PlaylistManager.action.SAVE", null, this, Audio53922_PlaylistManager.class);
		intent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", "Audio53922_playlist.json");
		Audio53922_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * The static helpers below take the activity as a parameter, which lets the receiver classes
	 * reach its private methods and fields.
	 */
	static String formatTime(int time) {
		return TimeFormatter.format(time);
	}
	
	static void refreshList(Audio53922 activity, ListView list) {
		activity.refreshListAdapter(list);
	}
	
	static boolean isSeekBarUpdateEnabled() {
		return true;
	}
	
	/**
	 * A URI counts as cached only when the cache service is bound, the URI is not empty and a file
	 * exists at the path the service maps it to.
	 */
	static boolean isCached(Audio53922 activity, String uri) {
		return activity.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(activity.audioCacheService.getFilePath(uri)).exists();
	}
	
	// Hands the given playlist to the audio service, keeping the service's current track when both lists match.
	static void syncServicePlaylist(Audio53922 activity, Playlist playlist) {
		if (activity.audioService != null && playlist != null) {
			Playlist audioPlaylist = activity.audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.resetShuffle();
				// When the service's list is not the activity's current list but matches the new
				// one, the current track is carried over: the service's index is kept if its item
				// is the track the service holds, otherwise the held item is searched in the new
				// list, first as an item and then by URI.
				if (!audioPlaylist.isIdenticalTo(activity.playlist)) {
					if (!audioPlaylist.matches(playlist)) {
						// A service playing an unrelated playlist is left alone: this returns
						// before setPlaylist, and the new list keeps its own index and state.
						return;
					}
					int currentIndex = audioPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(currentIndex), activity.audioService.getCurrentItem())) {
						AudioItem audioItem = activity.audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = playlist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(audioItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own index
					// unchanged.
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// The service's state is copied even when the lists are identical, so the list
				// rows show the state the service actually has.
				playlist.setPlayerState(activity.audioService.getState());
			}
			// A service with no playlist gets the new one directly, with no index or state carried
			// over.
			activity.audioService.setPlaylist(playlist);
			activity.audioService.refreshPlaylist();
		}
	}
	
	static void showPlayPause(Audio53922 activity, boolean playing) {
		activity.updatePlayPauseButtons(playing);
	}
	
	static boolean isPositionLoggingEnabled() {
		return false;
	}
	
	static boolean isNowPlayingUpdateEnabled() {
		return true;
	}
	
	static AudioItem clearPendingItem(Audio53922 activity) {
		activity.pendingItem = null;
		return null;
	}
	
	static boolean isCacheUpdateEnabled() {
		return false;
	}
	
	static int resetTrackInfoScroll(Audio53922 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}
	
	static TrackInfoTask clearPendingTask(Audio53922 activity) {
		activity.pendingTask = null;
		return null;
	}
	
	static void showCurrentTime(Audio53922 activity, String currentTimeString) {
		activity.setCurrentTimeText(currentTimeString);
	}
	
	/**
	 * Nothing happens until the time view has been found; once it has, the ticker stops and the
	 * time is made visible.
	 */
	static void stopBlinking(Audio53922 activity) {
		if (activity.blinkTicker != null && activity.currentTimeView != null) {
			activity.blinkTicker.stop();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Looks up the seek bar if needed, then sets progress and the time label to zero.
	 */
	static void resetSeekBar(Audio53922 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTimeText("0:00");
	}
	
	static void startBlinking(Audio53922 activity) {
		if (activity.blinkTicker != null) {
			activity.blinkTicker.start();
		}
	}
	
	/**
	 * The indicators follow the saved preferences, not the playlist's own modes.
	 */
	static void updateModeIndicators(Audio53922 activity) {
		activity.updateShuffleIndicator(activity.getPlaylistMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}
	
	static void playFirstTrack(Audio53922 activity) {
		activity.playTrack(0);
	}
	
	static boolean clearPendingPlaylistSync(Audio53922 activity) {
		activity.pendingPlaylistSync = false;
		return false;
	}
	
	static CacheStore clearCache(Audio53922 activity) {
		activity.cache = null;
		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		ActivityLifecycleHook.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Play hands the local playlist to the service and starts it at the playlist's current index
	 * (0 without a playlist). Pause and stop only send the service's actions. Previous and next go
	 * through the service when it plays this playlist; otherwise they only move the local cursor
	 * and redraw the rows. The shuffle box toggles, and the repeat box cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				AudioService audioService = this.audioService;
                if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, Audio53922.this, audioService.getClass());
					intent.putExtra("com.QuariBex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				AudioService audioService = this.audioService;
                if (audioService != null) {
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, Audio53922.this, audioService.getClass());
					startService(intent);
				}				
			} else if (id == R.id.stop) {
				AudioService audioService = this.audioService;
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, Audio53922.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// isPlaylistPlaying being true guarantees that the service is not null here.
				if (isPlaylistPlaying()) {
					AudioService audioService = this.audioService;
					String action = audioService.getPreviousAction();
					Intent intent = new Intent(action, null, Audio53922.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio53922.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					AudioService audioService = this.audioService;
					String action = audioService.getNextAction();
					Intent intent = new Intent(action, null, Audio53922.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(NextTrackReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio53922.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					this.setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					this.setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = this.getRepeatMode();
				switch (mode) {
					case OFF:
						this.setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * onCreateContextMenu uses the row position as the item id and the action as the group, so the
	 * offset is added back here to get the playlist index. Each listed group counts as handled
	 * even when its flag is off; an unknown group goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		final int menuItemIndex = item.getItemId();
		if (menuItemIndex != -1) {
			int offsetIndex = listOffset + menuItemIndex;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setRingtone(offsetIndex, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;
			case 2:
				if (notificationEnabled) {
					setRingtone(offsetIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			case 3:
				if (alarmEnabled) {
					setRingtone(offsetIndex, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(offsetIndex);
						if (selectedItem != null) {
							String msg = getNowPlayingText(selectedItem);
							// An empty message falls back to the app name in the listening_to
							// format, as createShareIntent does.
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, ActionBarHelper.getAppName(Audio53922.this, themeStyle));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);                		
						} else {
							Toast.makeText(Audio53922.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio53922.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				handled = true;
				break;
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(offsetIndex);
					if (selectedItem != null) {
						selectedItem.getTrackType().isLiveStream();
						// pendingItem must be set before showDialog(3), because onPrepareDialog
						// for that dialog reads it to start the metadata lookup.
						pendingItem = selectedItem;
						showDialog(3);		
					}
				}
				handled = true;
				break;
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(offsetIndex);
					// Groups 11 and 12 download the same way and differ only in autoplay. Live
					// streams and items that cannot be cached are skipped.
					if (selectedItem != null && selectedItem.isCacheable()) {
						PlaylistEntryType entryType = selectedItem.getTrackType();
						boolean isLiveStream = entryType.isLiveStream();
						if (!isLiveStream) {
	    					AudioCacheService audioCacheService = this.audioCacheService;
                            if (audioCacheService != null) {
                                // The last argument matches the AUTOPLAY extra used when the
                                // service is not bound.
                                audioCacheService.startDownload(selectedItem.getUri(), false, true);
                            } else {
                            	Context appContext = getApplicationContext();
                            	// Without a bound cache service, the same request goes out as a
                            	// DOWNLOAD intent to the application context, which starts the
                            	// service.
                            	Intent intent = new Intent("com.QuariBex.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
                            	intent.putExtra("com.QuariBex.extra.FROM_URI", selectedItem.getUri());
                                intent.putExtra("com.QuariBex.extra.AUTOPLAY", true);
                                startService(intent);
                            }
						}					
					}
				}
				handled = true;
				break;
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(offsetIndex);
					if (selectedItem != null && selectedItem.isCacheable()) {
						PlaylistEntryType entryType = selectedItem.getTrackType();
						boolean isLiveStream = entryType.isLiveStream();
						if (!isLiveStream) {
	    					AudioCacheService audioCacheService = this.audioCacheService;
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.getUri(), false, false);
                            } else {
                            	Context appContext = getApplicationContext();
                            	Intent intent = new Intent("com.QuariBex.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
                            	intent.putExtra("com.QuariBex.extra.FROM_URI", selectedItem.getUri());
                                intent.putExtra("com.QuariBex.extra.AUTOPLAY", false);
                                startService(intent);
                            }
						}					
					}
				}
				handled = true;
				break;
			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(offsetIndex);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.getUri());
					}
				}
				handled = true;
				break;
			case 14:
				playTrack(offsetIndex);
				handled = true;
				break;
			case 15:
				playTrack(offsetIndex);
				handled = true;
				break;
			case 16:
				if (audioService != null) {
					if (playlist != null) {
						// Pause and stop act only when the long-pressed row is the current track
						// of the playlist the service plays; auto-resume is turned off first.
						boolean isCurrentlyPlaying = 
								playlist.matches(audioService.getPlaylist()) && 
								playlist.isCurrentIndex(offsetIndex);
						if (isCurrentlyPlaying) {
							audioService.refreshPlaylist();
							audioService.setAutoResume(false);
							String action = audioService.getPauseAction();
							Intent intent = new Intent(action, null, Audio53922.this, audioService.getClass());
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			case 17:
				if (audioService != null) {
					if (playlist != null) {
						boolean isCurrentlyPlaying = 
								playlist.matches(audioService.getPlaylist()) && 
								playlist.isCurrentIndex(offsetIndex);
						if (isCurrentlyPlaying) {
							audioService.refreshPlaylist();
							audioService.setAutoResume(false);
							String action = audioService.getStopAction();
							Intent intent = new Intent(action, null, Audio53922.this, audioService.getClass());
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean isCurrentlyPlaying = 
							playlist.matches(audioService.getPlaylist()) && 
							playlist.isCurrentIndex(offsetIndex);
					// For the current track, playback seeks to 0 and the stored progress is
					// cleared when the cache service is bound. For any other row, only the stored
					// progress is cleared, and only with a bound cache service. The rows are
					// redrawn only if something changed.
					boolean changed = false;
					if (isCurrentlyPlaying) {
						audioService.refreshPlaylist();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						AudioCacheService audioCacheService = this.audioCacheService;
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackKey(offsetIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackKey(offsetIndex), 0);
						changed = true;
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(offsetIndex);
					if (selectedItem != null) {
    					AudioCacheService audioCacheService = this.audioCacheService;
                        if (audioCacheService != null) {
                            // Deleting uses the bound cache service, or otherwise a DELETE intent
                            // with the same URI.
                            audioCacheService.deleteCachedFile(selectedItem.getUri());
                        } else {
                        	Context appContext = getApplicationContext();
							Intent intent = new Intent("com.QuariBex.AudioCache.action.DELETE", null, appContext, AudioCacheService.class);
							intent.putExtra("com.QuariBex.extra.FROM_URI", selectedItem.getUri());
							startService(intent);
						}					
					}
				}
				handled = true;
				break;
			default:
				return super.onContextItemSelected(item);
			}
		}
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The player controls are inflated into the stub; if inflation returns nothing, the stub
		// is hidden.
		ViewStub uberBar = (ViewStub)findViewById(R.id.music_controls);
		if (uberBar != null) { 
			uberBar.setLayoutResource(R.layout.music_controls);
			uberBar.setInflatedId(View.NO_ID);
			View inflatedLayout = uberBar.inflate();
			if (inflatedLayout == null) {
				uberBar.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView)inflatedLayout.findViewById(R.id.track_title);
				if (textView != null) {
					// A color string that cannot be parsed leaves the default color.
					try {
						textView.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {					
					}
				}
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleButton = findViewById(R.id.indicator_shuffle_box);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		View repeatButton = findViewById(R.id.indicator_repeat_box);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// themeStyle is resolved only while it is still -1.
		if (themeStyle == -1) {
			themeStyle = ActionBarHelper.getNavigationMode((Context) Audio53922.this);	
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
        	ActionBarHelper.setupActionBar(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
        	ActionBarHelper.setupNavigation(this, actionBar, themeStyle);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio53922_background_image);
		}
		View frostedGlass = findViewById(R.id.background_frosting);
		if (frostedGlass != null) {
			frostedGlass.setBackgroundColor(0x7f333333);
		}
		boolean getTrackInfo = false;
		// Restores the track-info dialog state, the title, the pending spinner and the refresh
		// flags saved by onSaveInstanceState. A saved pendingItem means a lookup was running.
		if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingItem != null) {
        		getTrackInfo = true;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
        	progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } 
		// Set only on a fresh start, so a screen recreated from saved state does not start the
		// first track by itself.
		pendingPlaylistSync = savedInstanceState == null;
		
		// While the manager is busy, no new request is made; the result will arrive through the
		// playlist receiver.
		boolean isLoadingOrExpanding = Audio53922_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoadingOrExpanding) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio53922_track_types, R.array.Audio53922_track_files);
			if (playlistExpandable) {
				this.needRefreshAction = true;
				// Expandable playlists load the saved copy if it is at most a day old; a max age
				// of 0 forces a fresh load while track info is shown or pending.
				long cacheExpiration = DateUtils.DAY_IN_MILLIS;			
				if (showingTrackInfo || getTrackInfo) {
					cacheExpiration = 0;
				}
				loadPlaylist(cacheExpiration);
			} else {
	    		// Playlists that cannot be expanded are built in place from the resource arrays
	    		// and shown at once.
	    		PlaylistExpander expander = new PlaylistExpander(this);
		    	playlist = expander.setPath("Audio53922/playlist_427888_408968_53922")
		    			.setTrackResources(this, R.array.Audio53922_track_files, 
		    					 R.array.Audio53922_track_titles, 
		    					 R.array.Audio53922_track_descriptions,
		    					 R.array.Audio53922_track_types)
		    			.setExpandMode(ExpandMode.AUTOMATIC)
		    			.setPlaylistMode(getPlaylistMode())
		    			.setRepeatMode(getRepeatMode())
		    			.setActivityClassName(getClass().getName())
		    			.build();
		    	this.refreshListAdapter(listView);
			}
		} else {
			// The expandable flag is worked out again only on a fresh start; a recreated screen
			// keeps the restored value.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio53922_track_types, R.array.Audio53922_track_files);
				this.needRefreshAction = playlistExpandable;
			}
			if (Audio53922_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Makes the volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycleHook.onCreate(this);
		ActivityHelper.init(this);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	/**
	 * Each entry's id is the raw list position and its group is the action that
	 * onContextItemSelected dispatches on. Nothing is added without a playlist or for an invalid
	 * index. The info entry needs a non-null item, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = info.position;
		index += listOffset;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
					menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony()) {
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
	}
	
	/**
	 * Dialog 0 is the about box. Dialog 2 is the track-info view, kept in trackInfoView so
	 * onPrepareDialog can fill it. Dialog 3 is the progress dialog shown while a lookup runs.
	 * Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = AboutDialog.createDialog(this);
			break;
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new RadioClickListener(this))
					.setOnCancelListener(new RadioCancelListener(this))
					.create();
		}
			break;
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new RadioLoadCancelListener(this));
		}
		break;
		default:
			dialog = super.onCreateDialog(id);
			break;			
		}
		return dialog;
	}	

	/**
	 * The item whose information is being looked up; it is saved as GettingTrackInfo and restored
	 * in onCreate.
	 */
	AudioItem pendingItem;
	private View trackInfoView;
	/**
	 * The running lookup task, which onDestroy cancels.
	 */
	TrackInfoTask pendingTask;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * True when a spinner was requested before the refresh menu item existed.
	 */
	private boolean progressPending;
	
	@Override
	protected void onDestroy() {
		ActivityLifecycleHook.onDestroy(this);
		super.onDestroy();
		AudioService audioService = this.audioService;
		// The lookup is cancelled with interruption allowed, so no callback acts on a destroyed
		// screen.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		this.audioService = null;
		// The background drawable is released so it is not kept after the screen is destroyed.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		int offsetPosition = position + listOffset;		
		// A negative playlist index is ignored, but the click still reaches the superclass.
		if (offsetPosition >= 0) {
			playTrack(offsetPosition);
		}
		super.onListItemClick(list, view, position, id);
	}
	
	/**
	 * Sets the local current index, then, if the adapter has an item at the position and the
	 * service exists, hands the playlist to the service and starts playing that index with
	 * auto-resume off. If the screen is not yet bound, it binds with the same intent; otherwise it
	 * refreshes the seek bar at once.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoResume(false);
			String action = audioService.getPlayAction();
			Intent intent = new Intent(action, null, Audio53922.this, audioService.getClass());
			intent.putExtra("com.QuariBex.extra.TRACK_INDEX", position);
			startService(intent);
			// Setting the title view to null makes the next updateSeekBar fetch the new title from
			// the service.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else { 
				updateSeekBar();
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				String action = audioService.getStopAction();
				Intent intent = new Intent(action, null, Audio53922.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before expanding, so refreshListAdapter can restore it
			// when the expanded list arrives.
			savePlaybackPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
            Intent intent = createShareIntent();
			startActivity(intent);
			handled = true;
			break;
		// The shuffle choices leave handled false, so they also pass on to ActionBarHelper and the
		// superclass.
		case R.id.shuffle_mode_on:
			this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		// The repeat choices act, and count as handled, only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
				handled = true;				
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;				
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;				
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService audioService = this.audioService;
			}
			Toast.makeText(Audio53922.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;							
			break;
		}
		if (!handled) {
			handled = ActionBarHelper.handleOptionsItem(this, item);
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}
	
	@Override
	protected void onPause() {
		ActivityLifecycleHook.onPause(this);
		super.onPause();
		// The list position is saved on every pause, so the next refreshListAdapter can restore
		// it.
		savePlaybackPosition();
		retainingInstance = false;
	}
	
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
    	switch (id) {
		case 2:
			// Each field (artist, album, year, shoutcast, description) shows its heading,
			// separator and text only when it is not empty, and hides all three otherwise. An
			// empty title shows the no-title text instead.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);                                     							
					if (title != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title.setText(trackInfoTitle);
						} else {
							title.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);                                     							
					View artistSeparatorView = trackInfoView.findViewById(R.id.artist_line);                                     							
					TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);                                     							
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistLabelView != null) {
							artistLabelView.setVisibility(View.VISIBLE);
						}
						if (artistSeparatorView != null) {
							artistSeparatorView.setVisibility(View.VISIBLE);
						}
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistLabelView != null) {
							artistLabelView.setVisibility(View.GONE);
						}
						if (artistSeparatorView != null) {
							artistSeparatorView.setVisibility(View.GONE);
						}
						if (artist != null) {
							artist.setVisibility(View.GONE);
						}
					}
					View albumLabelView = trackInfoView.findViewById(R.id.album_heading);                                     							
					View albumSeparatorView = trackInfoView.findViewById(R.id.album_line);                                     							
					TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);                                     							
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumLabelView != null) {
							albumLabelView.setVisibility(View.VISIBLE);
						}
						if (albumSeparatorView != null) {
							albumSeparatorView.setVisibility(View.VISIBLE);
						}
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumLabelView != null) {
							albumLabelView.setVisibility(View.GONE);
						}
						if (albumSeparatorView != null) {
							albumSeparatorView.setVisibility(View.GONE);
						}
						if (album != null) {
							album.setVisibility(View.GONE);
						}
					}
					View yearLabelView = trackInfoView.findViewById(R.id.year_heading);                                     							
					View yearSeparatorView = trackInfoView.findViewById(R.id.year_line);                                     							
					TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);                                     							
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearLabelView != null) {
							yearLabelView.setVisibility(View.VISIBLE);
						}
						if (yearSeparatorView != null) {
							yearSeparatorView.setVisibility(View.VISIBLE);
						}
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearLabelView != null) {
							yearLabelView.setVisibility(View.GONE);
						}
						if (yearSeparatorView != null) {
							yearSeparatorView.setVisibility(View.GONE);
						}
						if (year != null) {
							year.setVisibility(View.GONE);
						}
					}
					View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);                                     							
					View shoutcastSeparatorView = trackInfoView.findViewById(R.id.shoutcast_line);                                     							
					TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);                                     							
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastLabelView != null) {
							shoutcastLabelView.setVisibility(View.VISIBLE);
						}
						if (shoutcastSeparatorView != null) {
							shoutcastSeparatorView.setVisibility(View.VISIBLE);
						}
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastLabelView != null) {
							shoutcastLabelView.setVisibility(View.GONE);
						}
						if (shoutcastSeparatorView != null) {
							shoutcastSeparatorView.setVisibility(View.GONE);
						}
						if (shoutcast != null) {
							shoutcast.setVisibility(View.GONE);
						}
					}
					View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);                                     							
					View descriptionSeparatorView = trackInfoView.findViewById(R.id.description_line);                                     							
					TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);                                     							
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionLabelView != null) {
							descriptionLabelView.setVisibility(View.VISIBLE);
						}
						if (descriptionSeparatorView != null) {
							descriptionSeparatorView.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted, so the runnable runs after the dialog has laid out the
								// new text.
								scrollView.post(new RadioScrollRunnable(this, scrollView));
							}
						}
					} else {
						if (descriptionLabelView != null) {
							descriptionLabelView.setVisibility(View.GONE);
						}
						if (descriptionSeparatorView != null) {
							descriptionSeparatorView.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}
				}				
			}
			break;
		case 3:
			// Starts the metadata lookup for pendingItem: a StreamInfoTask on the URI for live
			// streams, a MetadataRetrieverTask on an asset file descriptor for assets, and a
			// LocalInfoTask on the URI otherwise. Each task is stored in pendingTask so onDestroy
			// can cancel it.
			if (pendingItem != null) {
				PlaylistEntryType entryType = pendingItem.getTrackType();
				if (entryType.isLiveStream()) {
					AudioItem lookupItem = pendingItem;
					StreamInfoListener metadataListener = new StreamInfoListener(this, lookupItem);
					StreamInfoTask task = null;
					task = new StreamInfoTask(metadataListener);
					pendingTask = task;
					task.execute(lookupItem.getUri());
				} else {
					AudioItem lookupItem = pendingItem;
					RadioTrackInfoListener callback = new RadioTrackInfoListener(this, lookupItem);
					if (lookupItem.isAsset()) {
						MetadataRetrieverTask task = null;
						task = new MetadataRetrieverTask(callback);
						pendingTask = task;
						String fileNameToQuery;
						try {
							String fileName = lookupItem.getUri();
							String offlineFolder = (playlist != null) ? playlist.getFolder() : "Audio53922/playlist_427888_408968_53922";
							// An empty folder uses the file name alone; a folder "music" and file
							// "a.mp3" give "music/a.mp3".
							if (offlineFolder == null || "".equals(offlineFolder)) {
								fileNameToQuery = fileName;
							} else {
								fileNameToQuery = new StringBuilder(offlineFolder).append("/").append(fileName).toString();
							}
							AssetFileDescriptor assetFd = getAssets().openFd(fileNameToQuery);
							task.execute(assetFd);
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new RadioShowTrackInfoTask(this, lookupItem));
							}
						}
					} else {
						LocalInfoTask task = new LocalInfoTask(callback);
						pendingTask = task; 
						task.execute(lookupItem.getUri());
					}
				}
			} else {
				// Without a pending item, an error task is posted instead of a lookup.
				if (handler != null) {
					handler.post(new RadioTrackInfoErrorTask(this));
				}
			}
			break;
		}
    }
    
    /**
     * Held only when the refresh action is needed, and null otherwise, so the spinner helpers
     * check it before use.
     */
    private MenuItem refreshMenuItem;

	/**
	 * The share provider gets its intent once, when the menu is created. The default menu is added
	 * after the screen's own. The refresh item is kept only when needRefreshAction is set, and a
	 * spinner requested earlier is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				shareActionProvider.setShareIntent(createShareIntent());
			}
		} else {
	        menu.removeItem(R.id.share);        
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
		    	showRefreshProgress();			
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
    /**
     * Checks the submenu options that match the saved modes; any mode other than SEQUENTIAL checks
     * shuffle-on, and unknown repeat modes check repeat-off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    	if (menuItem != null) {
    		SubMenu submenu = menuItem.getSubMenu();
    		if (submenu != null) {
    			PlaylistMode mode = getPlaylistMode();
    			int shuffleModeOptionId = R.id.shuffle_mode_on; 
    			if (mode == PlaylistMode.SEQUENTIAL) {
    				shuffleModeOptionId = R.id.shuffle_mode_off;
    			}
    			MenuItem shuffleModeOption = submenu.findItem(shuffleModeOptionId);
    			if (shuffleModeOption != null) {
    				shuffleModeOption.setChecked(true);
    			}
    		}
    	}    	
    	menuItem = menu.findItem(R.id.repeat_mode);
    	if (menuItem != null) {
    		SubMenu submenu = menuItem.getSubMenu();
    		if (submenu != null) {
    			RepeatMode mode = getRepeatMode();
    			int repeatModeOptionId = R.id.repeat_mode_off; 
    			switch (mode) {
    			case OFF:
    				repeatModeOptionId = R.id.repeat_mode_off;
    				break;
    			case ONE_TRACK:
    				repeatModeOptionId = R.id.repeat_mode_single;
    				break;
    			case ALL_TRACKS:
    				repeatModeOptionId = R.id.repeat_mode_all;
    				break;
    			default:
    				repeatModeOptionId = R.id.repeat_mode_off;
    				break;
    			}
    			MenuItem repeatModeOption = submenu.findItem(repeatModeOptionId);
    			if (repeatModeOption != null) {
    				repeatModeOption.setChecked(true);
    			}
    		}
    	}    	
    	return super.onPrepareOptionsMenu(menu);
    }
		
	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, the manager's status decides what happens: EXPANDED expands
		// again, SAVED reloads the saved copy if it is at most a day old, and any other status
		// does nothing.
		if (playlistExpandable) {
			ActivityLifecycleHook.onRestart();
			PlaylistStatus status = Audio53922_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long cacheExpiration = DateUtils.DAY_IN_MILLIS;			
				loadPlaylist(cacheExpiration);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is only stored here; onResume applies it once the list is back on screen.
		listState = savedInstanceState.getParcelable("listState");
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHook.onResume(this);
	}
	
	@Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }
	
	/**
	 * The keys match those read in onCreate and onRestoreInstanceState. The scroll offset is
	 * captured only while the info dialog is showing; otherwise the last known value is kept in
	 * the field and not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
        if (pendingItem != null) {
        	outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
        	if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}        		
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
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHook.onStart(this);
		ActionBarHelper.updateNavigation(getSupportActionBar(), themeStyle);
		
		streamMode = PodcastPreferences.getPlayerMode(this);
		// Binds only when neither a bind nor a pending bind exists. PLAYER_TYPE 0 matches the
		// value the play button sends.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.QuariBex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets it to null, so every start registers it exactly once.
        if (audioServiceReceiver == null) {
        	IntentFilter filter = new IntentFilter();
        	filter.addAction("com.QuariBex.broadcast.STATE_CHANGED");
        	filter.addAction("com.QuariBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.QuariBex.broadcast.POSITION_CHANGED");
        	filter.addAction("com.QuariBex.broadcast.TRACK_CHANGED");
    		filter.addAction("com.QuariBex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new Audio53922$AudioServiceReceiver(this);
        	if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
        	}
        }
        if (setRingtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter();
        	filter.addAction("com.QuariBex.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.QuariBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio53922$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
            	registerReceiver(setRingtoneReceiver, filter);
            }
        }
     	if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.QuariBex.Audio53922.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.QuariBex.Audio53922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.QuariBex.Audio53922.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.QuariBex.Audio53922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.QuariBex.Audio53922.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio53922$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            } 
        }
		// The seek bar stays disabled until the service is held and plays this screen's playlist.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding, so two
		// writes to the same file do not overlap.
		if (playlistExpandable && !Audio53922_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		// A completed or pending bind is undone; both flags reset so onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
    	if (audioServiceReceiver != null) {
    		unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}
    	if (setRingtoneReceiver != null) {
    		unregisterReceiver(setRingtoneReceiver);
    		setRingtoneReceiver = null;
    	}
    	if (playlistManagerReceiver != null) {
    		unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
    	}
		
		// These views are set to null so the next updateSeekBar looks them up again and refreshes
		// the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityLifecycleHook.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}

}
