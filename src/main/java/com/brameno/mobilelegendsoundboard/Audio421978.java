/*
 * Shows an audio playlist screen: it builds, loads or expands a playlist of tracks from resource
 * arrays, lists it in a RecyclerView, and plays it through a bound AudioService while a bound
 * AudioCacheService keeps download records. Loading, saving and expanding run in a separate
 * playlist manager service that answers with local broadcasts; PlaylistManagerReceiver turns each
 * answer into a new playlist, a list refresh and a hand-off to the audio service. Playback state
 * comes back through AudioServiceReceiver to the seek bar, time labels, title and play/pause
 * buttons. Long-press actions set sounds after a write-settings then storage permission chain,
 * share, cache or control tracks, or open a track info dialog filled by background metadata tasks.
 * onStart creates the service bindings and receivers, and onStop removes them.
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
 * The activity is its own click listener for the control bar and the playlist adapter's listener
 * for row taps and long presses, so adapter events return to onPlaylistItemClick and
 * onPlaylistItemContextMenu below.
 */
public class Audio421978 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemContextMenuListener {


    /**
     * Track info dialog contents. They are filled either by setTrackInfo for streams or by the
     * metadata listener in onPrepareDialog for files, read when dialog 2 is prepared, and carried
     * across recreation by onSaveInstanceState and onCreate.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoYear;
    /**
     * Multi-line stream status text built by setTrackInfo from StreamMetadata; non-live tracks get
     * an empty string, which hides the section.
     */
    String trackInfoShoutcast;


    /**
     * For a stream that reports a stream title this holds the item title, two line separators and
     * that stream title; otherwise it is a plain title.
     */
    String trackInfoTitle;

    private static boolean defaultEnabled = true;


    /**
     * Vertical scroll offset of the dialog's scroll view, captured in onSaveInstanceState while
     * the dialog shows and reapplied in onPrepareDialog; set back to 0 each time fresh info is
     * shown.
     */
    int trackInfoScrollY;


    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no_track string to decide whether a title may be replaced from the service or
     * cleared on stop.
     */
    private String statusText;



