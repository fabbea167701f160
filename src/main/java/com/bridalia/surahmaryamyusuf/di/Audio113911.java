/*
 * Runs an audio playlist screen that plays tracks through a bound AudioService, caches them
 * through AudioCacheService, and loads, expands and saves its playlist through
 * Audio113911_PlaylistManager. onStart binds both services and registers three receivers; their
 * broadcasts call back into package-private methods here such as refreshSeekBar, setTrackTitle and
 * syncServicePlaylist. onStop unbinds the services, unregisters the receivers and drops cached
 * view references. The playlist field is shared with the receivers, which replace it when a load
 * or expansion finishes. Shuffle and repeat modes persist in shared preferences. Track info is
 * fetched by background tasks started when the progress dialog is prepared, and its text survives
 * rotation through the saved instance state.
 */
package com.bridalia.surahmaryamyusuf.di;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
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
import android.widget.LinearLayout;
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

public class Audio113911 extends SherlockListActivity implements View.OnClickListener {
	private Audio113911$AudioServiceReceiver audioReceiver;
	private Audio113911$SetRingtoneReceiver ringtoneReceiver;
	private Audio113911$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cleared in onStop after unbinding. Together with bindRequested it keeps onStart and
	 * playTrack from binding the audio service twice.
	 */
	boolean isBound = false;
	private boolean bindRequested = false;

	/**
	 * When true, the next updateList call that has a list view, a playlist and a service may start
	 * track 0, and then clears the flag so this happens once.
	 */
	boolean needsPlaylistRefresh;

	/**
	 * These feature switches gate the ringtone, notification, alarm and share context items and
	 * the share menu. No code in this class sets them false.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * True when the playlist comes from the playlist manager's load, expand and save cycle rather
	 * than being built directly in onCreate. It is kept across rotation, and onRestart and onStop
	 * act on it.
	 */
	private boolean playlistExpandable;
	private boolean configChanging;
	/**
	 * Records that the refresh spinner was requested before the menu's refresh item existed.
	 * onCreateOptionsMenu shows the spinner once it finds that item.
	 */
	private boolean progressPending;
	
	private ImageView backgroundImage;
	private TextView totalTimeView;

	AudioService audioService;
	Playlist playlist;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	boolean seekEnabled;
	boolean layoutReady = false;

	private final Handler mainHandler = new Handler();
	private View trackInfoView;
	private MetadataTask metadataTask;
	/**
	 * Dialog ids: 0 is the info dialog, 2 the track info dialog, and 3 this progress dialog, which
	 * is shown while track info is fetched.
	 */
	static final int DIALOG_PROGRESS = 3;
	/** The asset folder that this screen's playlists open their tracks under. */
	private static final String PLAYLIST_FOLDER = "Audio113911/playlist_566660_495624_113911";
	/**
	 * True while the track info dialog is up. It is saved so that onCreate does not request a
	 * one-day-old playlist load when that dialog is being restored.
	 */
	boolean showingTrackInfo;
	Runnable seekUpdater = new SeekRunnable(this);
	/**
	 * The item whose track info is being fetched. It is saved in the instance state, so a rotation
	 * re-prepares the progress dialog for the same item.
	 */
	AudioItem pendingItem;
	TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Mirrors the text last given to setTrackTitle. The receivers compare it with the no-track
	 * string, and it is restored after rotation.
	 */
	String statusText;
	SeekBar seekBar;
	
	/**
	 * List scroll state, taken in onRestoreInstanceState and applied once in onResume.
	 */
	private Parcelable listState;
	
	private MenuItem refreshItem;
	
	/**
	 * The posted flag on the updater keeps at most one progress callback queued; see
	 * startProgressUpdater and stopProgressUpdater.
	 */
	ProgressUpdater progressUpdater = new ProgressUpdater(new ProgressRunnable(this));
	BackgroundTask backgroundTask;

	AudioCacheService cacheService;

	private int rotation = -1;

