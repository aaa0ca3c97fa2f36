/*
 * Runs an audio player screen: it builds or loads a playlist, lists its tracks in a RecyclerView,
 * and sends play, pause, stop, next and previous commands as intents to a bound AudioService.
 * onStart binds the audio service and registers three local broadcast receivers. The audio
 * service's state, position and now-playing broadcasts then update the seek bar, time labels,
 * title and play/pause buttons, while the playlist manager's loaded and expanded broadcasts
 * replace the playlist field and push it to the service; onStop unregisters the receivers and
 * unbinds. Shuffle and repeat modes are kept in private preferences and copied into both the
 * screen's playlist and the service. Context-menu selections set a track as a system sound behind
 * permission prompts, share it, manage its cached copy, or open a track info dialog filled by
 * background tasks.
 */
package com.gardelio.bassbooster3d;

import android.Manifest;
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

public class Audio158088 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean ready = true;
    /**
     * One checker shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Background color from the toolbar swatch, applied to the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. Binding is
     * asynchronous, so it is null until the connection arrives, and nearly every control path
     * checks for that.
     */
    private AudioService audioService;
    /**
     * Set and cleared only by cacheServiceConnection.
     */
    private boolean cacheServiceBound;
    /**
     * Used by CacheSyncTask and by the cache context actions. When it is null, those actions fall
     * back to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * Obtained in onCreate. onStart registers the receivers with it and onStop unregisters them,
     * so they only hear broadcasts sent inside this process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop. The null checks in onStart
     * keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Variables related to track info popup
    private View trackInfoView;
    /**
     * These strings are filled by showTrackInfo, saved and restored through the instance state
     * bundle, and read by onPrepareDialog to fill dialog 2. An empty or null value hides that
     * section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info dialog. It is captured in onSaveInstanceState while the
     * dialog is up and reapplied by a posted scrollTo after the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is showing. onPrepareDialog fills the dialog only when this is set, and
     * onCreate requests a playlist with max age 0 instead of 24 hours when it was saved as true.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. The track info context action sets it and
     * onPrepareDialog(3) reads it. It is saved as a parcelable so the lookup can start again after
     * the activity is recreated.
     */
    AudioItem pendingItem;
    /**
     * The lookup running for pendingItem. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask currentTask;
    /**
     * isNewHtml compares a live stream's uri with this value; when they are equal, onPrepareDialog
     * skips the network lookup and shows empty info. As a volatile field, a write from one thread
     * is seen by reads on any other.
     */
    volatile String lastHtml;

    /**
     * The list this screen shows. It is replaced by the playlist manager's broadcasts, or by the
     * service's own instance when both describe the same playlist, so that they share the current
     * index and state.
     */
    private Playlist playlist;
    /**
     * Decided in onCreate by Playlist.isExpandable. When true, the playlist arrives asynchronously
     * from the manager service, onStop saves it, and onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Asks the first service connection or refreshList to start track 0. onCreate sets it to
     * false, and it is cleared after use.
     */
    private boolean autoPlay;
    private boolean retainingInstance;

    /**
     * Created in onCreate and assumed non-null afterwards; several handlers call
     * recyclerView.getAdapter() without a check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that an animation was requested before the options menu existed. onCreateOptionsMenu
     * then starts it once refreshItem is found.
     */
    private boolean refreshPending; // to start animation
    /**
     * When false, the refresh item is removed from the menu and refreshItem stays null, so
     * startRefreshAnimation only records a pending request.
     */
    private boolean needRefresh; // set when OPTIONS menu is created

    private AudioCacheInterface cacheInterface;

    /**
     * Cached view lookup. refreshControls looks it up again each time, and onStop clears it so a
     * detached view is not updated.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AppInfo.getAppName to build the fallback share text when no track text is
     * available.
     */
    int appId = -1;
    // Variables used when prompting for permission
    private int pendingPermissionType = -1;
    /**
     * Works with pendingPermissionType to carry a set-as-sound request through a permission prompt
     * or the system settings screen. The value -1 means no request is pending; it is reset after
     * use, denial or cancel.
     */
    private int pendingTrackIndex = -1;
    /**
     * The text last given to setTrackTitle, compared with the no_track string to decide whether a
     * stopped player blanks the title. It is saved in the instance state and reapplied in
     * onCreate.
     */
    private String statusText;
    /**
     * Cancelled and cleared in onStop so a sync does not outlive the visible screen.
     */
    private CacheSyncTask syncTask;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so quick mode toggles replace the message instead of queueing one
     * toast per tap.
     */
    private Toast toast = null;
    /**
     * Only a default; applyThemeColors recomputes both colors from the toolbar theme or the
     * swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    // Whether or not the relevant services are bound or being bound
    private boolean serviceBound = false;
    /**
     * Stops onStart from issuing a second bindService while a bind is in flight. It is cleared in
     * onStop, which also unbinds a bind still in flight.
     */
    private boolean serviceBinding = false;
    /**
     * Each flag controls both whether the matching context-menu entry is added and whether
     * selecting it does anything.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    private boolean showShareAction = false;

    /**
     * Registered in onStart for the ringtone service's set and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.gardelio.bassbooster3d.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.gardelio.bassbooster3d.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Turns the audio service's broadcasts into updates of the control bar and the rows. It reacts
     * only while the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Playback of some other playlist must not drive these controls, so every broadcast is
            // dropped unless isPlayingPlaylist holds.
            if (!isPlayingPlaylist()) {
                return; // do not respond to this event
            }

            if ("com.gardelio.bassbooster3d.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.gardelio.bassbooster3d.extra.STATE");

                intent.getIntExtra("com.gardelio.bassbooster3d.extra.PLAYER_TYPE", 0);

                // The broadcast must carry a valid state name: valueOf throws for a missing (null)
                // or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    case Stopped:
                        // After onStop, or before any refreshControls, the cached seek bar is
                        // null, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // The title is blanked unless it already shows the no_track placeholder; a
                        // stale track name goes away while the placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshControls reloads the duration and position and starts the
                        // once-a-second progress polling while audio plays.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the current time label blinks; Playing, Stopped and
                        // Preparing stop the blink.
                        startTitleBlink();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            // The new track's title and a zeroed position appear at once, before
                            // the first position broadcast arrives.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true hides the play button and shows pause, so a preparing track
                        // can be paused.
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Every row is redrawn so each row's state icon follows the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.gardelio.bassbooster3d.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes both to the seek bar and to the time label; a missing
                    // extra reads as 0 and shows "0:00".
                    final int seekPos = intent
                            .getIntExtra("com.gardelio.bassbooster3d.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.gardelio.bassbooster3d.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.gardelio.bassbooster3d.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A non-empty text that arrives
                // while the service is stopped and a track name is showing clears the title
                // instead, so a finished track's name is not brought back.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.gardelio.bassbooster3d.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.gardelio.bassbooster3d.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title; an ERROR broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.gardelio.bassbooster3d.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Handles the playlist manager's results: a loaded or expanded list replaces the screen's
     * playlist, a list that could not be loaded is expanded instead, and an expand error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Playlist tempList;
            boolean replaceNeeded = true;
            PlaylistStatus status;
            Playlist.RepeatMode repeatMode;
            Playlist.PlaylistOrder shuffleMode;
            if ("com.gardelio.bassbooster3d.Audio158088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // replaceNeeded stays true only when the service is bound and either has no
                // playlist or already holds this one. It is computed before the playlist field is
                // replaced, so the comparison uses the old list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    replaceNeeded = false;
                }

                // The modes are read from preferences first and overwrite whatever the new list
                // holds, so the user's stored choice survives a reload.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager hands the result over through a static current playlist instead of
                // the intent; null means no list is ready and nothing changes.
                tempList = Audio158088_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    // The service keeps its playing track selected, after which the rows,
                    // indicators and saved file are refreshed.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();
                    savePlaylist();

                    // Reachable only when audioService was non-null at the check above. Replacing
                    // the service's list resets its start index to 0.
                    if (replaceNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    // refreshControls does not start the blink itself, so a paused service would
                    // otherwise show a steady time label.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.gardelio.bassbooster3d.Audio158088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist instead of loading it
                expandPlaylist();
            } else if ("com.gardelio.bassbooster3d.Audio158088.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same rule as for a loaded list: the service's list is replaced only when it is
                // empty or already the same playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    replaceNeeded = false;
                }

                // Restore the settings that were lost during expandPlaylist() call
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                tempList = Audio158088_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Unlike the loaded case, there is no savePlaylist here; the expand request
                    // already asked the manager to save after expanding.
                    updateModeIndicators();
                    if (replaceNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when no expanded list was available.
                stopRefreshAnimation();
            } else if ("com.gardelio.bassbooster3d.Audio158088.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do when the playlist is saved
            } else if ("com.gardelio.bassbooster3d.Audio158088.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent
                        .getStringExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status must be a PlaylistStatus name; valueOf throws for anything else.
                    // Only ERROR_EXPANDING has an effect.
                    status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // Something went wrong, stop animation
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the
     * cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be assigned before execute(); doInBackground dereferences it with no null check.
         */
        Audio158088 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Set whenever any cache state is changed; onPostExecute redraws the list only when it
            // is true.
            boolean advanceUI = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // A pinned cache entry stays pinned only while caching is allowed and its file
                // still exists on disk.
                final boolean keepSingles = NetworkUtils.isCacheAllowed();
                // Gates only the downloads started for QUEUED items. keepSingles separately
                // decides whether downloaded files stay pinned.
                final boolean downloadQueuedTracks = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Here isPlaying means the service holds this playlist, whatever its playback
                    // state.
                    final boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist in the service, AudioItem.empty() is compared instead
                    // of null, so no row counts as the track being played.
                    final AudioItem playingItem = (isPlaying) ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int numItems = activity.playlist.size();
                    String uri;
                    CacheItem.CacheState state;
                    boolean isSongBeingPlayed;
                    // The loop checks for cancellation on each item, so onStop's cancel ends a
                    // long sync early.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        uri = item.uri;
                        isSongBeingPlayed = item.isSameAs(playingItem);
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem ci = activity.audioCacheService.getItem(uri);
                            // A pinned entry is unpinned when caching is no longer allowed or its
                            // file is gone. For example, with caching allowed but the file
                            // deleted, pinSingles is false and the item is marked not saved.
                            if (ci.downloaded) {
                                boolean pinSingles = (keepSingles && activity.cacheFileExists(ci.fileName));
                                if (!pinSingles) {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    advanceUI = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepSingles && activity.cacheFileExists(ci.fileName)) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                advanceUI = true;
                            }
                            state = ci.state;

                            // Queued items start downloading only when downloads are allowed and
                            // the item is cacheable and not a live stream.
                            if (downloadQueuedTracks && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable()
                                        && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadItem(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current track of this playlist is set to STOPPED.
                                if (!isPlaying || !isSongBeingPlayed) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    advanceUI = true;
                                }
                            }
                        }
                        // The track the service is on always gets its state from the service:
                        // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                        // service leaves it unchanged.
                        if (isPlaying && isSongBeingPlayed) {
                            if (activity.audioService.isPlaying()) {
                                state = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setItemStatus(uri, state);
                                advanceUI = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                advanceUI = true;
                            }
                        }
                    }
                } else { // audioService is null
                    final int numItems = activity.playlist.size();
                    String uri;
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        uri = item.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem ci = activity.audioCacheService.getItem(uri);
                            if (ci.downloaded) {
                                boolean pinSingles = (keepSingles && activity.cacheFileExists(ci.fileName));
                                if (!pinSingles) {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    advanceUI = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepSingles && activity.cacheFileExists(ci.fileName)) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                advanceUI = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(advanceUI);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled sync never touches the views, even if it changed cache states.
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Blinks the current time text when audio is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The visibility follows the flag as it was before the flip, so consecutive ticks
                // alternate.
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity on the main thread, so showTrackInfo and the lookup error paths
     * post their work to the UI thread through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, by the service connection or by refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects the audio service, aligns its playlist with this screen's, and performs any
     * auto-play requested at launch.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Every later use checks audioService for null, so a binder whose reference yields
            // null leaves the screen in its unbound state.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshControls();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            // When the service already holds the same playlist with tracks in it, the screen
            // adopts the service's instance so index and state are shared. An empty service is
            // given this screen's list. A different non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A launch track index takes precedence over plain auto-play. Both are cleared so
                // a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    playTrack(0);
                    autoPlay = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // selectCache runs before loadCache, so the data file is read only after the cache to
            // use has been chosen.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Audio158088_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheInterface = null;
        }
    };

    /**
     * A shared preferences file named apart from getPreferences(); it holds only the REPEAT_MODE
     * and PLAYLIST_MODE keys.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.gardelio.bassbooster3d.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /// @return the current repeat mode
    private Playlist.RepeatMode getRepeatMode() {
        // valueOf throws for a stored name that is not a RepeatMode. Because the default makes
        // mode non-null, the fallback to the playlist or service runs only when getActivityPreferences
        // returns null.
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getActivityPreferences();
        if (sp != null) {
            mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            mode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
        }
        return mode;
    }

    /**
     * Same rule as getRepeatMode: the stored name, defaulting to SEQUENTIAL, wins; valueOf throws
     * for a stored name that is not a PlaylistOrder.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder order = null;
        SharedPreferences sp = getActivityPreferences();
        if (sp != null) {
            order = Playlist.PlaylistOrder.valueOf(sp.getString("PLAYLIST_MODE",
                    Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (order == null) {
            order = Playlist.PlaylistOrder.SEQUENTIAL;
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            }
        }
        return order;
    }

    /**
     * Writes the first fully visible row to the activity's own preferences as listIndex, which
     * refreshList scrolls back to, along with the playlist's state and current index. It does
     * nothing before onCreate has created the layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // This is -1 when no row is fully visible, for example with an empty list or a row taller
        // than the screen; the stored index then becomes 0.
        int idx = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (idx == -1) {
            idx = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", idx);
                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the index is on disk before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * True when the service holds the same playlist, paused and stopped included; it does not mean
     * audio is sounding.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23; on earlier versions writing settings
        // is treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Null or empty messages are ignored; otherwise the reused toast shows the new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons use the same listener, which tells them apart by the which argument; back
        // or outside taps go to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    private boolean cacheFileExists(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise the file
        // at the cache service's path for that name must exist.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The share item is kept only when showShareAction is set. The refresh item is kept only when
     * needRefresh is set, and is then remembered so the refresh animation can expand its action
     * view; an animation requested earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A toolbarColor of -1 means the primary color comes from the toolbar theme's primary text
     * color; any other value is used directly. The secondary color is derived from the primary
     * one, then play, pause, previous, next, title and time views take the primary color and both
     * mode indicators the secondary one.
     */
    private void applyThemeColors(int toolbarColor) {
        // Use the toolbar theme's color unless a color was passed in
        if (toolbarColor == -1) {
            final int themeResourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResourceId));
            }
        } else {
            primaryColor = toolbarColor;
        }
        // Set secondary color using theme attribute
        secondaryColor = primaryColor;
        int themeResourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, themeResourceId), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int i = (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(i);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int i;
                // Any repeat mode without its own case is shown as off.
                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        i = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(i);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * breakEarly marks an item as fully handled here. Unhandled items, the shuffle entries, and
     * the repeat entries when there is no playlist go to the base class, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        boolean breakEarly = false;
        switch (i) {
            case R.id.refresh:
                // The scroll position is saved before expanding because refreshList restores it
                // from listIndex once the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                breakEarly = true;
                break;

            case R.id.share: {
                String message = "";
                String title;
                AudioItem nowPlaying = null;
                // The message uses the service's now-playing title unless it is empty or the
                // placeholder, then appends the current item's uri when it is shareable. For
                // example, title "Song" and a shareable uri give the listening_to text for "Song",
                // a space, then the uri. Without a loaded track, the playlist's current item is
                // formatted instead, and an empty result falls back to the app name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.hasShareableUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += nowPlaying.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                breakEarly = true;
                break;
            }

            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                breakEarly = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as an intent aimed at its class, using the action
                    // name the service reports.
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                breakEarly = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries are handled only when a playlist exists; otherwise they fall
                // through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    breakEarly = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    breakEarly = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    breakEarly = true;
                }
                break;

            default:
        }
        if (!breakEarly) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio158088_activity_title);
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
        // The shared helper decides, with "material" as its argument.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isNewHtml(String html) {
        // True for a non-null value that differs from lastHtml; null always gives false. With
        // lastHtml null, any non-null uri counts as new.
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Formats a track as its title plus a parenthesised list of album, artist and year, skipping
     * empty parts, then the uri when it is shareable. For example, title "Song", album "A", no
     * artist and year "1999" give "Song (A, 1999)". An item without a title uses its uri alone.
     * The result is always wrapped in the listening_to string, including for a null item.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumName = item.album;
                String artistName = item.artist;
                String yearString = item.year;
                boolean hasAlbumName = (albumName != null && albumName.length() > 0);
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasYear = (yearString != null && yearString.length() > 0);
                if (hasAlbumName || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbumName) {
                        trackTitle += albumName;
                        if (hasArtist) {
                            trackTitle += ", " + artistName;
                        }
                        if (hasYear) {
                            trackTitle += ", " + yearString;
                        }
                    } else if (hasArtist) {
                        trackTitle += artistName;
                        if (hasYear) {
                            trackTitle += ", " + yearString;
                        }
                    } else {
                        if (hasYear) {
                            trackTitle += yearString;
                        }
                    }
                    trackTitle += ")";
                }
                if (item.hasShareableUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                nowPlayingText = trackTitle;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public final void onItemClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this screen's playlist to the service first, so the service plays
                // this list from its current index (0 when there is no playlist).
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.gardelio.bassbooster3d.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.gardelio.bassbooster3d.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, the service moves to the previous track.
            // Otherwise only the local current index moves and the rows are redrawn, and with no
            // playlist at all a toast appears.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Same split as previous: the service advances when it holds this playlist, otherwise
            // the local index moves with a MANUAL advance reason.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator switches between the two orders and shows a toast naming the
            // new state.
            if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The menu item id carries the track index and the group id selects the action, as set up
        // in onCreateItemContextMenu; group 6 opens track info.
        int index = item.getItemId();
        if (index != -1) {
            final AudioCacheService acs = audioCacheService;
            final int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1: // ringtone
                        // Setting a sound needs write-settings access first; requestSetSound then
                        // checks storage permission. The codes 1, 2 and 3 are also the permission
                        // request codes handled in onRequestPermissionsResult.
                        if (canSetRingtone) {
                            if (canWriteSettings()) {
                                requestSetSound(1, index);
                            } else {
                                requestWriteSettingsPermission(1, index);
                            }
                        }
                        return true;

                    case 2: // notification sound
                        if (canSetNotification) {
                            if (canWriteSettings()) {
                                requestSetSound(2, index);
                            } else {
                                requestWriteSettingsPermission(2, index);
                            }
                        }
                        return true;

                    case 3: // alarm sound
                        if (canSetAlarm) {
                            if (canWriteSettings()) {
                                requestSetSound(3, index);
                            } else {
                                requestWriteSettingsPermission(3, index);
                            }
                        }
                        return true;

                    case 4: // share
                        // Shares the formatted text for the chosen row; a missing item or playlist
                        // shows an error toast and returns false through the break.
                        if (canShare) {
                            Intent intent = null;
                            AudioItem selectedItem = null;
                            if (playlist != null) {
                                selectedItem = playlist.getItem(index);
                                if (selectedItem != null) {
                                    String message = getNowPlayingText(selectedItem);
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to,
                                                AppInfo.getAppName(this, appId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, message);
                                } else {
                                    Toast.makeText(Audio158088.this,
                                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Audio158088.this,
                                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;

                    case 11: // cache and play
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null
                                    && item2.isCacheable()
                                    && !item2.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from IdGenerator,
                                // so separate requests are not merged into one PendingIntent by
                                // the system.
                                int requestId = IdGenerator.next();
                                Playlist autoPlaylist = playlist;
                                String title = item2.title;
                                Intent playIntent = new Intent(
                                        "com.gardelio.bassbooster3d.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.gardelio.bassbooster3d.extra.TRACK_INDEX",
                                        index);
                                playIntent.putExtra("com.gardelio.bassbooster3d.extra.PLAYER_TYPE", 0);
                                if (autoPlaylist != null) {
                                    playIntent.putExtra("com.gardelio.bassbooster3d.extra.PLAYLIST_ID",
                                            autoPlaylist.id);
                                }
                                playIntent.putExtra(
                                        "com.gardelio.bassbooster3d.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio158088_PlaylistManager.getPrefsName());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.gardelio.bassbooster3d.extra.TITLE", title);
                                }
                                // The play intent also carries a PendingIntent that reloads this
                                // playlist file, together with the playlist id and manager prefix,
                                // so the service can find the list when playback starts later.
                                Intent loadIntent = Audio158088_PlaylistManager
                                        .createLoadIntent(this, "Audio158088_playlist.json");
                                playIntent.putExtra(
                                        "com.gardelio.bassbooster3d.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                IdGenerator.next(), loadIntent, 0));
                                PendingIntent pi = PendingIntent
                                        .getService(this,
                                                requestId, playIntent, 0);
                                // Without a PendingIntent the cache service could not start
                                // playback after downloading, so the request stops here.
                                if (pi == null) {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                // Delegate caching to the audio cache service
                                if (acs != null) {
                                    // A bound cache service is called directly; otherwise
                                    // AudioCacheService is started with a DOWNLOAD intent carrying
                                    // the same autoplay PendingIntent.
                                    acs.download(item2.uri, false,
                                            true, pi);
                                } else {
                                    final Intent intentD =
                                            new Intent("com.gardelio.bassbooster3d.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    intentD.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI",
                                            item2.uri);
                                    intentD.putExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY", true);
                                    intentD.putExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY_INTENT",
                                            pi);
                                    startService(intentD);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                        break;

                    case 12: // cache only
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null
                                    && item2.isCacheable()
                                    && !item2.type.isLiveStream()) {
                                // Same path as cache and play, but with no autoplay intent;
                                // AUTOPLAY is false.
                                if (acs != null) {
                                    acs.downloadItem(item2.uri);
                                    return true;
                                }
                                final Intent intentD =
                                        new Intent("com.gardelio.bassbooster3d.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intentD.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI",
                                        item2.uri);
                                intentD.putExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY", false);
                                startService(intentD);
                                return true;
                            }
                        }
                        break;

                    case 13: // cancel download
                        if (playlist != null && acs != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                acs.cancelDownload(item2.uri);
                                return true;
                            }
                        }
                        break;

                    case 14:
                    case 15: // start playing
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;

                    case 16: // pause the current track
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service holds; otherwise the selection falls through to the
                        // final return true.
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;

                    case 17: // stop
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;

                    case 18: // rewind to the start
                        if (audioService != null
                                && playlist != null) {
                            boolean updated = false;
                            // For the current track, the service seeks to 0 and the cache's stored
                            // progress is reset. For any other row, only the stored progress is
                            // reset, and only when the cache service is bound.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (acs != null) {
                                    acs.setProgress(playlist.getUri(index), 0);
                                }
                                updated = true;
                            } else if (acs != null) {
                                acs.setProgress(playlist.getUri(index), 0);
                                updated = true;
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;

                    case 19: // delete
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                if (acs != null) {
                                    // A bound cache service deletes directly; otherwise a DELETE
                                    // intent goes to AudioCacheService.
                                    acs.deleteItem(item2.uri);
                                    return true;
                                }
                                final Intent intentD =
                                        new Intent("com.gardelio.bassbooster3d.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intentD.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI",
                                        item2.uri);
                                startService(intentD);
                                return true;
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Track info
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    // Showing dialog 3 makes onPrepareDialog start the lookup for pendingItem.
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void requestSetSound(int type, int trackIndex) {
        // The request is stored first, because the permission callback and the rationale dialog
        // resume from these fields rather than from the arguments.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        int permissionTest = android.support.v4.content.ContextCompat
                .checkSelfPermission(Audio158088.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, a rationale dialog is shown when the system suggests one,
        // and otherwise the request goes out at once; the type is the request code. With
        // permission granted, the sound is set immediately and the pending request is cleared.
        if (permissionTest != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            Audio158088.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a dialog with rationale
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio158088.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request permission
                ActivityCompat
                        .requestPermissions(
                                Audio158088.this,
                                new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermissionType);
            }
        } else {
            switch (pendingPermissionType) {
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Opens the system screen for write-settings access with request code 50, which
        // onActivityResult matches to resume the stored request.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.gardelio.bassbooster3d"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private String getSoundTypeLabel(int type) {
        // Only the three RingtoneManager types have a label; any other value throws
        // IllegalArgumentException.
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream, and that a ringtone is only set on a device with
     * phone service. Each failed check shows a toast instead; when all pass, SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int soundType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(
                                Audio158088.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio158088.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Audio158088.this,
                            SetRingtoneService.class);
                    intent.putExtra("com.gardelio.bassbooster3d.SetRingtoneService.AUDIO_ITEM",
                            selectedItem);
                    intent.putExtra("com.gardelio.bassbooster3d.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.gardelio.bassbooster3d.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(Audio158088.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio158088.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    Audio158088.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void loadPlaylist(long maxAge) {
        // The load runs in the manager service; its result arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.gardelio.bassbooster3d.Audio158088.PlaylistManager.action.LOAD", null,
                this, Audio158088_PlaylistManager.class);
        intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME",
                "Audio158088_playlist.json");
        intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.gardelio.bassbooster3d.Audio158088.PlaylistManager.action.SAVE", null,
                this, Audio158088_PlaylistManager.class);
        intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME",
                "Audio158088_playlist.json");
        // The manager saves whatever static current playlist it holds, so that is set before the
        // service is started.
        Audio158088_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.gardelio.bassbooster3d.Audio158088.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio158088_PlaylistManager.class);
        // The static current playlist is set to a freshly built empty list with the current modes;
        // the manager fills it from the four resource arrays, saves it, and announces
        // PLAYLIST_EXPANDED.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio158088/playlist_628205_617121_158088";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio158088_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio158088_track_files);
        intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio158088_track_titles);
        intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio158088_track_descriptions);
        intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio158088_track_types);
        intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME",
                "Audio158088_playlist.json");
        intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    // Hands the given playlist to the audio service, keeping the playing track selected
    private void syncServicePlaylist(Playlist newList) {
        // When the service holds a list that does not match the screen's old playlist, newList is
        // handed over only if it is the same playlist as the service's, and a different playlist
        // is left untouched. The selected index is carried over and the service's playback state
        // is copied into newList.
        if (audioService != null && newList != null) {
            Playlist playingList = audioService.getPlaylist();
            if (playingList != null) {
                Playlist.empty();
                if (!playingList.matches(playlist)) {
                    if (!playingList.isSamePlaylist(newList)) {
                        return;
                    }
                    int idx = playingList.getCurrentIndex();
                    // The service's index is recomputed when it is -1 or no longer points at the
                    // item being played. The playing item is looked for in newList by item, then
                    // by uri; for example, if the item sits at position 3 in newList, index 3
                    // becomes current.
                    if (idx == -1 || !AudioItem.areSame(playingList.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            idx = newList.indexOf(playingItem);
                            if (idx == -1) {
                                idx = newList.indexOfUri(playingItem.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    // An index of -1, or one outside newList, leaves newList's own current index
                    // unchanged.
                    if (newList.isValidIndex(idx)) {
                        newList.setCurrentIndex(idx);
                    }
                }
                newList.state = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (order) {
                // Shuffle on only tints the indicator with the primary color; off also resets the
                // drawable and uses the secondary color.
                case SHUFFLE:
                    ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The screen's list takes the order and is shuffled when shuffle is chosen. The service's
     * list, if any, takes the order too, but is shuffled only when there is no screen playlist or
     * sharesOrderWith reports false. The mode is then stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String toastMessage) {
        if (playlist != null) {
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingList;
        if (audioService != null) {
            playingList = audioService.getPlaylist();
        } else {
            playingList = null;
        }
        if (playingList != null) {
            playingList.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE
                    && (playlist == null || !playingList.sharesOrderWith(playlist))) {
                playingList.shuffle();
            }
        }
        updateShuffleIndicator(order);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The adapter is created once and later only receives the new playlist. The scroll position
     * saved under listIndex is restored, and then any pending auto-play is carried out.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio158088));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int i = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }

        if (playlist != null
                && audioService != null) {
            // The requested track plays only when the service is stopped, or paused on another
            // playlist, so a list that is already running is not restarted; the index is cleared
            // either way.
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                            && !isCurrentList)) { // wasn't already playing this playlist
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returning here leaves autoPlay false, as it already is.
                if (!autoPlay) {
                    return;
                }
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                            && !isCurrentList)) { // wasn't already playing this playlist
                    playTrack(0);
                }
            }
            autoPlay = false;
        }
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is remembered and onCreateOptionsMenu starts it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid index. The group ids here match the cases in
        // onContextItemSelected, and the item id is the track index. The ringtone entry also
        // requires phone service.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only a reported
        // PHONE_TYPE_NONE means none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the service holds this playlist, the seek bar is enabled with the track's duration as
     * its maximum, the times and title are filled in, and polling starts while audio plays.
     * Otherwise every control returns to its idle state with the no_track title.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached yet, no status text
                    // exists, or the placeholder is showing.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeString;
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 shows as 0 and "0:00"; the duration follows the same rule.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeString = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);

                    pos = audioService.getDuration();
                    timeString = (pos != -1) ? TimeFormatter.format(pos) : "0:00";

                    setTotalTimeText(timeString);

                    if (audioService.isPlaying()) {
                        // progressUpdater runs after 1000 ms and keeps rescheduling itself while
                        // audio plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {

                        if (!fromUser) {
                            // We're not interested in programmatically generated changes to
                            // the progress bar's position.
                            return;
                        }
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                // A drag seeks the service only while it holds this playlist, but
                                // the time label follows the drag either way.
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the saved instance state still
        // records the title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean show) {
        // Pause is shown only when asked and the service holds this playlist. For example,
        // show=true with another playlist in the service still shows play.
        boolean showPlay = show && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The mode goes to the service and to the screen's list, updates the indicator, and is stored
     * under REPEAT_MODE before the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // Both repeating modes use the primary color, with the repeat-one icon for ONE_TRACK;
            // off uses the plain repeat icon with the secondary color.
            switch (repeatMode) {
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the seek bar and current time label, then schedules itself again after 1000 ms only
     * while audio is playing, so polling ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                String timeString;
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    timeString = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(pos);
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Marks the position as current, then sends a play intent with that index to the service only
     * when the adapter has an item there and the service is bound. The title view cache is cleared
     * so the next title update finds the view again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.gardelio.bassbooster3d.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind;
            // refreshControls then runs from onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void resetTitleBlink() {
        // The timer is stopped only once the time view has been looked up, and the label is then
        // left visible.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings request. If access was granted and a request is still
        // pending, it resumes with the storage permission check; otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestSetSound(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receivers registered in onStart depend on this manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio158088_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of overriding it.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // onCreate assumes the layout has this view; the calls below would fail with a null one.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // improve performance as the size of the content
        // does not change:
        recyclerView.setHasFixedSize(true);

        // Set the Layout Manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAccentColor(this);
        }

        boolean restoringTrackInfo;
        // Restores the track info dialog text, the title and the menu flags. A pending lookup item
        // also counts as restoring track info.
        if (savedInstanceState != null) {

            restoringTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);

            // A saved title is shown again at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra of -1 or a missing extra means no track is started on launch.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlay = false;
        // While the manager is already loading or expanding, nothing new is requested and the
        // receiver picks up the result. Otherwise an expandable list is loaded asynchronously and
        // any other list is built at once from the resource arrays.
        if (!Audio158088_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio158088_track_types,
                    R.array.Audio158088_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Reload immediately while the activity is being restored
                long maxPlaylistAge = (!showingTrackInfo && !restoringTrackInfo)
                        ? 86400000L : 0L; // 24 hours
                // A fresh start passes 86,400,000 ms (24 hours); with track info showing or being
                // restored, 0 is passed.
                loadPlaylist(maxPlaylistAge);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio158088/playlist_628205_617121_158088";
                Playlist.Builder loaded = builder.fromResources(this, R.array.Audio158088_track_files,
                        R.array.Audio158088_track_titles, R.array.Audio158088_track_descriptions,
                        R.array.Audio158088_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.order = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                // Initialize the recycler view list
                refreshList();
            }
        } else {
            // Without saved state the expandable flags were not restored, so they are recomputed
            // here.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio158088_track_types,
                        R.array.Audio158088_track_files);
            }
            // Ensure correct state of the refresh indicator
            if (Audio158088_PlaylistManager.isExpanding(this)) {
                // The refresh item shows an animation if the manager is still expanding.
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info and clears showingTrackInfo when closed. Dialog 3 is the
        // indeterminate progress shown during a lookup.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling the progress dialog cancels the lookup, clears its fields,
                        // and drops the cached dialog so the next showDialog(3) creates a new one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields, where each non-empty field shows its
        // heading, divider and text and an empty one hides all three. Dialog 3 starts the lookup
        // for pendingItem.
        switch (id) {
            case 2: // track info screen
                // The dialog is left as it is when it should not be showing or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView tv1 = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (tv1 != null) {
                    tv1.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLineView = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out; run directly, it could be clamped by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }

                break;

            case 3: // ProgressDialog
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream is looked up through ListingTask only when its uri differs
                    // from lastHtml; otherwise empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            ListingTask task = new ListingTask(new TrackLoadListener(this, item));
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(new TrackInfoCallback(this, item));
                            currentTask = task;
                            try {
                                String assetPath = item.uri;
                                // Assets are opened under the playlist folder when one is set. For
                                // example, folder "music" and uri "a.mp3" give "music/a.mp3".
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            CacheTask task = new CacheTask(new TrackInfoCallback(this, item));
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, an error runnable is posted instead of starting a
                    // lookup.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;

            default:
        }
    }

    /**
     * May be called from any thread: the view work is posted to the main-thread handler. The
     * lookup fields are cleared right away so another lookup can begin.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String property = System.getProperty("line.separator");
                    // TrackInfo.empty() is compared by identity. Real info adds the song title
                    // under the track title, separated by two line separators, plus a block of
                    // status, listener and bitrate lines; for example, an empty song title leaves
                    // just item.title.
                    if (info != null && info != TrackInfo.empty()) {
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + property + property + info.getSongTitle()
                                : item.title;
                        trackInfoShoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + property +
                            getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + property +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + property +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + property +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Starts the next track's dialog at the top.
     */
    void removeClipViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The fields now hold the lookup's result, so the lookup is over.
     */
    void addClipViews() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * Drops the previous dialog 2, so the next showDialog(2) shows fresh views.
     */
    void refreshClipViews() {
        removeDialog(2);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference before the activity goes away.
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
        // The list position is saved on every pause so refreshList can scroll back to it later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestSetSound. On a grant the stored track is set as that sound
        // type, and the pending request is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, an expanded status asks the manager to expand again, while a
        // saved status reloads with a 24-hour max age.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio158088_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change and cleared again in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key must match the one onCreate reads. The dialog's scroll offset is captured only
     * while the track info dialog is showing; otherwise no TrackInfoScrollY is written and the
     * restore reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // A bind is started only when none is complete or in flight. The START intent with
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.gardelio.bassbooster3d.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.gardelio.bassbooster3d.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered for its action list only if it is not already registered,
        // since onStop nulls the fields when it unregisters them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardelio.bassbooster3d.broadcast.STATE_CHANGED");
            filter.addAction("com.gardelio.bassbooster3d.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardelio.bassbooster3d.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardelio.bassbooster3d.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardelio.bassbooster3d.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardelio.bassbooster3d.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardelio.bassbooster3d.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.gardelio.bassbooster3d.Audio158088.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardelio.bassbooster3d.Audio158088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardelio.bassbooster3d.Audio158088.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardelio.bassbooster3d.Audio158088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardelio.bassbooster3d.Audio158088.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The controls are synced with whatever state the service already has, even before the new
        // bind completes.
        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio158088_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // The connection is also unbound while a bind is still in flight, so a late connection
        // does not attach to a stopped screen.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so later updates look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls bar color unchanged. The text color goes to
        // applyThemeColors, where -1 again means the theme's own color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