    /**
     * permissionRequestCode and pendingIndex together remember one pending sound action (1
     * ringtone, 2 notification, 3 alarm) and its playlist index across the write-settings screen
     * and the permission dialog; -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingIndex = -1;
    private int toolbarColor;
    int sourceNameRes = -1;
    /**
     * Item whose info is being fetched; non-null while the progress dialog (id 3) is up. It is
     * parceled on save, so after recreation onPrepareDialog for dialog 3 starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * URI of the last stream whose metadata query returned null; isNewHtml refuses to query it
     * again. volatile makes the callback's write visible to later reads on any thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and set to null once results arrive.
     */
    TrackInfoLoader currentTask;
    /**
     * True while the info dialog (id 2) is meant to be visible. onPrepareDialog only fills the
     * dialog when it is set, and onCreate uses it to reload the playlist at once after recreation.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by onServiceConnected, cleared by onServiceDisconnected and onStop; playTrack binds when
     * it is false.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Whether the track arrays hold entries that the playlist manager must expand. It selects
     * between an asynchronous load or expand and a synchronous build in onCreate, and decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Track named by the launching intent's AutoPlayTrack extra, to be played once both the
     * playlist and the service exist. Whichever of onServiceConnected or refreshList gets there
     * first consumes it by setting -1.
     */
    private int autoPlayTrackIndex = -1;
    private int rotation = -1;
    private CacheSyncTask cacheSyncTask;
    /**
     * needsRefresh keeps the refresh item in the options menu (only expandable playlists have
     * one); refreshSpinning records a spinner request made before the menu existed so
     * onCreateOptionsMenu can show it later.
     */
    private boolean needsRefresh;
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private Playlist playlist;
    /**
     * When true, track 0 is played once the playlist and the service meet; onCreate sets it to
     * false.
     */
    private boolean pendingRestore;
    private AudioCacheApi cacheListener;
    private Toast toast = null;
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * ARGB colors, 0xdf alpha over white until applyThemeColors derives them from the toolbar
     * theme. iconColor marks active controls and tintColor the dimmer inactive state of the mode
     * indicators.
     */
    private int iconColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * Set when a bind to AudioService has been requested, so onStart does not bind twice and
     * onStop still unbinds a connection that has not yet reported back.
     */
    private boolean serviceStarted = false;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted to it may touch views and
     * managed dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * On connect it reconciles this screen's playlist with the service's: a matching non-empty
     * service playlist is adopted, keeping its current index and state; an empty service takes
     * this screen's playlist. Then a pending auto-play index or restore is honoured and the mode
     * indicators are redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's reference field yields the service instance; the null checks that
            // follow cover a null result.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            // Runs before reconciliation, so the bar first reflects whatever the service was
            // already playing, and a paused track of this playlist starts the time blinking.
            updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A non-empty service playlist that is not the same list is left alone, so
                    // playback started from another playlist is not replaced here.
                    if (playlist.sameAs(servicePlaylist)) {
                        // Adopt the playlist the service is already playing.
                        playlist = servicePlaylist;
                        // Resets the service's start position and prepares it without starting;
                        // the same pair precedes the play, pause and stop requests elsewhere in
                        // this class.
                        audioService.startIndex = 0;
                        audioService.prepareForPlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.prepareForPlayback(false);
                }
                // Auto-play takes priority over restore, and both flags are consumed here so
                // refreshList does not start playback a second time.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingRestore = false;
                } else if (pendingRestore) {
                    playTrack(0);
                    pendingRestore = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference, which onDestroy sets
            // to null.
            serviceBound = false;
        }
    };

    /**
     * The cache service is told its current cache file and prefetches this screen's file as soon
     * as it connects. CacheSyncTask then reconciles the records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Audio421978_cache.dat");
            // The task is kept in cacheSyncTask so onStop can cancel it, and its activity field is
            // set before execute so doInBackground can read the playlist and both services.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio421978.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheListener is reset together with the flag, so nothing keeps it from the lost
            // connection.
            cacheBound = false;
            cacheListener = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                // Each run applies the current flag and then flips it, so consecutive runs
                // alternate between visible and invisible.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling poll: it copies the service's position into the seek bar and current-time
     * label, then reposts itself one second later only while the service is still playing, so the
     * loop ends by itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar is given -1 as well and the
                    // label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Asks the playlist manager to build the full playlist from the track resource arrays, save it
     * to the JSON file and answer with PLAYLIST_EXPANDED or ERROR, both handled in
     * PlaylistManagerReceiver. The refresh spinner runs until that answer arrives.
     */
    private void expandPlaylist() {
        // Expand the playlist using a service; the result arrives as a broadcast.
        Intent intent = new Intent("com.brameno.mobilelegendsoundboard.Audio421978.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio421978_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio421978/playlist_852448_731979_421978";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        // Shuffle and repeat come from the stored preferences, so the expanded playlist starts
        // with the user's last choice.
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        // The same owner is given in onCreate's builder, so both ways of building this playlist carry
        // one id.
        builder.ownerName = getClass().getName();
        // The template playlist goes through the manager's class-level setter rather than the
        // intent; the intent only carries the resource ids and options.
        Audio421978_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio421978_track_files);
        intent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio421978_track_titles);
        intent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio421978_track_descriptions);
        intent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio421978_track_types);
        intent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.FILENAME",
                "Audio421978_playlist.json");
        // The expanded result is written to the same JSON file that loadPlaylist reads, so the
        // next start can load instead of expanding again.
        intent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use and swapping the playlist
     * afterwards, restores the row saved by savePlaybackState, and, once the service exists,
     * starts any pending auto-play or restore.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio421978));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);

        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row stored by savePlaybackState; 0 when nothing
            // was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist, so a paused track of this same playlist is not interrupted. Example:
                // service paused on this playlist and auto-play index 3 gives no playback, yet the
                // index is still consumed below.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With no auto-play index and no restore pending there is nothing to start.
                if (!pendingRestore)
                    return;
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            pendingRestore = false;
        }
    }

    /**
     * The manager writes whatever playlist its setter currently holds, so the setter is called
     * first; the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brameno.mobilelegendsoundboard.Audio421978.PlaylistManager.action.SAVE",
                null, this, Audio421978_PlaylistManager.class);
        intent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.FILENAME",
                "Audio421978_playlist.json");
        Audio421978_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved JSON playlist, with maxAgeMillis limiting how old it may
     * be. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver fall back
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brameno.mobilelegendsoundboard.Audio421978.PlaylistManager.action.LOAD",
                null, this, Audio421978_PlaylistManager.class);
        intent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.FILENAME",
                "Audio421978_playlist.json");
        intent.putExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;
        playTrack(position);
    }

    /**
     * Builds the long-press menu. Each entry's group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and its item id carries the playlist position, which
     * onContextItemSelected reads back. The sound and share entries appear only when their enable
     * flag is set.
     */
    @Override
    public final void onPlaylistItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Set as ringtone
        if (ringtoneEnabled && canSetRingtone())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        // Set as notification sound
        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        // Set as alarm sound
        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        // Share the track via a SEND intent
        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Dispatches on the group id and uses the item id as the playlist index. It returns true when
     * handled; a known group whose conditions fail breaks out of the switch and still returns
     * true, and only unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        // -1 cannot be a playlist index, so such an item belongs to the superclass.
        if (index == -1)
            return super.onContextItemSelected(menuItem);

        Intent intent = null;
        switch (menuItem.getGroupId()) {
            case 1:
                // The sound flow is write-settings access first, then storage permission, then
                // SetRingtoneService. Without write-settings access the user is sent to the system
                // settings screen, and onActivityResult continues the chain with the remembered
                // code and index. Groups 2 and 3 follow the same path.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareEnabled) {
                    AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
                    if (item != null) {
                        String text = describeTrack(item);
                        // An item with no title and no URI gives an empty description, so the text
                        // falls back to a generic listening line naming the app.
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, sourceNameRes));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, (playlist != null) ? R.string.error_could_not_get_selected_item :
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Dialog 3 is the progress spinner; its onPrepareDialog finds pendingItem
                        // and starts the metadata fetch.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Cache the track and play it once downloaded.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // Only cacheable, non-live items can be downloaded.
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        // A fresh request code per PendingIntent keeps Android from treating two
                        // PendingIntents for AudioService as the same one, which would ignore the
                        // newer extras.
                        int requestCode = RequestCodes.next();
                        Playlist itemPlaylist = playlist;

                        String trackTitle = item.title;
                        Intent playIntent = new Intent("com.brameno.mobilelegendsoundboard.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null)
                            playIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.PLAYLIST_ID",
                                    itemPlaylist.id);
                        playIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio421978_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && (!trackTitle.isEmpty()))
                            playIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.TITLE", trackTitle);
                        // A PendingIntent that loads the saved playlist travels with the play
                        // intent, next to the playlist id and the manager's action prefix.
                        Intent playlistLoadIntent = Audio421978_PlaylistManager.createLoadIntent(this, "Audio421978_playlist.json");
                        playIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // With the cache service bound the download starts directly; otherwise the
                        // same request goes out as an intent, and in both cases the play intent
                        // rides along for auto-play.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.brameno.mobilelegendsoundboard.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        // A null PendingIntent shows an error but still counts as handled.
                        return true;
                    }
                }
                break;

            case 12:
                // Cache the track only.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        // Bound service first, intent as fallback; AUTOPLAY false in the intent,
                        // matching the direct download call that takes no play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.brameno.mobilelegendsoundboard.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            // Cancelling works only while the cache service is bound. No intent fallback exists for
            // it.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                return true;

            // Pause and stop act only when the row is the current index of the very playlist the
            // service holds; for any other row the case breaks and returns true without effect.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.prepareForPlayback(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.prepareForPlayback(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 18:
                // Rewind the track to the start.
                if (audioService != null && playlist != null) {
                    // Rewind: for the track being played it seeks to 0 and zeroes its stored
                    // progress; for any other row only the stored progress can be reset, which
                    // needs the bound cache service. The list is redrawn so row progress updates.
                    boolean changed = false;
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.prepareForPlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getFileName(index), 0);
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getFileName(index), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            // Deletes through the bound service when possible, otherwise through a
                            // DELETE intent carrying the item's URI.
                            audioCacheService.deleteDownload(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.brameno.mobilelegendsoundboard.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.brameno.mobilelegendsoundboard.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the two managed dialogs: id 2 holds the track info view and id 3 is an indeterminate
     * spinner shown while metadata loads. Neither is filled here; onPrepareDialog does that every
     * time one is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Track info
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // refilled and no immediate reload happens after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner abandons the fetch, and removeDialog drops the
                        // managed dialog so the next showDialog(3) builds it fresh. Without a
                        // running task the cancel changes nothing.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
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

    /**
     * Example: title "Track 1", album "Album X" and artist "Artist Y" give "Track 1 (Album X,
     * Artist Y)", followed by a space and the URI, if any. Without a title the URI is used.
     * The result is wrapped in listening_to, unless there is nothing to describe: then it is empty.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                boolean hasYear = false;
                if (year != null && year.length() > 0)
                    hasYear = true;
                // The bracket lists only the present fields, comma-separated. Example: artist "B"
                // and year "2001" with no album give "Title (B, 2001)"; with none of the three no
                // bracket is added.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist)  {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasUri()) {
                    // title is never empty at this point, so a space always separates it from the
                    // URI.
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                description = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
    }

    /**
     * index is the playlist index of the track, and requestCode is 1, 2 or 3 for ringtone,
     * notification or alarm. With the permission already held, the sound is set at once. Otherwise
     * the system request, optionally after an explanation, returns to onRequestPermissionsResult
     * with the same code.
     */
    private void requestStoragePermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // If the user declined before, an explanation dialog comes first; OK forwards the
            // stored code to the system request, while the other button or a dismissal clears the
            // pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored permissionRequestCode is read when the button is
                                // clicked; it equals requestCode unless a later request replaced
                                // it.
                                ActivityCompat.requestPermissions(Audio421978.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared at once because the action has already run and no permission callback will
            // follow.
            permissionRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Explains why changing system settings is needed, then opens the system's per-app
     * write-settings screen with request code 50; onActivityResult checks the outcome and
     * continues with requestStoragePermission. The other button or a dismissal drops the pending
     * action.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        permissionRequestCode = requestCode;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.brameno.mobilelegendsoundboard"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons, so callers switch on the button constant; the cancel
     * listener covers dismissal by back press or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Runs the pending sound action for codes 1 to 3 only if the single requested permission was
     * granted. An empty result array, which Android delivers when the request is interrupted,
     * counts as denied. Pending state is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is requestWriteSettings's code. The grant is checked with canWriteSettings, not
        // resultCode, and a remembered action then goes on to the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingIndex != -1)
                    requestStoragePermission(permissionRequestCode, pendingIndex);
            } else {
                permissionRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks before handing off to SetRingtoneService: external storage must be mounted, the index
     * valid, the item not a live stream, and for a ringtone the device must have a phone radio.
     * The service gets the item, the playlist's asset folder and the RingtoneManager type; its
     * answer is a local broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((! canSetRingtone()) && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brameno.mobilelegendsoundboard.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brameno.mobilelegendsoundboard.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.brameno.mobilelegendsoundboard.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    /**
     * One Toast is reused, so fast mode toggles replace its text instead of queuing several
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime grant for writing system settings, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        final int currentVersion = Build.VERSION.SDK_INT;
        if (currentVersion >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return (result);
    }
    /**
     * Devices without a phone radio report PHONE_TYPE_NONE and cannot take a ringtone; a missing
     * TelephonyManager counts as capable.
     */
    private boolean canSetRingtone() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }
        return (result);
    }

    /**
     * Named store for the shuffle and repeat settings, separate from the activity's own
     * getPreferences store that holds the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brameno.mobilelegendsoundboard.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when unset; valueOf throws for a stored name that is
     * not a RepeatMode constant. The playlist and service fallbacks are reached only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            mode = null;
        if (mode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatModeSetting with PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            mode = null;
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * True only with a service and a playlist where sameAs reports the service's playlist as this
     * one; most control paths use it to tell this screen's playback from another playlist's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Marks index as current, then, if the adapter has an item there and a service exists, gives
     * the service this playlist and sends a play intent for that index. Without a bound connection
     * it binds too and leaves the UI refresh to onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.prepareForPlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brameno.mobilelegendsoundboard.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlayerUi take the new track's title from
            // the service instead of keeping the old one.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Share is promoted to an always-visible icon or removed. The refresh item exists only when
     * needsRefresh is set and is kept in refreshItem so the spinner can be attached to it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Store the refresh item for later.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // Shows a spinner that was requested before the menu existed.
            if (refreshSpinning)
                showRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        String text;
        AudioItem audioItem;
        switch (item.getItemId()) {
            case R.id.share:
                text = "";

                // Prefers the service's track: its title, unless it is the no_track placeholder,
                // followed by its URI. With nothing playing it describes the playlist's selected
                // item; an empty result falls back to the app name line.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getTrackTitle();
                    if (trackName != null && trackName.length() > 0 &&
                            (!trackName.equals(getString(R.string.no_track))))
                        text = getString(R.string.listening_to, trackName);
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else {
                    // Nothing is playing, so use the currently selected audio item (if there is one).
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, sourceNameRes));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // Only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            // The list position and playback state are stored before re-expansion, so refreshList
            // can scroll back to the saved row once the new playlist arrives.
            case R.id.refresh:
                handled = true;
                savePlaybackState();
                expandPlaylist();
                break;
        }
        if (! handled)
            return (super.onOptionsItemSelected(item));
        return (true);
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, reshuffling each
     * for SHUFFLE, then updates the indicator, stores PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist aPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (aPlaylist != null) {
            boolean update = true;
            aPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If the service's playlist is equivalent to this screen's, it is not shuffled
                // again here; only a differing service playlist gets its own shuffle.
                if (playlist != null)
                    update = (! aPlaylist.isEquivalentTo(playlist));
                if (update)
                    aPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is already in place for the next
                // getShuffleModeSetting call.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active iconColor; every other mode
     * restores the plain icon and uses the dimmer tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service, the playlist, the indicator and the stored REPEAT_MODE all receive the same
     * mode, in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ only
     * in tint, inactive versus active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeSetting());
        updateRepeatIndicator(getRepeatModeSetting());
    }

    /**
     * Play sends the playlist's current index to the service. Prev and next go through the service
     * only while it plays this playlist; otherwise they just move the local selection and redraw
     * the list. The indicators toggle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        Intent intent;
        int viewId = view.getId();
        if (viewId == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the index is 0.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.brameno.mobilelegendsoundboard.extra.TRACK_INDEX", index);
                    intent.putExtra("com.brameno.mobilelegendsoundboard.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }  else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }  else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
              RecyclerView.Adapter adapter;
                playlist.moveToPrevious();
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }  else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
              RecyclerView.Adapter adapter;
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }  else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, each step with a toast.
            if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }  else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatModeSetting();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type reported for analytics by the base activity.
        return getString(R.string.Audio421978_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigation helper whether a parent screen exists.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs before each showing of a managed dialog. For id 2 it copies the trackInfo fields into
     * the view, hiding the heading, rule and text of each empty section. For id 3 it starts the
     * fetch matching pendingItem; each path ends by removing dialog 3 and showing dialog 2 through
     * the handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Fill in the artist info.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                // Fill in the album information.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                // Fill in the year.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                // Fill in the Shoutcast information.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                // Fill in the description.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Scroll to the remembered offset.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout has measured the new text; a
                            // ScrollView clamps scrollTo to its current content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // No item to fetch, as after recreation without a pending fetch: the spinner is
            // removed in a later message instead of inside this prepare call.
            if (pendingItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            final AudioItem item = pendingItem;
            // Live streams are queried for Shoutcast metadata; a stream whose last query returned
            // null gets the empty metadata result instead.
            if (item.source.isLive()) {
                // Streams are queried for Shoutcast metadata.
                if (isNewHtml(item.uri)) {
                    pendingItem = item;
                    StreamMetadataTask task = new StreamMetadataTask(new TrackInfoLoader.Callback() {
                        @Override
                        public void onTrackInfoLoaded(StreamMetadata metadata) {
                            // Remembers the failing URI so reopening the dialog skips the query.
                            if (metadata == null)
                                lastBadHtml = item.uri;
                            showTrackInfo(item, metadata);
                        }
                    });
                    currentTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(item, StreamMetadata.empty());
                }
            } else {
                pendingItem = item;
                // Shared by the asset and URI fetches; it clears the task state at once and posts
                // the dialog swap to the main thread.
                TrackMetadataListener listener = new TrackMetadataListener() {
                    @Override
                    public void onTrackMetadata(final TrackMetadata info) {
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    if (info != null) {
                                        // Use the title listed in the file, if there is one.
                                        if (info.title != null && info.title.length() > 0)
                                            trackInfoTitle = info.title;
                                        else
                                            trackInfoTitle = item.title;
                                        trackInfoAlbum = info.album;
                                        trackInfoArtist = info.artist;
                                        trackInfoYear = info.year;
                                    } else {
                                        trackInfoTitle = item.title;
                                        // Set to empty strings so values from a previously shown
                                        // track do not reappear.
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset paths are prefixed with the playlist's audio folder when one is set. For
                // example, "sounds" and "a.mp3" give "sounds/a.mp3". A playlist still loading
                // gives no folder.
                if (item.isLocalAsset()) {
                    // For assets, read the track information from the asset file.
                    AssetFetchTask task = new AssetFetchTask(listener);
                    currentTask = task;
                    try {
                        String path = item.uri;
                        String audioFolder = (playlist != null) ? playlist.folder : null;
                        if (audioFolder != null && (!"".equals(audioFolder)))
                            path = audioFolder + "/" + path;
                        // openFd throws IOException for a missing asset or for a compressed one it
                        // cannot map; the catch then shows the dialog with only the item's title
                        // and description.
                        AssetFileDescriptor assetDescriptor = getAssets().openFd(path);
                        task.execute(assetDescriptor);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                } else {
                    // Tracks that are not local assets are read by URI.
                    MetadataTask task = new MetadataTask(listener);
                    currentTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    /**
     * True for a non-null URI that differs from the last failing one.
     */
    private boolean isNewHtml(String html) {
        return (html != null && (! html.equals(lastBadHtml)));
    }

    /**
     * With real metadata the title gains the stream title and the Shoutcast section gets status,
     * listener, peak, maximum and bitrate lines; with null or the empty() instance only the item
     * title remains. Artist, album and year are cleared on every path and the description comes
     * from the item.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String text;
        // Compared by reference with the empty() value.
        if (metadata != null && (metadata != StreamMetadata.empty())) {
            String newLine = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0)
                trackInfoTitle = item.title + newLine + newLine + metadata.getStreamTitle();
            else
                trackInfoTitle = item.title;
            // Build the Shoutcast information text.
            StringBuilder builder = new StringBuilder();
            // A non-zero status is shown as online.
            builder.append(getString((metadata.status != 0) ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newLine);
            builder.append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(newLine);
            builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newLine);
            builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newLine);
            builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            text = builder.toString();
        } else {
            trackInfoTitle = item.title;
            text = "";
        }
        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Callback target for stream metadata: clears the task state at once, then posts the dialog
     * swap (remove 3, fill, show 2) to the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
      currentTask = null;
      pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this screen's playlist. The STATE extra
     * must name an AudioService.PlaybackState constant, because valueOf throws for anything else,
     * null included.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.brameno.mobilelegendsoundboard.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateText = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(playbackStateText)) {
                    // A new track is being prepared: title from the service, pause button shown,
                    // blinking stopped and time reset to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped clears a real title but keeps the no_track placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    // Paused shows play and blinks the current time until playback resumes or
                    // stops.
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Each state change redraws the rows so the playing highlight follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.brameno.mobilelegendsoundboard.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brameno.mobilelegendsoundboard.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.brameno.mobilelegendsoundboard.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; text arriving while the service is stopped
                // blanks the title unless it already shows the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Clear the text while stopped.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && (!statusText.equals(getString(R.string.no_track))))
                        text = "";
                }
                setTrackTitle(text);
                return;
            }
            if ("com.brameno.mobilelegendsoundboard.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.brameno.mobilelegendsoundboard.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.brameno.mobilelegendsoundboard.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    /**
     * Answers from the playlist manager. LOADED and EXPANDED take the manager's current playlist,
     * reapply the stored modes, sync it with the service, redraw the list and hand it to the
     * service if that had no playlist or the same one. NOT_LOADED falls back to expansion, and an
     * expansion ERROR stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameno.mobilelegendsoundboard.Audio421978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the comparison is with the old
                // playlist; a service with no playlist counts as playing it.
                final boolean isPlayingPlaylist = (audioService != null && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().sameAs(playlist)));
                final Playlist.RepeatMode repeat = getRepeatModeSetting();
                final Playlist.ShuffleMode shuffle = getShuffleModeSetting();
                Playlist loaded = Audio421978_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Set up the playlist's repeat and shuffle modes.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded playlist is saved back once the stored modes have been applied to
                    // it.
                    savePlaylist();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.brameno.mobilelegendsoundboard.Audio421978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is built again from the resources.
                expandPlaylist();
            } else if ("com.brameno.mobilelegendsoundboard.Audio421978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isPlayingPlaylist = (audioService != null && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().sameAs(playlist)));
                final Playlist.RepeatMode repeat = getRepeatModeSetting();
                final Playlist.ShuffleMode shuffle = getShuffleModeSetting();
                Playlist expanded = Audio421978_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    // Set up the playlist's repeat and shuffle modes.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returns no playlist.
                hideRefreshSpinner();
            } else if ("com.brameno.mobilelegendsoundboard.Audio421978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.brameno.mobilelegendsoundboard.Audio421978.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.brameno.mobilelegendsoundboard.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Without the menu item yet, only records the request in refreshSpinning for
     * onCreateOptionsMenu; with it, sets the progress layout as the item's action view and clears
     * the flag.
     */
    private void showRefreshSpinner() {
        refreshSpinning = (refreshItem == null);
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
        }
    }
    /**
     * Restores the normal refresh icon and drops any pending spinner request.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        refreshSpinning = false;
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is prepared; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag set while a configuration change keeps the instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata task and drops the pending item and the service reference before
     * the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position and playback state each time the screen leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Back from the background, an expandable playlist is checked again: one last expanded is
     * expanded anew, one last saved is reloaded if older than one day (AlarmManager.INTERVAL_DAY,
     * 86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio421978_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload if older than one day.
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes to this activity's own preferences: the first fully visible row (0 if none), and with
     * a playlist its playback state name and current index. Nothing is written without a layout
     * manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
          int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
          SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
              SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Saves the info dialog state, refresh flags and status text under the keys onCreate reads.
     * The scroll offset is read from the live view only while the dialog shows; otherwise the last
     * stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the pending item if there is one.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        // The key must match the one onCreate reads.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService and AudioCacheService and registers the three local receivers; onStop
     * undoes each step. The START intent is only used to bind, and playback begins later with play
     * intents sent through startService.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // No bind is sent while one is already pending, which serviceStarted records.
        if (! serviceBound) {
            if (! serviceStarted) {
                serviceStarted = true;
                Intent intent = new Intent("com.brameno.mobilelegendsoundboard.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.brameno.mobilelegendsoundboard.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Set at once, so that onStop unbinds a connection still pending too.
        if (! cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receiver fields double as registration flags: non-null means registered, and onStop sets
        // them to null after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameno.mobilelegendsoundboard.broadcast.STATE_CHANGED");
            filter.addAction("com.brameno.mobilelegendsoundboard.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brameno.mobilelegendsoundboard.broadcast.POSITION_CHANGED");
            filter.addAction("com.brameno.mobilelegendsoundboard.broadcast.TRACK_CHANGED");
            filter.addAction("com.brameno.mobilelegendsoundboard.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameno.mobilelegendsoundboard.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brameno.mobilelegendsoundboard.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameno.mobilelegendsoundboard.Audio421978.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brameno.mobilelegendsoundboard.Audio421978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brameno.mobilelegendsoundboard.Audio421978.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brameno.mobilelegendsoundboard.Audio421978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brameno.mobilelegendsoundboard.Audio421978.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the controls from whatever service reference is held; onServiceConnected
        // refreshes them again once the connection arrives.
        updatePlayerUi();
    }

    /**
     * Brings the control bar in line with the service. If the service plays this playlist, the
     * seek bar is enabled, sized to the duration, positioned and given a seek listener, and the
     * progress poll starts while playing. Otherwise all resets to 0:00, the placeholder title, the
     * play button and no blinking. Without a seek bar in the layout nothing happens.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is used only if no title view is cached or the status is
                    // missing or the placeholder, so a message set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());
                  int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormat.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    time = audioService.getDuration();
                  String text;
                    if (time != -1)
                        text = TimeFormat.format(time);
                    else
                        text = "0:00";
                    setTotalTimeText(text);
                    // Starts the one-second poll that keeps the bar moving; the poll stops itself
                    // when playback ends.
                    if (audioService.isPlaying()) {
                        // Track playback progress on the seek bar.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Respond to user's changing of the seek position.
                SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
                  @Override
                  public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist's playback; setProgress
                        // calls from the poll also reach this listener with fromUser false and are
                        // ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                  @Override
                  public final void onStartTrackingTouch(SeekBar bar) {}
                  @Override
                  public final void onStopTrackingTouch(SeekBar bar) {}
                };
                seekBar.setOnSeekBarChangeListener(seekBarListener);
                // audioService is known to be non-null here because of the enclosing check.
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Make sure that any highlighted item gets de-highlighted.
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Looks the seek bar up again if onStop has released it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null)
            timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * statusText is updated even when no title view is found, so saving and the comparisons
     * elsewhere still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Paused playback blinks the current time through blinker.
     */
    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops only when the time view exists, and then forces it visible so a blink does not leave
     * it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows pause while actively playing and play otherwise; a true argument becomes false when
     * the service plays another playlist, so this screen does not offer pause for that playback.
     */
    private void updatePlayControls(boolean activelyPlaying) {
        if (activelyPlaying) {
            activelyPlaying = isPlayingCurrentPlaylist();
        }
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (activelyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (activelyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless a save is running, cancels
     * reconciliation, unbinds both services, unregisters the receivers, releases cached views and
     * hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist if necessary.
        if (playlistExpandable && !Audio421978_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending (serviceStarted) is unbound as well.
        if (serviceBound || serviceStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar stub, wires its buttons, sets up the list, restores saved dialog
     * and refresh state, and reads the AutoPlayTrack extra. An expandable playlist is then loaded
     * asynchronously and a fixed one built and shown at once; if the manager is already loading or
     * expanding neither starts, and the spinner shows during expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio421978_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id its root declares.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing the stub is hidden.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // These buttons are in the music_controls layout, so they are initialized
        // after the stub is inflated.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relaying out the list itself when row contents change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceNameRes == -1) {
          sourceNameRes = AppInfo.getSourceId(this);
        }

        boolean showedTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showedTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress counts as showing info, which makes the reload below
            // ignore the one-day age limit.
            if (pendingItem != null)
                showedTrackInfo = true;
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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track to start playing once the playlist is available.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Restore is not requested on creation; auto-play covers a launch that names a track.
        pendingRestore = false;

        if (! Audio421978_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio421978_track_types, R.array.Audio421978_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Reload after a day, or right away if track info was being shown.
                loadPlaylist(showedTrackInfo || showingTrackInfo ? 0L : AlarmManager.INTERVAL_DAY);
            } else {
                // A playlist that cannot be expanded is built synchronously, with the same
                // name and owner as in expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio421978/playlist_852448_731979_421978";
                // fromResources yields the builder that receives origin, modes and owner before
                // build.
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio421978_track_files,
                        R.array.Audio421978_track_titles, R.array.Audio421978_track_descriptions,
                        R.array.Audio421978_track_types);
                trackBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleModeSetting();
                trackBuilder.repeatMode = getRepeatModeSetting();
                trackBuilder.ownerName = getClass().getName();
                playlist = trackBuilder.build();
                // Show the playlist.
                refreshList();
            }
        } else {
            // Loading or expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio421978_track_types, R.array.Audio421978_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio421978_PlaylistManager.isExpanding(this)) {
                // The playlist is being expanded.  Show a progress indicator.
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        // Remember the current screen orientation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * For -1 the icon color is the foreground contrast for the toolbar theme's primary color; any
     * other value is used as given. tintColor is then an inactive shade from the same theme, or
     * equals iconColor when the theme attribute does not resolve. Transport buttons and labels
     * take iconColor; the shuffle and repeat indicators take tintColor.
     */
    private void applyThemeColors(int iconColor) {
        // Derive the icon and tint colors from the toolbar theme when no color is given.
        if (iconColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemePrimaryColor(this, themeId));
                this.iconColor = iconColor;
            }
        } else {
            this.iconColor = iconColor;
        }
        this.tintColor = this.iconColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemePrimaryColor(this, themeId), this.iconColor);
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.iconColor);
        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.iconColor);
        imageView = findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.iconColor);
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged; the text color is passed on so
     * the controls contrast with the toolbar.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout toolBarLayout = findViewById(R.id.music_controls);
            if (toolBarLayout != null) {
                toolBarLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Receives SetRingtoneService's result broadcasts while the activity is started.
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
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background reconciliation between the playlist and the cache service's records. For each
     * tracked item it checks that files marked cached still exist and caching is allowed, promotes
     * DOWNLOADED entries whose file exists, resumes queued downloads, and corrects play states
     * around the service's current item. It returns whether anything changed so onPostExecute can
     * redraw the list.
     */
    private class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio421978 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean mayStoreFiles = CachePolicy.canUseCache();
                boolean useFileQueue = CachePolicy.isQueueingAllowed();
                if (activity.audioService != null) {
                    // While another playlist plays, the empty item is the comparison target for
                    // every row.
                    boolean samePlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = samePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(serviceItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(uri);
                                if (cachedItem.cached) {
                                    // A cached record is demoted when caching is disallowed or its
                                    // file is gone.
                                    if (!(mayStoreFiles && activity.isCachedFileAvailable(cachedItem.file))) {
                                        // The cached file is gone.
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (mayStoreFiles && activity.isCachedFileAvailable(cachedItem.file)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cachedItem.state;
                                // Queued entries restart only if queuing is allowed and the item
                                // is cacheable and not live.
                                if (useFileQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !sameItem)) {
                                    // Rows marked playing or streaming that are not the service's
                                    // current item of this playlist become STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (samePlaylist && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only file presence is checked; play states are left
                    // untouched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(uri);
                                if (cachedItem.cached) {
                                    // A cached entry whose file is still usable needs no update.
                                    if (mayStoreFiles && activity.isCachedFileAvailable(cachedItem.file))
                                        continue;
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (mayStoreFiles && activity.isCachedFileAvailable(cachedItem.file)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // Boxes the result as Boolean for onPostExecute.
            return (new Boolean(updated));
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Boolean updated) {
            // The list is redrawn only if the task was not cancelled and something changed.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Makes current the service's playlist while keeping the service's track selected. Both
     * callers pass playlist itself, so the check compares the service's old list with the new one:
     * if they do not match but are the same list, the current index is looked up from the
     * service's item, first by item, then by URI. The playback state is copied whenever the
     * service had a playlist.
     */
    private void syncPlaylist(Playlist current) {
        if (audioService == null || current == null) {
            return;
        }
        Playlist old = audioService.getPlaylist();
        if (old != null) {
            Playlist.prepare();
            if (!old.matches(playlist)) {
                if (!old.sameAs(current))
                    return;
                // Keep the track the service is currently playing selected.
                int index = old.getCurrentIndex();
                // Example: the service plays URI u, which its old list has at index 4 but the
                // reloaded list at 6; the lookups give 6, and since 6 is valid it becomes current.
                if (index == -1 || !AudioItem.isSame(old.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = current.indexOfItem(currentItem);
                        if (index == -1)
                            index = current.indexOfUri(currentItem.uri);
                    } else {
                        index = -1;
                    }
                }
                if (current.isValidIndex(index)) {
                    current.setCurrentIndex(index);
                }
            }
            current.playbackState = audioService.getPlaybackState();
        }
        // The hand-off happens even when the service had no playlist before.
        audioService.setPlaylist(current);
        audioService.startIndex = 0;
    }
}
