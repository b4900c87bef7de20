/*
 * Runs one audio playlist screen. It shows the tracks in a RecyclerView, mirrors the bound
 * AudioService in a seek bar, time texts and play/pause buttons, and sends play, pause, stop, next
 * and previous requests to that service as intents. The playlist is built from resource arrays in
 * onCreate, or requested from Audio421976_PlaylistManager, whose LOADED, NOT_LOADED and EXPANDED
 * broadcasts install it and hand it to the service. onStart binds the audio and cache services and
 * registers the local receivers; onStop saves, cancels the cache sync task, unbinds and
 * unregisters, so these calls come in pairs. Context menu selections set a track as a system sound
 * after the write-settings and storage permissions, share it, show its metadata in a dialog or
 * drive downloads through AudioCacheService, whose tracked states CacheSyncTask reconciles with
 * the files on disk and the player.
 */
package com.brameno.mobilelegendsoundboard;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Displays the playlist in a list and provides UI for the audio player
 * functions.
 */
public class Audio421976 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemContextMenuListener {
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" argument.
	 */
	private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Background color of the music controls, taken from the toolbar swatch
	 */
	private int toolbarColor;

	/**
	 * If this is > -1, and if playlist is loaded successfully, play this track
	 */
	private int autoPlayTrack = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * seekBar and trackTitleView are cleared in onStop, while the time text views are looked up
	 * lazily by their setters whenever they are still null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Interface to the audio service, used to control audio playback
	 */
	private AudioService audioService;

	/**
	 * Reference to broadcast receiver for PlaylistManager-sent messages
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Reference to broadcast receiver for AudioService-sent messages
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Whether the audio cache service is bound
	 */
	private boolean cacheServiceBound;
    /**
     * Interface to the audio cache service, used to control caching of audio
     */
    private AudioCacheService cacheService;
	private AudioCacheApi cacheBinding;

	/**
	 * Reference to broadcast receiver for SetRingtoneService-sent messages
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Used to send and receive messages to and from the service classes in this process
	 */
	private LocalBroadcastManager broadcastManager;

	private boolean configurationChanging;

	/**
	 * -1 until onCreate takes the default from AppInfo.
	 */
	int stationIndex = -1;

	/**
	 * Replaced each time the cache service connects; onStop cancels the current one and drops it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Null until built in onCreate or installed from a playlist manager broadcast. After the audio
	 * service connects it may be the very object the service plays, so changes to its index and
	 * modes reach the service as well.
	 */
	private Playlist playlist;

	/*
	 * Request code and track index of a pending set-as-sound request, kept
	 * while a permission request runs
	 */
	private int permissionRequestCode = -1;
	/**
	 * Set together with permissionRequestCode (1 ringtone, 2 notification, 3 alarm); both go back
	 * to -1 however the request ends, and onActivityResult continues only while both are set.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Re-read from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Use this to hold current toast, if any
	 */
	private Toast toast = null;

	/**
	 * Are we showing info details for selected track?
	 */
	boolean showingTrackInfo;

	/**
	 * View for track info details
	 */
	private View trackInfoView;

	/**
	 * Scroll vertical position of track info view's scroll view
	 */
	int trackInfoScrollY;

	/**
	 * Holds title of current track if viewing track info
	 */
	String trackInfoTitle;

	/**
	 * Holds album of current track if viewing track info
	 */
	String trackInfoAlbum;

	/**
	 * Holds artist of current track if viewing track info
	 */
	String trackInfoArtist;

	/**
	 * Holds year of current track if viewing track info
	 */
	String trackInfoYear;

	/**
	 * Holds shoutcast info of selected live stream track if viewing track info
	 */
	String trackInfoShoutcast;

	/**
	 * Holds description of current track if viewing track info
	 */
	String trackInfoDescription;

	/**
	 * Playlist item for which track info is being fetched, null if not fetching
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Task fetching track info, null if none is running
	 */
	TrackInfoLoader trackInfoTask;

	/**
	 * Used to avoid trying to load the same HTML document several times in a row
	 */
	volatile String lastBadHtml;

	/**
	 * Partly transparent white until applyThemeColors derives real colors; activeColor tints the
	 * controls and enabled mode icons, inactiveColor the disabled shuffle and repeat icons.
	 */
	private int activeColor = 0xDfffffff;
	private int inactiveColor = 0xDfffffff;

	/**
	 * serviceBound turns true only in onServiceConnected, while serviceStarted turns true as soon
	 * as bindService is called, so onStop also unbinds a bind that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	/**
	 * True when the track resources need the playlist manager to expand them; it chooses between
	 * loading and building in onCreate and decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track plays once both playlist and service are ready; whichever of
	 * refreshPlaylistView and onServiceConnected gets there clears it.
	 */
	private boolean refreshOnStart;