	private static boolean sEnabled = true;
	private static StyleHelper sStyleHelper = new StyleHelper();
	/**
	 * -1 means not yet read; onCreate fills it from PageHelper once, and the action bar styling
	 * and the share fallback text use it.
	 */
	int themeId = -1;
	
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);

	/**
	 * A single toast is reused, so quick mode changes replace its text instead of queuing several
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * Builds the "listening to" share text for one item: the title, then any non-empty artist,
	 * rating and duration in parentheses joined by ", ", then the URI when the item allows it. For
	 * example, title "Song", artist "A", no rating and duration "3:00" give "Song (A, 3:00)".
	 * Without a title, the URI alone is used, or an empty string, before being wrapped in the
	 * listening_to resource.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				description = title;
				
				String artist = item.getArtist();
				String rating = item.getRating();
				String duration = item.getDuration();
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasRating = (rating != null && rating.length() > 0);
				boolean hasDuration = (duration != null && duration.length() > 0);
				if (hasArtist || hasRating || hasDuration) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasRating) {
							description += ", " + rating;
						}
						if (hasDuration) {
							description += ", " + duration;
						}
					}
					else if (hasRating) {
						description += rating;
						if (hasDuration) {
							description += ", " + duration;
						}
					}
					else if (hasDuration) {
						description += duration;
					}
					description += ")";
				}
				if (item.includeUriInShare()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.getUri();
				}
			}
			else {
				// A null or empty URI becomes an empty description, so the formatted string never
				// receives null.
				description = item.getUri();
				if (description == null || description.length() <= 0) {
					description = "";
				}
				else {
					description = item.getUri();
				}
			}
		}
		
		return getString(R.string.listening_to, description);
	}

	/**
	 * Starts SetRingtoneService for one playlist position only when external storage is mounted,
	 * the playlist and the item exist, the item is not a live stream, and a plain ringtone is
	 * requested only on a device with a phone. Each refusal shows a long toast instead.
	 */
	private void requestSetRingtone(int position, int ringtoneType) {
		boolean canSetRingtone;
		String storageState = Environment.getExternalStorageState();
		canSetRingtone = Environment.MEDIA_MOUNTED.equals(storageState);
		if (canSetRingtone) {
		    if (playlist != null) {
		    	AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
			    if (item != null) {
			    	if (item.getType().isLiveStream()) {
			    		Toast toast = Toast.makeText(this, getString(R.string
								.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG);
			    		toast.show();
			    	}
			    	else if (!isCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			    		Toast toast = Toast.makeText(this, R.string
								.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
			    		toast.show();
			    	}
			    	else {
			    		Intent intent = new Intent(this, SetRingtoneService.class);
				    	intent.putExtra("com.bridalia.surahmaryamyusuf.di.SetRingtoneService.AUDIO_ITEM", item);
				    	intent.putExtra("com.bridalia.surahmaryamyusuf.di.SetRingtoneService.AUDIO_FOLDER",
				    			playlist.getFolder());
						intent.putExtra("com.bridalia.surahmaryamyusuf.di.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
			    	}
			    }
			    else {
			    	Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
			    	toast.show();
			    }
		    }
		    else {
		    	Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
		    	toast.show();
		    }
		}
		else {
			Toast toast = Toast.makeText(this, getString(R.string
					.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxMillisecs as its
	 * maximum age. onCreate passes one day normally and 0 while track info is being restored, and
	 * onRestart passes one day.
	 */
	private void loadPlaylist(long maxMillisecs) {
		Intent intent = new Intent("com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.action.LOAD", null,
				this, Audio113911_PlaylistManager.class);
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.FILENAME", "Audio113911_playlist.json");
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisecs);
		startService(intent);
	}

	/**
	 * Shows the current playlist, creating the adapter on first use and otherwise swapping the
	 * adapter's playlist. It then restores the scroll position that savePreferences stored. A null
	 * list view skips everything, including the pending refresh.
	 */
	void updateList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist));
			}
			else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				int index = pref.getInt("listIndex", 0);
				int top = pref.getInt("listTop", 0);
			    getListView().setSelectionFromTop(index, top);
			}
			if (needsPlaylistRefresh && playlist != null && audioService != null) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				// Track 0 starts when the service asks for auto play, or when the service is
				// stopped and its playlist is not this one.
				if (audioService.shouldAutoPlay() || (audioService.isStopped() && !isCurrent)) {
					playTrack(0);
				}
				needsPlaylistRefresh = false;
			}
		}
	}

	// Fills the track info fields from the item and any stream metadata.
	void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		// Non-empty metadata puts the song title two line breaks below the item title and builds a
		// five-line status block: online when getStatus is non-zero, current listeners out of
		// capacity, peak listeners, max listeners and bitrate. Otherwise only the item title is
		// used.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.getListeners(), metadata.getListenerCapacity())).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.getPeakListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.getMaxListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							metadata.getBitrate())).toString();
		}
		else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always emptied, so onPrepareDialog hides those rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Called when a fetch finishes. It clears the task and pending item so a later save does not
	 * restart the fetch, then posts the dialog work to the main handler's queue.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata metadata) {
	    currentTask = null;
	    pendingItem = null;
	    if (mainHandler != null) {
	    	mainHandler.post(new TrackInfoRunnable(this, item, metadata));
	    }
	}

	/**
	 * Any mode other than SHUFFLE shows the shuffle-off icon.
	 */
	private void updateShuffleIndicator(PlaylistMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies a playlist mode to this screen's playlist and to the service's playlist, updates the
	 * indicator, stores the mode name under PLAYLIST_MODE, and shows the toast only when its text
	 * is non-empty. The menu items pass null to stay silent.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastText) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist servicePlaylist =
				(audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
			
			if (mode == PlaylistMode.SHUFFLE) {
				// The service copy is shuffled only if its order differs from the local one. When
				// both are the same object, the shuffle above already applied and a second shuffle
				// would reorder it again.
				if (!(playlist != null && servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences settings = getSharedPreferences("com.bridalia.surahmaryamyusuf.di.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Any mode other than ONE_TRACK and ALL_TRACKS shows the repeat-off icon.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and the playlist, then stores it under REPEAT_MODE,
	 * where getRepeatMode reads it back.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences settings = getSharedPreferences("com.bridalia.surahmaryamyusuf.di.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The pause button shows only when playback is on and the service's playlist is this screen's.
	 * In every other case the play button shows. Both buttons are looked up lazily, because
	 * onCreate may run before they exist.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean forPlaylist = (isPlaying && isPlaylistPlaying());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (forPlaylist) {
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
			if (forPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the file at the cache
	 * service's path for that URI exists.
	 */
	boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * The URI that hasChangedHtml compares against. It is saved and restored with the instance
	 * state. Being volatile, every read sees the latest write from any thread.
	 */
	volatile String lastBad7Html;

    /**
     * A null URI is never treated as changed, so no metadata fetch is started for it.
     */
    boolean hasChangedHtml(String uri) {
		return (uri != null && !uri.equals(lastBad7Html));
	}

	/**
	 * Selects a track and asks the service to play it. The service is first given this playlist
	 * with auto resume off, then sent the play action with the index. If the service is not bound
	 * yet, a bind is requested; otherwise the seek bar is refreshed right away.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item comes from the adapter, so updateList must have set one before a track can be
		// played.
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.notifyPlaylistChanged();
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes the next refreshSeekBar re-read the
				// now-playing text into the title.
				trackTitleView = null;
				if (!isBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshSeekBar();
				}
			}
		}
	}

	// Hands a reloaded playlist to the service, keeping the service's current track selected.
	void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist matches neither the old playlist nor the new one, the
		// service keeps what it has. Otherwise the new playlist takes the service's current track:
		// the service's index is kept when it still points at the current item. If it does not,
		// the item is looked up by identity and then by URI. For example, an index of -1 with the
		// item at row 4 of the new list selects 4.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist also takes the service's player state, so its rows reflect
				// playback. The service is updated even when it had no playlist before.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.notifyPlaylistChanged();
		}
	}

	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws.
	 */
	private String getTypeLabel(int ringtoneType) {
		String typeLabel;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = getString(R.string.notification_sound);
			break;
	    case RingtoneManager.TYPE_ALARM:
	    	typeLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeLabel;
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	final void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Added to list positions to get playlist indexes. Nothing here assigns it, so it stays 0.
	 */
	private int listOffset;
	
	/**
	 * Builds a playlist from the asset folder with the current modes and publishes it as the
	 * manager's current playlist. It then sends the expand request with the resource ids of the
	 * track arrays and the file name, and asks the manager to save after expanding. When the build
	 * fails, a toast appears and the list is redrawn with the existing playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio113911_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistExpander(this)
				.setFolder(PLAYLIST_FOLDER)
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setClassName(getClass().getName())
				.build();
		if (newPlaylist != null) {
			Audio113911_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra(
					"com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio113911_track_files);
			intent.putExtra(
					"com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio113911_track_titles);
			intent.putExtra(
					"com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio113911_track_descriptions);
			intent.putExtra(
					"com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio113911_track_types);
			intent.putExtra("com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.FILENAME",
					"Audio113911_playlist.json");
			intent.putExtra("com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// Turns on the refresh spinner; the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
			// turns it off.
			showProgressAction();
		}
		else {
            Toast toast = Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG);
            toast.show();
            ListView listView = getListView();
            updateList(listView);
		}
	}

	/**
	 * Keeps statusText in step with the title view, because the receivers and onSaveInstanceState
	 * read the field, not the view.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

    /**
     * Reads REPEAT_MODE from preferences, defaulting to OFF. The playlist, then the service, then
     * OFF are used only when the preferences object is null. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.bridalia.surahmaryamyusuf.di.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			String modeName = settings.getString("REPEAT_MODE",
					RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF; 
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.bridalia.surahmaryamyusuf.di.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			String modeName = settings.getString("PLAYLIST_MODE",
					PlaylistMode.SEQUENTIAL.name());
			mode = PlaylistMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			}
			else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first visible row and its pixel offset so updateList can return to them. For
	 * example, row 5 scrolled 12 px above the top is saved as 5 and -12 and later restored with
	 * setSelectionFromTop(5, -12). The player state and current index are stored too.
	 */
	private void savePreferences() {
		int index = getListView().getFirstVisiblePosition();
    	View first = getListView().getChildAt(0);
    	int top = (first == null ? 0 : first.getTop());
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service's playlist isSameAs
	 * this one. Most service actions and all receiver updates depend on it.
	 */
	final boolean isPlaylistPlaying() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist serviceList = audioService.getPlaylist();
			result = playlist.isSameAs(serviceList);
		}
		return result;
	}

	// Cancels the pending progress update and shows the current time again.
	void stopProgressUpdater() {
		// Nothing is cancelled until the current time view has been found, because that view is
		// part of the condition.
		if (progressUpdater != null && currentTimeView != null) {
			progressUpdater.handler.removeCallbacks(progressUpdater.runnable);
			progressUpdater.posted = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone; only phone type NONE counts as no phone.
	 */
	private boolean isCellular() {
    	TelephonyManager telephonyManager = (TelephonyManager)
    			getSystemService(Context.TELEPHONY_SERVICE);
    	return (telephonyManager == null ||
        		telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Builds the share text in this order. First comes the service's now-playing text, unless it
	 * is the no-track text, followed by the current item's URI when the item allows it. Next comes
	 * the description of the playlist's selected item. Last comes "listening to" with the page
	 * title when nothing else produced text.
	 */
	private Intent buildShareIntent() {
		String status = "";
		if (audioService != null && audioService.hasTrack()) {
			String nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null && nowPlayingText.length() > 0 &&
					!nowPlayingText.equals(getString(R.string.no_track))) {
				status = getString(R.string.listening_to, nowPlayingText);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.includeUriInShare()) {
				if (status.length() > 0) {
					status += " ";
				}
				status += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			status = describeItem(playlist.getCurrentItem());
		}
		if (status.length() == 0) {
			String pageName = PageHelper.getPageTitle(this, themeId);
			status = getString(R.string.listening_to, pageName);
		}
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
	    shareIntent.putExtra(Intent.EXTRA_TEXT, status);
		return shareIntent;
	}

	/**
	 * Without the refresh menu item yet, the request is remembered in progressPending for
	 * onCreateOptionsMenu.
	 */
	private void showProgressAction() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Whether the options menu keeps the refresh item. It is set for expandable playlists and
	 * saved across rotation.
	 */
	private boolean needRefreshAction;

	final void hideProgressAction() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Always looks the seek bar up again, because onStop clears it. The bar is enabled only while
	 * the service plays this playlist. It then takes the duration as its maximum and the current
	 * position, using 0:00 when the service reports -1.
	 */
	final void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// While playing, the seek updater runs one second later, and the listener
						// is re-attached on each refresh.
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist reaches the manager through its static current playlist, not the intent, so it
	 * is set before the save request is started.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.action.SAVE", null,
				this, Audio113911_PlaylistManager.class);
		intent.putExtra("com.bridalia.surahmaryamyusuf.di.PlaylistManager.extra.FILENAME", "Audio113911_playlist.json");
		Audio113911_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Schedules the progress update unless one is already pending.
	void startProgressUpdater() {
		if (progressUpdater != null) {
			if (!progressUpdater.posted) {
				progressUpdater.handler.postDelayed(progressUpdater.runnable, progressUpdater.delay);
				progressUpdater.posted = true;
			}
		}
	}

	/**
	 * Both indicators are taken from the stored preferences rather than from the playlist.
	 */
	void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
    	// The hooks run before the default back handling, which finishes the activity.
    	ActivityHooks.onBackPressed(this);
    	super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
		    	if (audioService != null) {
		    		audioService.setPlaylist(playlist);
		    		audioService.notifyPlaylistChanged();
		    		// Play resumes the playlist's current index, or 0 when there is no playlist,
		    		// with player type 0.
		    		final Intent intent = new Intent(audioService.getPlayAction(), null, Audio113911.this,
		    				audioService.getClass());
		    		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.TRACK_INDEX",
		    				playlist != null ? playlist.getCurrentIndex() : 0);
		    		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.PLAYER_TYPE", 0);
			    	startService(intent);
		    	}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent
							= new Intent(audioService.getPauseAction(), null, Audio113911.this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent
							= new Intent(audioService.getStopAction(), null, Audio113911.this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next are sent to the service.
				// Otherwise only the local selection moves and the list is redrawn, without
				// starting playback.
				if (isPlaylistPlaying()) {
					final Intent intent
						= new Intent(audioService.getPreviousAction(), null, Audio113911.this,
						audioService.getClass());
					startService(intent);
				}
	    		else if (playlist != null) {
	    			playlist.previous();
	    			BaseAdapter adapter = (BaseAdapter) getListAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
	    		}
	    		else {
	            	Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
	            	toast.show();
	    		}
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					final Intent intent
						= new Intent(audioService.getNextAction(), null, Audio113911.this,
						audioService.getClass());
					startService(intent);
				}
	    		else if (playlist != null) {
	    			playlist.advance(AdvanceReason.MANUAL);
	    			BaseAdapter adapter = (BaseAdapter) getListAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
	    		}
	    		else {
	            	Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
	            	toast.show();
	    		}
			}
	        else if (id == R.id.indicator_shuffle_box) {
	    	    if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
	    	    	setPlaylistMode(PlaylistMode.SHUFFLE,
	    	    			getString(R.string.audio_shuffle_is_on));
	    	    }
	    	    else {
	    	    	setPlaylistMode(PlaylistMode.SEQUENTIAL,
	    	    			getString(R.string.audio_shuffle_is_off));
	    	    }
	        }
	        else if (id == R.id.indicator_repeat_box) {
	    	    // Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
	    	    // a toast each time.
	    	    RepeatMode mode = getRepeatMode();
	    	    switch (mode) {
	    	    case OFF:
	    	    	setRepeatMode(RepeatMode.ONE_TRACK,
	    	    			getString(R.string.repeating_current_song));
	    	    	break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
			}
	        }
		}
	}

	/**
	 * The menu item id holds the list row set in onCreateContextMenu, and the group id picks the
	 * action. Groups 1 to 4 and 6 come from that menu; 11 to 19 act on the cache or the playback
	 * of that row. An id of -1 or an unknown group goes to the default handling; every handled
	 * group returns true.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean result = false;
        int position = menuItem.getItemId();
		if (position != -1) {
			position += listOffset;
			int groupId = menuItem.getGroupId();
			switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					requestSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					requestSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
	        case 3:
				if (alarmEnabled) {
					requestSetRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String description = describeItem(item);
							if (description.length() == 0) {
								String pageName = PageHelper.getPageTitle(this, themeId);
								description = getString(R.string.listening_to, pageName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
                    	}
						else {
					    	Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG);
					    	toast.show();
						}
                    }
                    else {
                    	Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    	toast.show();
                    }
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
	        case 6:
            	if (playlist != null) {
            		AudioItem item = playlist.getItem(position);
            		if (item != null) {
            			pendingItem = item;
            			// Showing the progress dialog prepares it in onPrepareDialog, which starts
            			// the track info fetch for pendingItem.
            			showDialog(DIALOG_PROGRESS);
            		}
            	}
	        	break;
	        case 11:
            	if (playlist != null) {
            		AudioItem item = playlist.getItem(position);
            		if (item != null && item.isCacheable()) {
            			if (!item.getType().isLiveStream()) {
            				if (cacheService != null) {
            					// Group 11 downloads and plays and group 12 only downloads. When
            					// the cache service is unbound, the same request is sent as a
            					// DOWNLOAD intent. Live streams and items that cannot be cached
            					// are skipped.
            					cacheService.download(item.getUri(), false, true);
            				}
            				else {
            					Intent intent = new Intent("com.bridalia.surahmaryamyusuf.di.AudioCache.action.DOWNLOAD",
            							null, getApplicationContext(), AudioCacheService.class);
                        		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.FROM_URI", item.getUri());
                        		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.AUTOPLAY", true);
                        		startService(intent);
            				}
            			}
            		}
            	}
	        	break;
	        case 12:
            	if (playlist != null) {
            		AudioItem item = playlist.getItem(position);
            		if (item != null && item.isCacheable()) {
            			if (!item.getType().isLiveStream()) {
            				if (cacheService != null) {
            					cacheService.download(item.getUri(), false, false);
            				}
            				else {
            					Intent intent = new Intent("com.bridalia.surahmaryamyusuf.di.AudioCache.action.DOWNLOAD",
            							null, getApplicationContext(), AudioCacheService.class);
                        		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.FROM_URI", item.getUri());
                        		intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.AUTOPLAY", false);
                        		startService(intent);
            				}
            			}
            		}
            	}
	        	break;
	        case 13:
            	if (playlist != null && cacheService != null) {
            		AudioItem item = playlist.getItem(position);
            		if (item != null) {
            			cacheService.cancelDownload(item.getUri());
            		}
            	}
	        	break;
			case 14:
				playTrack(position);
				break;
	        case 15:
	        	playTrack(position);
	        	break;
			case 16:
				boolean playing = false;
				if (audioService != null && playlist != null) {
					Playlist trackPlaylist = audioService.getPlaylist();
					boolean isCurrent = playlist.isSameAs(trackPlaylist);
					// Pause and stop are sent only when the chosen row is the current track of the
					// playlist the service is playing; other rows are ignored.
					if (isCurrent && playlist.isCurrent(position)) {
						playing = true;
					}
				}
				if (playing) {
					audioService.notifyPlaylistChanged();
					audioService.setAutoResume(false);
					final Intent intent
							= new Intent(audioService.getPauseAction(), null, Audio113911.this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				playing = false;
				if (audioService != null && playlist != null) {
					Playlist trackPlaylist = audioService.getPlaylist();
					boolean isCurrent = playlist.isSameAs(trackPlaylist);
					if (isCurrent && playlist.isCurrent(position)) {
						playing = true;
					}
				}
				if (playing) {
					audioService.notifyPlaylistChanged();
					audioService.setAutoResume(false);
					final Intent intent
							= new Intent(audioService.getStopAction(), null, Audio113911.this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					playing = false;
					boolean cleared = false;
					Playlist trackPlaylist = audioService.getPlaylist();
					boolean isCurrent = playlist.isSameAs(trackPlaylist);
					if (isCurrent && playlist.isCurrent(position)) {
						playing = true;
					}
					// Group 18 rewinds the row to 0. A playing row is also seeked in the service,
					// and the stored cache position is reset when the cache is bound. The list is
					// redrawn only if something was reset.
					if (playing) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPlaybackPosition(
									playlist.getUri(position), 0);
						}
						cleared = true;
					}
					else if (cacheService != null) {
						cacheService.setPlaybackPosition(
								playlist.getUri(position), 0);
						cleared = true;
					}
					if (cleared) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// Deletes the cached copy directly or, when the cache service is unbound,
						// through a DELETE intent.
						if (cacheService != null) {
    						cacheService.deleteItem(item.getUri());
    					}
    					else {
    						Intent intent = new Intent("com.bridalia.surahmaryamyusuf.di.AudioCache.action.DELETE", null,
    								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.FROM_URI", item.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			} //end switch
			result = true;
		} //end if (position != -1)
		else {
			result = super.onContextItemSelected(menuItem);
		}
		return result;
	}

	/**
	 * Builds the screen, wires the controls, restores the saved track info and status, and then
	 * picks the playlist source. If the manager is idle, an expandable playlist is loaded, while a
	 * fixed one is built from assets and shown at once. If the manager is busy, the screen waits
	 * for its broadcast and shows the spinner while it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of NO_ID keeps the ids the inflated layout already has.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				TextView textView;
				textView = (TextView) view.findViewById(R.id.track_title);
				if (textView != null) {
					try {
						int color = Color.parseColor("#bebebe");
						textView.setTextColor(color);
					}
					catch (IllegalArgumentException exception) {
					}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}
		if (themeId == -1) {
			themeId = PageHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			PageHelper.setHomeIcon(actionBar, false, sStyleHelper.getDrawableId(this, "button_grid"));
			PageHelper.applyTheme(this, actionBar, themeId);
		}
		ListView list = getListView();
    	registerForContextMenu(list);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if  (backgroundImage != null) {
			BackgroundLoader.load(backgroundImage, getResources(), R.drawable.audio113911_background_image);
		}
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			// This ARGB value is a half-transparent dark grey laid over the background image.
			frostingView.setBackgroundColor(0x7F333333);
		}
		needsPlaylistRefresh = false;
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as being restored when a fetch was in progress or the dialog was
			// showing.
			restoringTrackInfo = pendingItem != null || showingTrackInfo;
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
		if (!Audio113911_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillisecs = 0;
				// The one-day maximum age is used only on a fresh start; while track info is being
				// restored, 0 is passed instead.
				if (!showingTrackInfo) {
					if (!restoringTrackInfo) {
						maxAgeMillisecs = AlarmManager.INTERVAL_DAY;
					}
				}
			    loadPlaylist(maxAgeMillisecs);
			}
			else {
				playlist = new PlaylistExpander(this)
						.setFolder(PLAYLIST_FOLDER)
						.setContext(this)
						.setSource(PlaylistSource.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setClassName(getClass().getName())
						.build();
				updateList(list);
			}
		}
		else {
			// When the manager is already busy and there is no saved state, the expandable flag is
			// read here, because it was not restored.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio113911_PlaylistManager.isExpanding(this)) {
				showProgressAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	LinearLayout root = (LinearLayout) findViewById(R.id.contentLayout);
    	ActivityHooks.attach(this, root);
    	LaunchHelper.onLaunch(this);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
	}

	/**
	 * Adds the track info, ringtone, notification, alarm and share items, keyed by the raw list
	 * row. onContextItemSelected adds listOffset to that row. The ringtone item appears only on a
	 * device with a phone, and nothing is added for an index outside the playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
        	AudioItem item = playlist.getItem(index);
        	if (item != null) {
        		menu.setHeaderTitle(item.getTitle());
        		menu.add(6, info.position, 0,
                    	R.string.audio_context_menu_track_info);
        	}
        	else {
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
        	if (ringtoneEnabled && isCellular()) {
        		menu.add(1, info.position, 0,
                    	R.string.audio_context_menu_ringtone);
        	}
        	if (notificationEnabled) {
        		menu.add(2, info.position, 0,
                    	R.string.audio_context_menu_notification_sound);
        	}
        	if (alarmEnabled) {
        		menu.add(3, info.position, 0,
                    	R.string.audio_context_menu_alarm_sound);
        	}
        	if (shareEnabled) {
        		menu.add(4, info.position, 0,
                    	R.string.audio_context_menu_share);
        	}
        }
	}

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	String trackInfoArtist;

	/**
	 * Id 2 builds the track info dialog around a freshly inflated view that onPrepareDialog fills
	 * in. DIALOG_PROGRESS builds an indeterminate spinner with its own cancel listener.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = InfoDialog.create(this);
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
	        	.setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
				.setOnCancelListener(new TrackInfoCancelListener(this))
	        	.create();
			break;
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new ProgressCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The share provider's intent is built once, when the menu is created. The refresh item is
	 * kept only when needRefreshAction is set, and a spinner requested earlier is shown as soon as
	 * that item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater sherlockInflater = getSupportMenuInflater();
		sherlockInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
		    MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null) {
		    	ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
		    	if (actionProvider != null) {
		    		actionProvider.setShareHistoryFileName("share_history.xml");
		    		actionProvider.setShareIntent(buildShareIntent());
		    	}
		    }
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		sherlockInflater.inflate(R.menu.default_options_menu, menu);
		
	    if (needRefreshAction) {
	    	refreshItem = menu.findItem(R.id.refresh);
	    	if (progressPending) {
	    		showProgressAction();
	    	}
	    }
	    else {
	    	refreshItem = null;
	    	menu.removeItem(R.id.refresh);
	    }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		
		// A running track info task is cancelled so it does not call back into a destroyed
		// activity.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Rows map to playlist indexes through listOffset, and only non-negative indexes start
		// playback.
		int index = position + listOffset;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(list, view, position, id);
	}

	/**
	 * The running track info task. It is set when the progress dialog is prepared, cleared by
	 * showTrackInfo or on a failed asset open, and cancelled in onDestroy.
	 */
	LoadTask currentTask;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean returnValue = false;
    	// Items not handled here fall through to PageHelper and then to the default handling. The
    	// shuffle items leave returnValue false, so they fall through as well.
    	switch (item.getItemId()) {
	    	case R.id.stop:
	    		if (audioService != null) {
	    			final Intent intent
	    					= new Intent(audioService.getStopAction(), null, Audio113911.this,
	    					audioService.getClass());
	    			startService(intent); //stop
	    		}
	    		returnValue = true;
	    		break;
	        case R.id.refresh:
	        	// The scroll position is saved first, so the list returns to the same place once
	        	// the expanded playlist is shown.
	        	savePreferences();
	        	expandPlaylist();
	            returnValue = true;
	            break;
	        case R.id.share:
	            startActivity(buildShareIntent());
	            returnValue = true;
	            break;
	        case R.id.shuffle_mode_on:
	    	    setPlaylistMode(PlaylistMode.SHUFFLE, null);
	            break;
	        case R.id.shuffle_mode_off:
	    	    setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
	            break;
	        case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					returnValue = true;
				}
				break;
	        case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					returnValue = true;
				}
				break;
	        case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					returnValue = true;
				}
				break;
	        case R.id.goto_current_track:
	        	Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
	        	toast.show();
	        	returnValue = true;
	    		break;
		}
    	if (!returnValue) {
    		returnValue = PageHelper.handleMenuItem(this, item);
       		if (!returnValue) {
				returnValue = super.onOptionsItemSelected(item);
       		}
    	}
    	return returnValue;
    }

    @Override
    protected void onPause() {
    	ActivityHooks.onPause(this);
		super.onPause();
	    // Saving on every pause keeps the scroll position for the next updateList.
	    savePreferences();
		configChanging = false;
	}

	/**
	 * For the track info dialog, each of the artist, album, year, stream and description fields
	 * shows its heading, line and text only when the stored string is non-empty. For the progress
	 * dialog, it starts the fetch that matches the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView
								= (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll runnable is posted rather than run, so it executes after
							// this preparation returns.
							scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_PROGRESS) {
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
	    	    	// Live streams are fetched again only when the URI differs from lastBad7Html;
	    	    	// otherwise empty metadata is shown.
	    	    	if (hasChangedHtml(item.getUri())) {
	    	    		pendingItem = item;
	    		    	StreamMetadataCallback callback
	    	    				= new StreamMetadataCallback(this, item);
	    		        MetadataFetchTask metadataFetchTask
	    		        		= new MetadataFetchTask(callback);
	    		        currentTask = metadataFetchTask;
	   		            metadataFetchTask.execute(item.getUri());
	    	    	}
	    	    	else {
    			        showTrackInfo(item, TrackMetadata.empty());
	    	    	}
				}
				else {
					pendingItem = item;
					TrackCallback trackCallback
							= new TrackCallback(this, item);
					// Asset items are read from an asset file descriptor, and other items are
					// fetched by URI. An asset that cannot be opened clears the task and pending
					// item and posts the failure to the main handler.
					if (item.isAsset()) {
						AssetMetadataTask assetMetadataTask
								= new AssetMetadataTask(trackCallback);
						currentTask = assetMetadataTask;
						try {
							String fileName = item.getUri();
							// A turned screen prepares this dialog before its playlist is back; its
							// playlists all use the same folder.
							String folderName = (playlist != null ? playlist.getFolder() : PLAYLIST_FOLDER);
							// For example, an item URI of "a.mp3" with this screen's folder opens
							// "Audio113911/playlist_566660_495624_113911/a.mp3" from the assets;
							// an empty folder leaves the name unchanged.
							if (folderName != null && !"".equals(folderName)) {
								fileName = folderName + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName); 
							assetMetadataTask.execute(afd);
						}
						catch (IOException exception) {
							exception.printStackTrace();
							currentTask = null;
							pendingItem = null;
						    if (mainHandler != null) {
						    	mainHandler.post(new TrackInfoFailureRunnable(this,item));
						    }
						}
					}
					else {
				    	StreamMetadataTask streamMetadataTask
				    			= new StreamMetadataTask(trackCallback);
				        currentTask = streamMetadataTask;
				        streamMetadataTask.execute(item.getUri());
					}
				}
			}
		    else {
		    	if (mainHandler != null) {
		    		// A missing pending item, for example after a restore that had none, posts the
		    		// no-item runnable instead of fetching.
		    		mainHandler.post(new NoItemRunnable(this));
		    	}
		    }
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
	    	SubMenu submenu = item.getSubMenu();
	    	if (submenu != null) {
			    PlaylistMode playlistMode = getPlaylistMode();
	    		int menuId = (playlistMode == PlaylistMode.SEQUENTIAL
	    				? R.id.shuffle_mode_off
	    				: R.id.shuffle_mode_on);
    		    item = submenu.findItem(menuId);
		    	if (item != null) {
		    		item.setChecked(true);
		    	}
	    	}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
	    	SubMenu submenu = item.getSubMenu();
	    	if (submenu != null) {
	    	    RepeatMode repeatMode = getRepeatMode();
	    	    int menuId;
				switch (repeatMode) {
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					menuId = R.id.repeat_mode_off;
					break;
				}
	    		item = submenu.findItem(menuId);
		    	if (item != null) {
		    		item.setChecked(true);
		    	}
	    	}
		}
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After returning to the screen, an expandable playlist is expanded again when the manager
		// reports EXPANDED, or reloaded with a one-day maximum age when it reports SAVED.
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus playlistStatus = Audio113911_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(AlarmManager.INTERVAL_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only stored here; onResume applies it, once the list has its adapter again.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
    	super.onResume();
    	if (listState != null) {
    		getListView().onRestoreInstanceState(listState);
    		listState = null;
    	}
    	ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change; onPause clears the flag.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Track info text, the fetch in progress, the spinner and refresh flags and the status
    	// text are all saved, so onCreate can rebuild the same screen after rotation.
    	listState = getListView().onSaveInstanceState();
    	outState.putParcelable("listState", listState);
    	if (pendingItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	outState.putString("LastBad7Html", lastBad7Html);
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
    	// Binds the audio service once per start, binds the cache service while it is unbound, and
    	// registers each receiver only when it is null. It then refreshes the seek bar, which
    	// stays disabled until the service is present and playing this playlist.
    	super.onStart();
    	ActivityHooks.onStart(this);
    	ActionBar actionBar = getSupportActionBar();
    	PageHelper.styleActionBar(actionBar, themeId);
    	playerType = PodcastPreferences.getPlayerType(this);

		if (!isBound && !bindRequested) {
			bindRequested = true;
			Intent audioServiceIntent = new Intent("com.bridalia.surahmaryamyusuf.di.audio.action.START", null, this,
					AudioService.class);
			audioServiceIntent.putExtra("com.bridalia.surahmaryamyusuf.di.extra.PLAYER_TYPE", 0);
			bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheService == null) {
			bindService(new Intent("com.bridalia.surahmaryamyusuf.di.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.bridalia.surahmaryamyusuf.di.broadcast.STATE_CHANGED");
    		intentFilter.addAction("com.bridalia.surahmaryamyusuf.di.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		intentFilter.addAction("com.bridalia.surahmaryamyusuf.di.broadcast.POSITION_CHANGED");
    		intentFilter.addAction("com.bridalia.surahmaryamyusuf.di.broadcast.TRACK_CHANGED");
    		intentFilter.addAction("com.bridalia.surahmaryamyusuf.di.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioReceiver = new Audio113911$AudioServiceReceiver(this);
    		if (audioReceiver != null) {
    			this.registerReceiver(audioReceiver, intentFilter);
    		}
		}
		if (ringtoneReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter(
    				"com.bridalia.surahmaryamyusuf.di.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.bridalia.surahmaryamyusuf.di.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		ringtoneReceiver = new Audio113911$SetRingtoneReceiver(this);
    		if (ringtoneReceiver != null) {
    			this.registerReceiver(ringtoneReceiver, intentFilter);
    		}
		}
		if (playlistManagerReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter(
    				"com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.bridalia.surahmaryamyusuf.di.Audio113911.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio113911$PlaylistManagerReceiver(this);
    		if (playlistManagerReceiver != null) {
    			this.registerReceiver(playlistManagerReceiver, intentFilter);
    		}
		}
		refreshSeekBar();
	}

	@Override
	protected void onStop() {
    	super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable) {
			if (!Audio113911_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		// Unbinding resets both bind flags, so the next onStart binds again.
		if (isBound) {
			unbindService(audioConnection);
			isBound = false;
			bindRequested = false;
		}
		if (cacheService != null) {
			unbindService(cacheConnection);
			cacheService = null;
		}
    	if (audioReceiver != null) {
    		unregisterReceiver(audioReceiver);
    		audioReceiver = null;
    	}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
    	// The cached views are dropped, so setTrackTitle and refreshSeekBar look them up again
    	// after a restart.
    	trackTitleView = null;
    	seekBar = null;
		hideProgressAction();
		ActivityHooks.onStop(this);
	}

    @Override
    protected void onUserLeaveHint() {
    }
}