	/**
	 * These flags gate the context menu entries and the toolbar share action; all start enabled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Mirrors the title text even while the view is missing; code compares it with the no_track
	 * string to decide whether to overwrite the title, and it survives recreation through the
	 * saved state.
	 */
	private String statusText;
	/**
	 * Flipped by each run of timeBlinker, so the current time alternates between shown and hidden.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Bound to the thread that constructs the activity; task callbacks post through it to update
	 * dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Null when the menu has no refresh item or does not exist yet; startRefreshSpinner needs it
	 * to show progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * progressPending records a spinner request made before the menu existed, needRefreshAction
	 * keeps the refresh item in the menu; both are kept across recreation.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Builds the share text for a track: title with artist, album and year in
	 * parentheses, followed by the uri if the item has one. Falls back to the uri
	 * if the track has no title.
	 *
	 * @return formatted string for display of the track
	 */
	private String describeNowPlaying(AudioItem audioItem) {
		// Stays empty for a null item or an item with neither title nor uri.
		String value = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Present parts are joined inside parentheses: title "Song" with no artist, album
				// "Hits" and year "2001" gives "Song (Hits, 2001)", and with only a year it gives
				// "Song (2001)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// The uri follows after one space, so "Song (Hits, 2001)" becomes that text, a
				// space and the uri.
				if (audioItem.hasUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				value = title;
			} else {
				// No title, use the uri
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					value = audioItem.uri;
				}
			}
		}
		// Every result is wrapped in the listening_to string, except the empty text for a null
		// item or for an item with neither title nor uri, which callers replace.
		if (value.length() > 0)
			value = getString(R.string.listening_to, value);
		return value;
	}

	/**
	 * Show confirm dialog used to ask for permissions
	 *
	 * @param message the message to display
	 * @param okHandler handler for the dialog buttons
	 * @param cancelHandler handler for presses on back button
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
		// Both buttons get the same listener, which tells them apart by whichButton, so the
		// negative button lands in its default branch; back or an outside touch calls
		// cancelHandler instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okHandler).setNegativeButton(android.R.string.cancel, okHandler).setOnCancelListener(cancelHandler).create().show();
	}

	/**
	 * Can we change system settings for changing ringtones?
	 *
	 * @return true if we can write to system settings
	 */
	private boolean canWriteSystemSettings() {
		// Settings.System.canWrite exists from API 23; below that the write settings permission is
		// granted at install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Show dialog to prompt for write settings permission to set ringtones, etc.
	 *
	 * @param permissionRequestCode code to identify sound option being requested
	 * @param trackIndex            index of the track to set as sound
	 */
	private void requestWriteSettingsPermission(final int permissionRequestCode, final int trackIndex) {
		// Remember what to do if user grants permission
		this.permissionRequestCode = permissionRequestCode;
		// -1 means no request is pending.
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen where the user allows this package to write
						// settings; that screen returns no grant, so onActivityResult with code 50
						// checks canWrite again.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.brameno.mobilelegendsoundboard"));
						startActivityForResult(intent, 50);
						break;
					default:
						// On Cancel or No pressed
						Audio421976.this.permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		// Dismissing by back press drops the pending request just like the cancel button.
		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio421976.this.permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), clickHandler, cancelHandler);
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the current
	 * track and player state of the playlist the service is playing
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a bound service or a new playlist nothing happens. Both callers assign the
		// playlist field first, so playlist and newPlaylist are the same object here.
		if (audioService != null && newPlaylist != null) {
			// A service with no playlist simply receives the new one below, with no state copied.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list does not match this one, it is updated only if it is the
				// same playlist as the new one; a service playing another playlist is left alone.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.sameAs(newPlaylist)) {
						return;
					}
					// The service's own index is kept when its item there is still the service's
					// current item. Otherwise the current item is searched in the new list, first
					// as an item, then by uri: found at position 4, it makes 4 the index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or outside the new list leaves its current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state before it is handed
				// over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			// Also reached when the service had no playlist; startIndex goes back to 0 as in every
			// other hand-over in this class.
			audioService.startIndex = 0;
		}
	}

	private boolean isCachedFileAvailable(String path) {
		// False while the cache service is unbound or for a null or empty path; otherwise the
		// cache service maps the path and the file is checked on disk.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	private void applyThemeColors(int alternateColor) { // Set control colors from the toolbar swatch, or from the toolbar theme if no swatch color is given
		// -1 means no swatch color: the foreground color for the toolbar theme's primary color is
		// used, and without a toolbar theme activeColor keeps its previous value.
		if (alternateColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				alternateColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemePrimaryColor(this, themeId));
				activeColor = alternateColor;
			}
		} else {
			activeColor = alternateColor;
		}

		// inactiveColor equals activeColor unless a toolbar theme exists to derive it from.
		inactiveColor = activeColor;
		// Use inactive color from the toolbar theme
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemePrimaryColor(this, themeId), activeColor);
		}

		// Play, pause, title, times and skip buttons get the active color; the shuffle and repeat
		// indicators start inactive, and updateShuffleIcon and updateRepeatIcon tint them by mode
		// later.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is created lazily and reused, so each call replaces its text instead of
			// making a new toast; null or empty text shows nothing.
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
	 * Show/hide play and pause buttons. The pause button is shown only while
	 * this playlist is being played.
	 *
	 * @param isPlaying true if track is playing, false if paused
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Once both buttons are found exactly one is visible; pause needs a playing state and the
		// service playing this playlist, so playback of another list shows play here.
		boolean showPause = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTotalTimeText(String value) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) totalTimeView.setText(value);
	}

	private void setCurrentTimeText(String value) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) currentTimeView.setText(value);
	}

	private void setTrackTitleText(String value) {
		// statusText is updated first so the value is kept even when the title view is not there
		// yet.
		statusText = value;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	/**
	 * Stop blinking of the time display and leave it visible
	 */
	private void stopTimeBlink() {
		// Acts only once currentTimeView has been found; forcing it visible undoes a blink run
		// that may have hidden it.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used to make the time stamp blink while playback is paused
	 */
	private Blinker timeBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Starting from false, the first run hides the time text and the next shows it again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	private void ensureStoragePermission(final int requestCode, final int trackIndex) {
		// The request is stored first so that onRequestPermissionsResult or the rationale dialog
		// can finish it with the same code and track.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Ask for storage permission to set the sound if it has not been granted
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the user sees an explanation first
			// and the system request follows only on OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio421976.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							default:
								// User has chosen not to grant the permission
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), clickHandler, cancelHandler);
			} else {
				// The answer arrives in onRequestPermissionsResult under requestCode, which maps
				// 1, 2 and 3 to the same sound types as the switch below.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// Codes 1, 2 and 3 are also the context menu group ids for ringtone, notification
				// and alarm; any other code does nothing.
				case 1:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The request is finished here, so nothing stays pending.
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks SetRingtoneService to set a track as ringtone (1), notification sound (2) or alarm sound (4)
	 */
	private void setItemAsSound(int trackIndex, int soundType) {
		// Checks run in this order: mounted external storage, a loaded playlist, a valid index, a
		// non-live track, and telephony for ringtones; each failure shows its own long toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only a ringtone needs telephony. Notification and alarm sounds are allowed
					// without it, which matches the menu built in onPlaylistItemContextMenu.
					if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService gets the item, the playlist folder and the sound type; it
					// reports back through RINGTONE_SET or ERROR broadcasts that
					// SetRingtoneReceiver listens for.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.brameno.mobilelegendsoundboard.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.brameno.mobilelegendsoundboard.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.brameno.mobilelegendsoundboard.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeName(int soundType) {
		int resId;
		// Only the ringtone, notification and alarm types have names; any other value throws
		// IllegalArgumentException, and the callers here pass only those three RingtoneManager
		// constants.
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone, so only a device reporting
		// PHONE_TYPE_NONE is treated as lacking one.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			// Shuffling the local list first lets the check below skip the service list when it is
			// the same object or already holds the same order.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Skipped when the service list has the same tracks in the same order as this one. It
				// can be the very same object (see onServiceConnected), which was just shuffled above.
				if (playlist == null || !servicePlaylist.isEquivalentTo(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		// Stored in the app preferences under PLAYLIST_MODE, where getShuffleMode reads it back;
		// commit writes synchronously before the toast appears.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the mode through its setter and the local playlist by field, then the
		// icon and the REPEAT_MODE preference follow; getRepeatMode reads that preference first.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton ib = findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE keeps the current drawable and only turns it to the active color;
				// SEQUENTIAL and any other value restore the plain shuffle icon in the inactive
				// color.
				case SHUFFLE:
					ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				// ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and ONE_TRACK are tinted
				// active, OFF and anything else inactive.
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The playlist's current index moves even when playback cannot start, so the selection
			// follows the tap.
			playlist.setCurrentIndex(trackIndex);
		}

		int index = trackIndex;
		// recyclerView must already be set, as onCreate does; the item is taken from the adapter
		// at the same position.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}

		// Nothing is sent without an item at that position or a bound service.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.prepareForPlayback(false);

			// An explicit intent to the service's own class with its play action; the track index
			// extra names the track to start.
			Intent requestIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			requestIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.TRACK_INDEX", index);

			startService(requestIntent);

			trackTitleView = null; // Reset cached ref to title so when new title is set it is shown immediately

			// Establish communications link to service
			if (!serviceBound) {
				serviceStarted = true;
				// Binding with the play intent creates the service if needed and
				// onServiceConnected refreshes the controls; an already bound service is refreshed
				// at once.
				bindService(requestIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerControls();
			}
		}
	}

	private SharedPreferences getAppPreferences() {
		// Private preferences file holding shuffle and repeat mode; savePlaybackState writes to
		// the activity's own getPreferences file instead.
		return getSharedPreferences("com.brameno.mobilelegendsoundboard.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// OFF when nothing is stored; a stored name that is no RepeatMode constant makes
			// valueOf throw IllegalArgumentException. The fallbacks below apply only when no
			// preferences object is returned.
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// Same rules as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the
			// key.
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Remember list position
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible, as with an empty list, so position 0 is
			// stored; refreshPlaylistView scrolls back to listIndex.
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// Playback state name and current index are written only while a playlist
						// exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * @return true if the audio service is playing this activity's playlist
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
	}

	/**
	 * Use service connection to get notified when audio service is available
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a ServiceBinder whose reference yields the AudioService instance.
			audioService = (AudioService) ((ServiceBinder) binder).reference.get();
			serviceBound = true;
			refreshPlayerControls();
			// Reconnecting to a service paused on this playlist restarts the blinking time, as the
			// Paused broadcast does.
			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (timeBlinker != null) {
					timeBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service holds the same nonempty playlist, the activity adopts the
				// service's object so both share index and modes; a service with no or an empty
				// playlist gets this one, and a different nonempty playlist is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.sameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.prepareForPlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.prepareForPlayback(false);
				}
				// A pending auto-play from the intent is used up here when refreshPlaylistView
				// could not start it before the service existed.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshOnStart = false;
				} else if (refreshOnStart) {
					playTrack(0);
					refreshOnStart = false;
				}
			}

			// Icons show the modes stored in the preferences.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Each connection starts a fresh CacheSyncTask on the current playlist; while the
			// playlist is still null the task changes nothing.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
			cacheServiceBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.prefetch("Audio421976_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio421976.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Update seek bar, times, title and buttons from the player service
	 */
	private void refreshPlayerControls() {
		// Looked up on every call, so this also works after onStop cleared the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only while the service plays this playlist; otherwise the part
			// below resets them.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the text only when no title view is cached, no
					// status exists or the status is the no_track text, so an error text set from
					// a broadcast stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getTrackTitle());
					}
					int position = audioService.getCurrentPosition();
					String value;
					// A position of -1 from the service shows as 0:00 with an empty bar.
					if (position != -1) {
						seekBar.setProgress(position);
						value = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						value = "0:00";
					}
					setCurrentTimeText(value);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

					// progressRunnable reposts itself every second while playing, keeping bar and
					// time in step.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each refresh; only user drags seek, and only while this
				// playlist plays, while the time text follows the drag whenever a service exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						if (fromTouch && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Idle state: bar disabled and cleared, play shown, times at 0:00, the no_track title,
			// blinking stopped and rows redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Show the playlist in the list, restore the list position and start
	 * pending auto play if needed
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The first call creates the adapter with this activity as click and context menu
			// listener and the row layout; later calls only swap its playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio421976));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the row saved by savePlaybackState, or 0 if none was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play needs both playlist and service; without a bound service, onServiceConnected
		// handles autoPlayTrack instead.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.sameAs(audioService.getPlaylist());
				// Auto-play starts only while the service is stopped or is paused on a different
				// playlist, so it never interrupts playback of this one. The request is used up
				// either way.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a refresh request nothing more is done and refreshOnStart stays as it
				// is.
				if (!refreshOnStart) {
					return;
				}
				boolean playingThisPlaylist = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			}
			refreshOnStart = false;
		}
	}

	private void expandPlaylist() {
		Intent requestIntent = new Intent("com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio421976_PlaylistManager.class);

		// The manager gets a playlist carrying only name, origin, stored modes and owner; the
		// track resources follow as array resource ids in the intent extras.
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio421976/playlist_852448_731979_421976";
		playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerName = getClass().getName();
		Audio421976_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		requestIntent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.FILES_RES_ID", R.array.Audio421976_track_files);
		requestIntent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio421976_track_titles);
		requestIntent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio421976_track_descriptions);
		requestIntent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio421976_track_types);

		requestIntent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.FILENAME", "Audio421976_playlist.json");
		// The manager is asked to save the expanded list under the same file name that
		// loadPlaylist reads.
		requestIntent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(requestIntent);

		// The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it, or
		// onStop does.
		startRefreshSpinner();
	}

	private void loadPlaylist(long maxCacheAgeMilliSecs) {
		// The saved file name and maxCacheAgeMilliSecs go to the manager; the reply is a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers
		// expandPlaylist.
		Intent requestIntent = new Intent("com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.action.LOAD", null, this, Audio421976_PlaylistManager.class);

		requestIntent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.FILENAME", "Audio421976_playlist.json");
		requestIntent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMilliSecs);

		startService(requestIntent);
	}

	private void savePlaylist() {
		Intent requestIntent = new Intent("com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.action.SAVE", null, this, Audio421976_PlaylistManager.class);

		requestIntent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.FILENAME", "Audio421976_playlist.json");
		// Publishing the playlist before startService makes it available when the manager handles
		// SAVE.
		Audio421976_PlaylistManager.setCurrentPlaylist(playlist);

		startService(requestIntent);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio421976_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the code used when the write settings screen opens; the grant is read from
		// canWriteSystemSettings, and with it the flow goes on to the storage permission for the
		// stored sound and track.
		if (requestCode == 50) {
			if (canWriteSystemSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				// User did not grant the permission
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// A granted storage permission finishes the stored request for pendingTrackIndex;
				// a denial or an empty result array, as when the request is interrupted, does
				// nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every code, including those passed to super.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		// Keys must match the ones onCreate reads back, including the LastBad7Html spelling.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is open.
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts link this activity with the audio, ringtone and playlist manager
		// services; the receivers are registered in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio421976_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub becomes the music controls; View.NO_ID leaves the inflated root with the id
			// from its own layout.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			// Play, pause, prev, next, shuffle and repeat all go to onClick, which dispatches on
			// the view id.
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		// Row size does not depend on adapter content; the layout manager is also used to save and
		// restore the scroll position.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app name from AppInfo is used by the share texts when no track text is available.
		if (stationIndex == -1) {
			stationIndex = AppInfo.getSourceId(this);
		}

		// True if track info was being shown or fetched before the activity was recreated
		boolean configurationChanged;
		if (savedInstanceState != null) {
			// A restored true means the info dialog was open; a restored pending item means a
			// fetch was running, which counts as well.
			configurationChanged = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = configurationChanged;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				configurationChanged = true;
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
				// The saved title goes back to the view at once.
				setTrackTitleText(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			configurationChanged = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent carries no AutoPlayTrack.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		refreshOnStart = false;

		// Not loading: expandable resources go through the manager and arrive by broadcast, others
		// are built here synchronously.
		if (!Audio421976_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio421976_track_types, R.array.Audio421976_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reuse the cached playlist if track info is involved, else refresh it when older than a day
				loadPlaylist(!showingTrackInfo && !configurationChanged ? AlarmManager.INTERVAL_DAY : 0L);
			} else {
				// Build the playlist from resources with the configured shuffle and repeat options
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio421976/playlist_852448_731979_421976";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio421976_track_files, R.array.Audio421976_track_titles,
						R.array.Audio421976_track_descriptions, R.array.Audio421976_track_types);
				resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerName = getClass().getName();
				playlist = resourceBuilder.build();
				// The list shows at once; the service is not bound yet in onCreate, so any
				// auto-play waits for onServiceConnected.
				refreshPlaylistView();
			}
		} else {
			// Wait until loading has finished
			if (savedInstanceState == null) {
				// Flags are recomputed only on a fresh start; after recreation they came from the
				// saved state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio421976_track_types, R.array.Audio421976_track_files);
			}
			if (Audio421976_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the colors from the toolbar theme until a swatch arrives in
		// onToolbarSwatchReady.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced onto the toolbar with an icon, or removed when the share action
		// is disabled.
		if (shareActionEnabled) {
			MenuItem menuItem = menu
					.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists; a spinner requested before the
		// menu existed starts now that the item is there.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// Radio items are checked from the stored modes each time the menu opens:
				// SEQUENTIAL checks off and any other mode on, while repeat defaults to off.
				int itemID = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(itemID);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemID = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						itemID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemID = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = subMenu.findItem(itemID);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// No track is looked up; the toast is the only response.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before expanding, so refreshPlaylistView returns to
				// it when the expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Repeat choices need a loaded playlist; without one the item goes to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String messageText = "";
				// The service's title is preferred when it has a track, and the no_track
				// placeholder is never shared. Without service text, the playlist's current item
				// is described. Failing that, the app name is used.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						messageText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUri()) {
						if (messageText.length() > 0) {
							messageText = messageText + " ";
						}
						messageText = messageText + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					messageText = describeNowPlaying(playlist.getCurrentItem());
				}
				// With no text found, the share reads as the listening_to string around the app
				// name for stationIndex.
				String shareText = messageText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, stationIndex)) : messageText;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle items apply the mode and still report unhandled, so super also receives
				// them.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					// Stop is sent only while a service is bound, yet the item counts as handled
					// either way.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: // Track info
				// Kept in trackInfoView so onPrepareDialog can fill it each time the dialog is
				// shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Closing the dialog either way clears showingTrackInfo, so it is not
						// restored after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3: // Progress while fetching track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling aborts a running fetch and removes the dialog, so the next
				// showDialog(3) builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	private boolean isNewHtml(String html) {
		// Null counts as not new, as does the value held in lastBadHtml.
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	public boolean onContextItemSelected(MenuItem contextItem) {
		// Menu items carry the playlist position as item id and the action as group id, as added
		// in onPlaylistItemContextMenu.
		int playlistPosition = contextItem.getItemId();
		if (playlistPosition != -1) {
			int groupId = contextItem.getGroupId();
			Intent requestIntent = null;
			switch (groupId) {
				case 1: // Set as ringtone
					if (ringtoneMenuEnabled) {
						// Writing system sounds needs the write settings grant first; with it the
						// flow goes on to the storage permission, which ends in setItemAsSound.
						if (canWriteSystemSettings()) {
							ensureStoragePermission(1, playlistPosition);
							return true;
						} else {
							requestWriteSettingsPermission(1, playlistPosition);
							return true;
						}
					}
					break;
				case 2: // Set as notification sound
					if (notificationMenuEnabled) {
						if (canWriteSystemSettings()) {
							ensureStoragePermission(2, playlistPosition);
							return true;
						} else {
							requestWriteSettingsPermission(2, playlistPosition);
							return true;
						}
					}
					break;
				case 3: // Set as alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSystemSettings()) {
							ensureStoragePermission(3, playlistPosition);
							return true;
						} else {
							requestWriteSettingsPermission(3, playlistPosition);
							return true;
						}
					}
					break;
				case 4: // Share
					if (shareMenuEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(playlistPosition);
							if (audioItem != null) {
								// Same text as the toolbar share, built from this row's item
								// instead of the current one.
								String messageText = describeNowPlaying(audioItem);
								String shareText = messageText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, stationIndex)) : messageText;
								requestIntent = new Intent(Intent.ACTION_SEND);
								requestIntent.setType("text/plain");
								requestIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						// Without an intent a toast has already been shown, and the selection
						// still counts as handled below.
						if (requestIntent != null) {
							startActivity(requestIntent);
							return true;
						}
					}
					break;
				case 6: // Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(playlistPosition);
						if (audioItem != null) {
							// showDialog(3) triggers onPrepareDialog, which starts the fetch for
							// pendingTrackInfoItem and later opens the info dialog.
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					return true;
				case 11: // Download, then play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(playlistPosition);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
							// Each PendingIntent gets its own request code from RequestCodes.next,
							// so it does not match and reuse an earlier one built from an equal
							// intent.
							int requestCode = RequestCodes.next();
							String title = audioItem.title;
							Intent playIntent = new Intent("com.brameno.mobilelegendsoundboard.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.TRACK_INDEX", playlistPosition);
							playIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.PLAYLIST_MANAGER_PREFIX", Audio421976_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.TITLE", title);
							}
							Intent loadIntent = Audio421976_PlaylistManager.createLoadIntent(this, "Audio421976_playlist.json");
							// A pending intent that loads this playlist's saved file travels with
							// the play request.
							playIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								if (cacheService != null) {
									// With the cache service bound the download starts directly;
									// otherwise a DOWNLOAD intent carries the uri, the autoplay
									// flag and the pending play intent to it.
									cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
								} else {
									requestIntent = new Intent("com.brameno.mobilelegendsoundboard.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									requestIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.FROM_URI", audioItem.uri);
									requestIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.AUTOPLAY", true);
									requestIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(requestIntent);
								}
								return true;
							}
							// PendingIntent.getService returning null gets an error toast.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				case 12: // Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(playlistPosition);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
							// Same two paths as above, without autoplay.
							if (cacheService != null) {
								cacheService.download(audioItem.uri);
								return true;
							}
							requestIntent = new Intent("com.brameno.mobilelegendsoundboard.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							requestIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.FROM_URI", audioItem.uri);
							requestIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.AUTOPLAY", false);
							startService(requestIntent);
							return true;
						}
					}
					break;
				case 13: // Cancel download
					// Cancelling needs the bound cache service; there is no intent fallback.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(playlistPosition);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				case 14:
				// Both 14 and 15 start playback of the chosen row.
				case 15: // Play
					playTrack(playlistPosition);
					return true;
				case 16: // Pause
					// Pause and stop act only on the current track of this playlist while the
					// service plays it.
					if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition)) {
						audioService.startIndex = 0;
						audioService.prepareForPlayback(false);
						requestIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(requestIntent);
						return true;
					}
					break;
				case 17: // Stop
					if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition)) {
						audioService.startIndex = 0;
						audioService.prepareForPlayback(false);
						requestIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(requestIntent);
						return true;
					}
					break;
				case 18: // Restart from the beginning
					if (audioService != null && playlist != null) {
						boolean needRefresh = false;
						// For the current track the player seeks to 0 and the stored cache
						// progress is reset; for any other track only the cache progress is reset,
						// which needs the cache service.
						if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition)) {
							audioService.startIndex = 0;
							audioService.prepareForPlayback(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getFileName(playlistPosition), 0);
							}
							needRefresh = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getFileName(playlistPosition), 0);
							needRefresh = true;
						}
						if (needRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case 19: // Delete cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(playlistPosition);
						if (audioItem != null) {
							if (cacheService != null) {
								// Deletion goes through the bound cache service, or through a
								// DELETE intent when it is not bound.
								cacheService.deleteDownload(audioItem.uri);
								return true;
							}
							requestIntent = new Intent("com.brameno.mobilelegendsoundboard.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							requestIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.FROM_URI", audioItem.uri);
							startService(requestIntent);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(contextItem);
			}
			// Known groups whose conditions fail fall through to here and still count as handled.
			return true;
		} else {
			return super.onContextItemSelected(contextItem);
		}
	}

	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		// Clearing task and pending item first marks the fetch as finished before the UI update
		// runs.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler == null) {
			return;
		}

		// Get on the ui thread to show metadata to user
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The progress dialog is removed, not just dismissed, so a later fetch creates it
				// anew.
				removeDialog(3);

				String title;
				String shoutcast;
				// StreamMetadata.empty() is compared by identity and means no metadata.
				if (metadata != null && metadata != StreamMetadata.empty()) {
					String breakString = System.getProperty("line.separator");
					if (metadata.getStreamTitle().length() > 0) {
						// A stream title goes under the track title after two line separators,
						// which leaves a blank line between them.
						title = audioItem.title + breakString + breakString + metadata.getStreamTitle();
					} else {
						title = audioItem.title;
					}
					// Any non-zero status value counts as online.
					int statusId = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
					// The shoutcast block lists status, current and unique listeners, peak,
					// maximum and bitrate, one per line.
					shoutcast = getString(statusId) + breakString;
					shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + breakString;
					shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + breakString;
					shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + breakString;
					shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
				} else {
					title = audioItem.title;
					shoutcast = "";
				}

				// Set instance fields, then onPrepareDialog fills the dialog
				trackInfoTitle = title;
				trackInfoShoutcast = shoutcast;
				// Artist, album and year stay empty here, so onPrepareDialog hides those sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;

				// A fresh dialog starts at the top; only a restored one uses a saved offset.
				trackInfoScrollY = 0;
				showingTrackInfo = true;

				showDialog(2);
			}
		});
	}

	@Override
	public void onPlaylistItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
	}

	@Override
	public void onPlaylistItemContextMenu(ContextMenu contextMenu, int position) {
		// Menus are built only for valid positions of a loaded playlist; without an item the
		// generic title is used and no track info entry is offered.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled) {
				// The ringtone entry is left out on devices without telephony, matching the check
				// in setItemAsSound.
				if (hasPhoneService()) {
					contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The content ad is requested again after the base class has handled the delayed load.
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int darkVibrantColor) {
		// -1 means no vibrant color, so the controls keep their background, while applyThemeColors
		// falls back to the theme for a -1 dark color.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(darkVibrantColor);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time showDialog opens a dialog, so the fetch for 3 and the filling for 2
		// repeat on every showing.
		super.onPrepareDialog(id, dialog);
		TextView textView;

		switch (id) {
			case 3:
				if (pendingTrackInfoItem != null) {
					// Start task to find track info
					final AudioItem audioItem = pendingTrackInfoItem;
					// Live streams fetch server metadata unless the uri equals lastBadHtml, in
					// which case the dialog shows the title without metadata.
					if (audioItem.source.isLive()) {
						// Live stream: get metadata from the server
						if (isNewHtml(audioItem.uri)) {
							pendingTrackInfoItem = audioItem;
							TrackInfoLoader.Callback listener = new TrackInfoLoader.Callback() {
								@Override
								public void onTrackInfoLoaded(StreamMetadata metadata) {
									showTrackInfo(audioItem, metadata);
								}
							};

							StreamMetadataTask streamTask = new StreamMetadataTask(listener);
							trackInfoTask = streamTask;
							// The listener hands the result to showTrackInfo, which posts to the
							// handler.
							streamTask.execute(new String[]{audioItem.uri});
						} else {
							// Page was bad recently, skip loading it
							showTrackInfo(audioItem, StreamMetadata.empty());
						}
					} else {
						// Not a stream, get metadata from the audio file
						pendingTrackInfoItem = audioItem;
						TrackInfoLoader.Callback listener = new TrackInfoLoader.Callback() {
							@Override
							public void onTrackInfoLoaded(final StreamMetadata metadata) {
								showTrackInfo(audioItem, metadata);
							}
						};

						// Files inside the app's assets are read through an AssetFileDescriptor;
						// other files are fetched by uri with MetadataTask.
						if (audioItem.isLocalAsset()) {
							// Get metadata from local asset
							AssetFetchTask assetTask = new AssetFetchTask(listener);
							trackInfoTask = assetTask;
							try {
								String assetPath = audioItem.uri;
								String prefix = (playlist != null) ? playlist.folder : null;
								// Assets are opened relative to the playlist folder: folder
								// "sounds" and uri "a.mp3" give "sounds/a.mp3". A null or empty
								// folder, or a playlist still loading, uses the uri as is.
								String path = prefix != null && !"".equals(prefix) ? prefix + "/" + assetPath : assetPath;
								// openFd throws IOException for a missing asset or one stored
								// compressed; the fetch is then dropped and the dialog shows
								// without metadata.
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											// Show audio item description and title without metadata
											showTrackInfo(audioItem, StreamMetadata.empty());
										}
									});
								}
							}
						} else {
							// Get metadata from online file
							MetadataTask fileTask = new MetadataTask(listener);
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{audioItem.uri});
						}
					}
				} else {
					// No track info being gotten
					if (handler != null) {
						// With no pending item, an empty item and empty metadata go to
						// showTrackInfo.
						handler.post(new Runnable() {
							@Override
							public void run() {
								showTrackInfo(AudioItem.empty(), StreamMetadata.empty());
							}
						});
					}
				}
				break;

			case 2:
				// Filled only while showingTrackInfo is set and the view exists; each section
				// below shows its text, or hides its heading, divider and text when empty.
				if (showingTrackInfo && trackInfoView != null) {

					textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String titleString = trackInfoTitle;
						// A null or empty title shows the track_has_no_title text.
						if (titleString == null || titleString.length() == 0) {
							titleString = getString(R.string.track_has_no_title);
						}
						textView.setText(titleString);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text is laid out;
								// trackInfoScrollY is 0 for fresh dialogs and the saved offset
								// after recreation.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY); // Restore saved scroll position
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause, so it is kept in the preferences even if the
		// activity is killed later.
		savePlaybackState();
		configurationChanging = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			Intent requestIntent = null;
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and starts at its current index, or
					// 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					requestIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					requestIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.TRACK_INDEX", currentIndex);
					requestIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.PLAYER_TYPE", 0);
					startService(requestIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					requestIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(requestIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					requestIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(requestIntent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, prev and next go to it; otherwise only
				// the list selection moves and the rows redraw.
				if (isPlayingPlaylist()) {
					requestIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(requestIntent);
				} else {
					// Not playing this playlist: just move the selection
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					requestIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(requestIntent);
				} else {
					// Not playing this playlist: just move the selection
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, so two taps
				// from OFF give ALL_TRACKS.
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Broadcast receiver class for receiving messages from SetRingtoneService
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brameno.mobilelegendsoundboard.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.brameno.mobilelegendsoundboard.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Broadcast receiver class for receiving messages from the playlist manager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean updateService = true;
			if (loaded) {
				// Leave the service alone if it is playing another playlist
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
					updateService = false;
				}
				// Stored preference modes override the modes saved with the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio421976_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is saved back right after it is installed.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerControls();
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
				return;
			}
			if ("com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist exists, so one is built by expanding the resources.
				expandPlaylist();
				return;
			}
			if ("com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same rules as for a loaded playlist; no save follows here, since the expand
				// request asked the manager to save.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio421976_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
				return;
			}
			// Only an ERROR broadcast gets here; ERROR_EXPANDING stops the spinner, while saving,
			// loading and other errors end without further action.
			if (!"com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver class for receiving messages from AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Broadcast receiver class for receiving messages from AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				// Messages about another playlist are ignored
				return;
			}

			if ("com.brameno.mobilelegendsoundboard.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.STATE");
				// valueOf needs a STATE extra naming a PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title and the pause button with a cleared bar and
					// time.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();

						// Clear the title unless it already shows that there is no track
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Playing:
						// Playing refreshes the whole control set, which also restarts the
						// progress loop.
						refreshPlayerControls();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start(); // Start time text blinking
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.brameno.mobilelegendsoundboard.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions are applied only while the seek bar is cached.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.brameno.mobilelegendsoundboard.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
				return;
			}
			if ("com.brameno.mobilelegendsoundboard.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.NOW_PLAYING_TEXT");
				// Empty text means no track; while the service is stopped, a new text blanks the
				// title unless it already shows the no_track text.
				if (value != null && value.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						value = "";
					}
				} else {
					value = getString(R.string.no_track);
				}
				setTrackTitleText(value);
				return;
			}
			// Only ERROR reaches this block, and its message replaces the title.
			if (!"com.brameno.mobilelegendsoundboard.broadcast.TRACK_CHANGED".equals(action)
					&& "com.brameno.mobilelegendsoundboard.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitleText(errorText);
				}
			}
		}
	}

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 from the service shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Keep updating progress while playing
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Show refresh progress in the menu, or remember to do so once the menu item exists
	 */
	private void startRefreshSpinner() {
		boolean isStarted;
		// Without the menu item, progressPending asks onCreateOptionsMenu to start the spinner
		// later; the flag is also saved across recreation.
		isStarted = refreshMenuItem != null;
		if (isStarted) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
		}
		progressPending = !isStarted;
	}

	/**
	 * Stop showing refresh progress in the menu
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Audio preferences (e.g. player type) can change while activity is stopped
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceStarted prevents a second bind while the first is pending; the bind uses the
		// START action with player type 0.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent playIntent = new Intent("com.brameno.mobilelegendsoundboard.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// Set at once, so that onStop unbinds a connection still pending too.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created and registered only when none exists, and onStop unregisters and
		// clears them, so each start registers once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brameno.mobilelegendsoundboard.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.brameno.mobilelegendsoundboard.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.brameno.mobilelegendsoundboard.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.brameno.mobilelegendsoundboard.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.brameno.mobilelegendsoundboard.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter); // Must unregister onStop
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brameno.mobilelegendsoundboard.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.brameno.mobilelegendsoundboard.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter); // Must unregister onStop
			}
		}

		// Listen for playlist loaded, not loaded, saved, expanded and error messages
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.brameno.mobilelegendsoundboard.Audio421976.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter); // Must unregister onStop
			}
		}

		// The controls are synced with the current service state.
		refreshPlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is saving already.
		if (playlistExpandable && !Audio421976_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancelling stops the sync task between tracks and skips its redraw.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still pending (serviceStarted) is unbound as well.
		if (serviceBound || serviceStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next refresh looks them up again.
		trackTitleView = null;
		seekBar = null;

		// A running spinner is cleared; refreshMenuItem stays, but progressPending becomes false.
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload the playlist if it was expanded or saved while the activity was stopped
		if (playlistExpandable) {
			AdHelper.reset();
			// The manager's saved status decides the reload: EXPANDED requests a new expand, SAVED
			// a load of the saved file with a one day age limit.
			PlaylistStatus status = Audio421976_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Only refresh the cached playlist if it is more than a day old
				loadPlaylist(AlarmManager.INTERVAL_DAY);
			}
		}
	}

	/**
	 * Brings the cache status of the playlist's tracks in line with the cached
	 * files and the player state
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set right after construction and read on the background thread, so it must be assigned
		 * before execute.
		 */
		Audio421976 activity;

		@Override
		protected final Object doInBackground(Object[] parms) {
			Playlist currentPlaylist = activity.playlist;
			boolean needRedraw = false;
			// Nothing changes until both a playlist and the cache service exist; the result then
			// stays false.
			if (currentPlaylist != null && activity.cacheService != null) {
				// The cache policy is read once per run.
				boolean allowCacheDownload = CachePolicy.canUseCache();
				boolean queueDownload = CachePolicy.isQueueingAllowed();
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
					// With the service on another playlist an empty item is used, and
					// isSamePlaylist keeps the current-track steps below from running.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int streamIndex = 0; streamIndex < trackCount && !isCancelled(); streamIndex++) {
						AudioItem audioItem = activity.playlist.getItem(streamIndex);
						if (audioItem != null) {
							String audioUri = audioItem.uri;
							boolean isMatchingUri = audioItem.isSameAs(currentItem);
							// Only uris the cache service tracks are reconciled.
							if (activity.cacheService.isTracked(audioUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioUri);
								if (cacheItem.cached) {
									// Marked as downloaded: check the file is still there
									if (!(allowCacheDownload && activity.isCachedFileAvailable(cacheItem.file))) {
										activity.cacheService.setDownloaded(audioUri, false);
										needRedraw = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowCacheDownload && activity.isCachedFileAvailable(cacheItem.file)) {
										activity.cacheService.setDownloaded(audioUri, true);
									} else {
										activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
									}
									needRedraw = true;
								}

								CacheItem.CacheState currentState = cacheItem.state;
								// QUEUED tracks start downloading when queueing is allowed; a
								// PLAYING or STREAMING state on a track that is not this
								// playlist's current one becomes STOPPED.
								if (queueDownload && currentState == CacheItem.CacheState.QUEUED) {
									// Start queued download of a regular (non-live-stream) track
									if (audioItem.isCacheable() && !audioItem.source.isLive()) {
										activity.cacheService.download(audioItem.uri);
									}
								} else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isMatchingUri)) {
									// Not the current track any more: reset to stopped
									activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
									needRedraw = true;
								}
							}
							// The current track takes its state from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused, and in any other player
							// state it is left unchanged.
							if (isSamePlaylist && isMatchingUri) {
								// Update the status of the current track from the player
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(audioUri, newState);
								needRedraw = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run.
					int trackCount = activity.playlist.size();
					for (int streamIndex = 0; streamIndex < trackCount && !isCancelled(); streamIndex++) {
						AudioItem audioItem = activity.playlist.getItem(streamIndex);
						if (audioItem != null) {
							String audioUri = audioItem.uri;
							if (activity.cacheService.isTracked(audioUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioUri);
								if (cacheItem.cached) {
									if (allowCacheDownload && activity.isCachedFileAvailable(cacheItem.file)) {
										continue;
									}
									activity.cacheService.setDownloaded(audioUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (allowCacheDownload && activity.isCachedFileAvailable(cacheItem.file)) {
										activity.cacheService.setDownloaded(audioUri, true);
									} else {
										activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
									}
								}
								needRedraw = true;
							}
						}
					}
				}
			}

			// Boxed because this raw AsyncTask passes its result as Object.
			return new Boolean(needRedraw);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needRedraw = (Boolean) result;
			// Rows redraw only when something changed, the task was not cancelled and the list
			// still exists.
			if (!isCancelled() && needRedraw && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
