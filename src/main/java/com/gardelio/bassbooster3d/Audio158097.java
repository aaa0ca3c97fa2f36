/*
 * Runs one screen that lists audio tracks and controls a bound playback service. It also offers
 * per-track actions: sound assignment, sharing, track info lookup and cache downloads. The
 * playlist either comes from resource arrays or is loaded and expanded by a playlist manager
 * service, which answers through local broadcasts that PlaylistManagerReceiver handles. Playback
 * state reaches the screen through AudioServiceReceiver broadcasts and direct calls on the bound
 * AudioService, and isPlayingThisPlaylist gates most of that traffic. Shuffle and repeat modes
 * live in a shared preferences file, while the list position and player state live in the
 * activity's own preferences. onStart binds the service and registers the receivers, and onStop
 * undoes both, so service-dependent code must tolerate a null or stale audioService.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

import com.gardelio.bassbooster3d.Playlist.PlaylistOrder;
import com.gardelio.bassbooster3d.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Row taps and row context menus come from AudioListAdapter through the two listener interfaces,
 * and the control buttons come through View.OnClickListener; all of them dispatch into the same
 * playlist and service calls.
 */
public class Audio158097 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle: id 3 is the
     * spinner that runs a lookup, and the lookup's result then opens id 2 with the filled-in info.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker libraryParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Each value does double duty. It is stored in pendingRequestType, and it is also the request
     * code given to requestPermissions, so onRequestPermissionsResult can map the answer back to a
     * RingtoneManager sound type.
     */
    private static final int RC_SET_RINGTONE_READ = 1;
    private static final int RC_SET_NOTIFICATION_READ = 2;
    private static final int RC_SET_ALARM_READ = 3;
    /**
     * Request code for the system write-settings screen started from
     * requestWriteSettingsPermission; onActivityResult matches it before re-checking
     * canWriteSettings.
     */
    private static final int RC_WRITE_SETTINGS_REQUIRED = 50;

    // Context menu group ids
    private static final class MenuGroup {
        /**
         * The group id selects the action in onContextItemSelected, while the item id carries the
         * track position. onCreateItemContextMenu adds TRACK_INFO, the three sound groups and
         * SHARE; the remaining groups are handled in onContextItemSelected as well.
         */
        static final int SET_AS_RINGTONE = 1;
        static final int SET_AS_NOTIFICATION = 2;
        static final int SET_AS_ALARM = 3;
        static final int SHARE = 4;
        static final int TRACK_INFO = 6;
        static final int CACHE_DOWNLOAD_AND_PLAY = 11;
        static final int CACHE_DOWNLOAD = 12;
        static final int CACHE_CANCEL = 13;
        static final int PLAY_NOW = 14;
        static final int PLAY_NEXT = 15;
        static final int PAUSE = 16;
        static final int STOP = 17;
        static final int START_FROM_BEGINNING = 18;
        static final int DELETE_CACHE = 19;
    }

    /**
     * Holds the sound type and track across the write-settings and storage permission steps, which
     * return asynchronously. A value of -1 means nothing is pending, and every outcome (grant,
     * denial, cancel, immediate success) resets both fields to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrack = -1;

    /**
     * Inflated once per dialog instance in onCreateDialog; onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo* fields are filled by showTrackInfo and written to the saved-instance bundle,
     * so an open info dialog can be redrawn after recreation without a new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info lookup is running. It is saved as a parcelable, and on restore
     * it forces firstRun so the playlist loads with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; the spinner's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with an item's uri by isDifferentFromLastHtml; when they are equal, the live-stream
     * lookup is skipped and empty info is shown. It is volatile because the field may be read from
     * a thread other than the one that writes it.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel, and saved across recreation.
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The last text passed to setTrackTitle, even when no title view existed. Several handlers
     * compare it with the no_track string to decide whether to overwrite or blank the title.
     */
    private String statusText;

    /**
     * One Toast is kept and reused by showToast, so a rapid series of mode changes replaces the
     * shown message instead of queueing many.
     */
    private Toast toast = null;

    /**
     * Both hold the defaults until applyToolbarTheme runs. tintColor marks active controls and
     * dimColor marks inactive shuffle and repeat indicators.
     */
    private int tintColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;

    protected LinearLayoutManager layoutManager;
    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound is set in
     * onServiceConnected. onStop unbinds when either is set, so a bind that has not connected yet
     * is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;
    /**
     * True when the track arrays need the playlist manager service (load, expand, save) rather
     * than a direct build from resources. It is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, a service connection or refreshList starts track 0, under the same stopped or
     * paused-elsewhere rule that refreshList applies to autoPlayTrack.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Remembers that the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgress;
    /**
     * Decides whether the refresh item survives onCreateOptionsMenu. It is true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Current phase of the paused-time blink; the blinker runnable flips it on every tick.
     */
    private boolean blinkVisible = false;

    private AudioService audioService;
    private AudioCacheService cacheService;
    protected RecyclerView recyclerView;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistCacheSync playlistTask;
    private MenuItem refreshMenuItem;
    /**
     * Created with the activity, so it posts to the main thread; track info results and error
     * runnables go through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent. It is consumed once, by either onServiceConnected or
     * refreshList, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The list shown by the adapter. onServiceConnected may replace it with the service's own
     * instance, so index and state changes are shared with playback.
     */
    private Playlist playlist;
    private AudioCacheInterface boundCache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * -1 means the accent color is not resolved yet; onCreate resolves it once from AppInfo.
     */
    int accentColor = -1;

    /**
     * Builds the share sentence for one item. For example, title "Song", artist "A", no album and
     * year "1999" give "Song (A, 1999)". A shareable item then gets " " plus its uri appended. The
     * result is wrapped in the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String report = "";
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                int artistLength = artist != null ? artist.length() : 0;
                boolean hasArtist = artistLength > 0;
                int albumLength = album != null ? album.length() : 0;
                boolean hasAlbum = albumLength > 0;
                int yearLength = year != null ? year.length() : 0;
                boolean hasYear = yearLength > 0;
                // The parenthesised part appears only when at least one of artist, album or year
                // is present, in that order and joined by ", ". Examples: only album "B" gives
                // "(B)", and album plus year gives "(B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The uri is appended with a separating space. Because a title is always non-empty
                // here, the space is always added.
                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                report = text;
            }
            else {
                // Without a title, only the uri is used, with no metadata. A null item or an empty
                // uri leaves report as "", which is still passed to the format string.
                text = item.uri;
                if (text != null && text.length() > 0) {
                    report = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, report);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    /**
     * Applies playback broadcasts from AudioService to the seek bar, time labels, title and
     * play/pause buttons. Registered with LocalBroadcastManager between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The check comes before any action dispatch. While no service is bound, or while the
            // service plays a different playlist, every broadcast leaves this screen untouched.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            String s;
            AudioService.PlaybackState state;
            if ("com.gardelio.bassbooster3d.broadcast.STATE_CHANGED".equals(action)) {
                s = intent.getStringExtra("com.gardelio.bassbooster3d.extra.STATE");
                intent.getIntExtra("com.gardelio.bassbooster3d.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact enum constant name; a missing or unknown STATE extra
                // throws here, inside onReceive.
                state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    // A new track is loading: the title comes from the service, the pause button
                    // shows, blinking stops, and the position resets to 0:00 before any
                    // POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here to reset a bar that
                        // a restarted screen may not have found yet.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.gardelio.bassbooster3d.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it is not already the no_track text, so a
                        // deliberate "no track" message survives a stop.
                        if (statusText != null && !statusText.equals(getString(com.gardelio.bassbooster3d.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi resyncs the seek bar's maximum, position and total
                        // time, and schedules progressUpdater while playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Shows the play button and starts blinking the current time until another
                        // state calls stopBlinking.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so each row's look follows the new playback
                // state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
                return;
            }

            if ("com.gardelio.bassbooster3d.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same integer drives both the seek bar progress and the formatted time,
                    // so the seek bar maximum must be in the same unit; refreshPlaybackUi sets it
                    // from getDuration.
                    int pos = intent.getIntExtra("com.gardelio.bassbooster3d.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                return;
            }

            if ("com.gardelio.bassbooster3d.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is Stopped is blanked instead, unless the title already reads no_track. For
                // example, a stale track name sent after a stop leaves an empty title.
                s = intent.getStringExtra("com.gardelio.bassbooster3d.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = getString(com.gardelio.bassbooster3d.R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(com.gardelio.bassbooster3d.R.string.no_track))) {
                            s = "";
                        }
                    }
                }

                setTrackTitle(s);
                return;
            }

            if ("com.gardelio.bassbooster3d.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.gardelio.bassbooster3d.broadcast.ERROR".equals(action)) {
                // Error text replaces the track title; a broadcast without the extra changes
                // nothing.
                s = intent.getStringExtra("com.gardelio.bassbooster3d.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.gardelio.bassbooster3d.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.gardelio.bassbooster3d.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist manager results into the shown list: it adopts loaded or expanded lists,
     * falls back to expanding when nothing could be loaded, and stops the refresh animation when
     * expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = null;
            String action = intent.getAction();
            if ("com.gardelio.bassbooster3d.Audio158097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean keepAudioPlayerPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The stored repeat and shuffle choices override whatever the loaded list carried,
                // so a reload never changes the user's modes.
                RepeatMode repeatMode = getRepeatMode();
                PlaylistOrder shuffleMode = getShuffleMode();
                Playlist loaded = Audio158097_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    // Hands the loaded list to the service and, when it is the service's list,
                    // carries over the current index and playback state.
                    assumePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list, with modes and index applied, is written back through the
                    // manager's SAVE action.
                    savePlaylist();

                    if (keepAudioPlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    // A service that was paused on this list gets the blinking time back once the
                    // new list is in place.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
                return;
            }

            if ("com.gardelio.bassbooster3d.Audio158097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved or too old, so the list is rebuilt from the resource arrays
                // through the manager's EXPAND action.
                expandPlaylist();
                return;
            }

            // Same adoption steps as PLAYLIST_LOADED, without a save here: the expand request
            // already asked the manager to save afterwards. The refresh animation stops even when
            // no list came back.
            if ("com.gardelio.bassbooster3d.Audio158097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepAudioPlayerPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                PlaylistOrder shuffleMode = getShuffleMode();
                Playlist loaded = Audio158097_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    assumePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (keepAudioPlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }

            if ("com.gardelio.bassbooster3d.Audio158097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.gardelio.bassbooster3d.Audio158097.PlaylistManager.broadcast.ERROR".equals(action)) {
                s = intent.getStringExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // An unknown status name makes valueOf throw. Only ERROR_EXPANDING has a
                    // visible effect, which is stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Takes over the current position and state of the service's playlist when it matches the new one
    private void assumePlaylist(Playlist newPlaylist) {
        // Needs both a bound service and a new list; otherwise the service keeps its current list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.empty();
                // matches is checked against the field playlist (the list being replaced), not
                // newPlaylist. When it matches, the index search is skipped and only the state is
                // copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service list that is a different playlist altogether makes the method
                    // return before setPlaylist, leaving the service untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is repaired when the service's index is -1 or no longer points at
                    // the item it plays. The playing item is then searched in the new list, first
                    // as an item and then by uri. For example, item X played at service index 3
                    // and found at position 5 in the new list gives index 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // A failed search (-1) leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's state, so code that reads
                // playlist.state, such as savePlaybackState, sees what the service is
                // doing.
                newPlaylist.state = audioService.getState();
            }
            // Reached whenever the early return did not happen, so the service always ends on the
            // new list object with startIndex reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Storage step of setting a sound. It records the pending request, then either calls
     * setAsSound at once when the permission is held, or asks for it. A later answer arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermission(int typeKey, int trackIndex) {
        pendingRequestType = typeKey;
        pendingTrack = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int result = ContextCompat.checkSelfPermission(this, permission);

        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                //We have previously asked for permission so explain why we need it and ask again
                String s = getString(com.gardelio.bassbooster3d.R.string.file_save_permission_request);
                // showConfirmDialog wires this one listener to both buttons, so which is switched
                // on to tell OK from Cancel.
                DialogInterface.OnClickListener oc = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ask again
                                ActivityCompat.requestPermissions(Audio158097.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;
                            // Declining, or any other button, abandons the request so a later
                            // grant cannot apply to a stale track.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrack = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                // Back or an outside tap also abandons the request.
                DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrack = -1;
                    }
                };
                showConfirmDialog(s, oc, cl);
            }
            else {
                //Request the permission. The result will be received in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, typeKey);
            }
        }
        else {
            // permission granted
            switch (typeKey) {
                // Only the three RC_SET_* codes map to a sound type; any other key does nothing
                // here but still clears the pending values.
                case RC_SET_RINGTONE_READ:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RC_SET_NOTIFICATION_READ:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RC_SET_ALARM_READ:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrack = -1;
            return;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file. maxAgeMillis is passed
     * through as the allowed age: onCreate passes 0 while track info is being restored and
     * 86400000 (one day) otherwise, as does onRestart.
     */
    private void loadPlaylistService(long maxAgeMillis)
    {
        Intent i = new Intent("com.gardelio.bassbooster3d.Audio158097.PlaylistManager.action.LOAD", null, this, Audio158097_PlaylistManager.class);
        i.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME", "Audio158097_playlist.json");
        i.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    @Override
    public void onItemClicked(int position) {
        // Negative positions, such as a row no longer bound to an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back as the
     * track index. An invalid position adds no header and no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int viewPosition)
    {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(viewPosition)) {
            item = playlist.getItem(viewPosition);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(MenuGroup.TRACK_INFO, viewPosition, 0, com.gardelio.bassbooster3d.R.string.audio_context_menu_track_info);
            }
            else {
                // A null item gets a generic header and no track info entry, but can still get the
                // sound and share entries.
                menu.setHeaderTitle(com.gardelio.bassbooster3d.R.string.audio_context_menu_title);
            }

            // Ringtone assignment also requires telephony hardware; setAsSound checks this again
            // and refuses with a toast.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MenuGroup.SET_AS_RINGTONE, viewPosition, 0, com.gardelio.bassbooster3d.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MenuGroup.SET_AS_NOTIFICATION, viewPosition, 0, com.gardelio.bassbooster3d.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MenuGroup.SET_AS_ALARM, viewPosition, 0, com.gardelio.bassbooster3d.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MenuGroup.SHARE, viewPosition, 0, com.gardelio.bassbooster3d.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio158097_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.gardelio.bassbooster3d.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected boolean isParentReachable()
    {
        return libraryParentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Return from the system write-settings screen. The decision uses canWriteSettings rather than
     * resultCode. A grant moves on to the storage permission step only when both pending values
     * are set; a denial clears them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == RC_WRITE_SETTINGS_REQUIRED) {
            if (canWriteSettings()) {
                // write settings permission has been granted
                // continue with any pending write settings actions
                if (pendingRequestType != -1 && pendingTrack != -1) {
                    // request storage permission
                    requestStoragePermission(pendingRequestType, pendingTrack);
                }
            }
            else {
                // write settings has been denied, abandon any pending write settings actions
                pendingRequestType = -1;
                pendingTrack = -1;
            }
        }
        // Codes other than RC_WRITE_SETTINGS_REQUIRED still reach the superclass, and so does this
        // one after being handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches the music control buttons by view id; the ids and listeners are wired in
        // onCreate.
        if (v != null) {
            int id = v.getId();

            if (id == com.gardelio.bassbooster3d.R.id.play) {
                if (audioService != null) {
                    // Play first makes this activity's list the service's list, then starts at its
                    // current index (0 when there is no list).
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.gardelio.bassbooster3d.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.gardelio.bassbooster3d.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == com.gardelio.bassbooster3d.R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == com.gardelio.bassbooster3d.R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == com.gardelio.bassbooster3d.R.id.prev) {
                // When the service plays this list, prev asks the service. Otherwise only the
                // local index moves and rows redraw, and no playback starts.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.gardelio.bassbooster3d.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    // Same split as prev: local next uses AdvanceReason.MANUAL, which the playlist
                    // may treat differently from an automatic advance.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.gardelio.bassbooster3d.R.id.indicator_shuffle) {
                PlaylistOrder mode = getShuffleMode();
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the toggle always has
                // exactly two states.
                if (mode == PlaylistOrder.SEQUENTIAL) {
                    mode = PlaylistOrder.SHUFFLE;
                    setShuffleMode(mode, getString(com.gardelio.bassbooster3d.R.string.audio_shuffle_is_on));
                }
                else {
                    mode = PlaylistOrder.SEQUENTIAL;
                    setShuffleMode(mode, getString(com.gardelio.bassbooster3d.R.string.audio_shuffle_is_off));
                }
            }
            else if (id == com.gardelio.bassbooster3d.R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                // naming each new mode.
                switch (mode) {
                    case OFF:
                        mode = RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(com.gardelio.bassbooster3d.R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        mode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(com.gardelio.bassbooster3d.R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        mode = RepeatMode.OFF;
                        setRepeatMode(mode, getString(com.gardelio.bassbooster3d.R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set in onCreateItemContextMenu, not a resource id. The
        // value -1 is handed to the superclass.
        int pos = item.getItemId();
        String path;
        if (pos == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        AudioItem selected;
        switch (groupId) {
            // Sound assignment is a chain: the write-settings permission (needed from API 23)
            // comes first, then the storage permission, and both routes end in setAsSound with the
            // same track.
            case MenuGroup.SET_AS_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RC_SET_RINGTONE_READ, pos);
                    }
                    else {
                        requestWriteSettingsPermission(RC_SET_RINGTONE_READ, pos);
                    }
                }
                break;
            case MenuGroup.SET_AS_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RC_SET_NOTIFICATION_READ, pos);
                    }
                    else {
                        requestWriteSettingsPermission(RC_SET_NOTIFICATION_READ, pos);
                    }
                }
                break;
            case MenuGroup.SET_AS_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RC_SET_ALARM_READ, pos);
                    }
                    else {
                        requestWriteSettingsPermission(RC_SET_ALARM_READ, pos);
                    }
                }
                break;
            case MenuGroup.SHARE:
                // The share text comes from describeTrack, with the app name in the listening_to
                // format as a fallback. A missing playlist or item shows a toast and sends
                // nothing.
                if (shareAllowed) {
                    Intent intent = null;
                    String report = "";
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(pos);
                        if (item1 != null) {
                            report = describeTrack(item1);
                            if (report.length() == 0) {
                                report = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, report);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case MenuGroup.TRACK_INFO:
                if (playlist != null) {
                    selected = playlist.getItem(pos);
                    if (selected != null) {
                        // showDialog(3) opens the spinner, and its onPrepareDialog starts the
                        // lookup for pendingItem.
                        selected.type.isLiveStream();
                        pendingItem = selected;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Both groups start the chosen track immediately.
            case MenuGroup.PLAY_NOW:
            case MenuGroup.PLAY_NEXT:
                playTrackAt(pos);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case MenuGroup.PAUSE:
                // Pause acts only when the chosen row is the current track of the list the service
                // is playing. Autoplay is switched off before the pause action is sent.
                if (audioService != null && playlist != null) {
                    boolean saved = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    if (saved) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case MenuGroup.STOP:
                if (audioService != null && playlist != null) {
                    boolean saved = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    if (saved) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // For the service's current track, playback seeks to 0 and any cached progress is
            // reset. For other rows, only the cached progress is reset, which needs a bound cache
            // service. Rows redraw only when something was reset.
            case MenuGroup.START_FROM_BEGINNING:
                if (audioService != null && playlist != null) {
                    boolean saved = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            path = playlist.getUri(pos);
                            cacheService.setProgress(path, 0);
                        }
                        saved = true;
                    }
                    else if (cacheService != null) {
                        path = playlist.getUri(pos);
                        cacheService.setProgress(path, 0);
                        saved = true;
                    }
                    if (saved) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MenuGroup.DELETE_CACHE:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(pos);
                    if (item1 != null) {
                        // A bound cache service deletes directly; otherwise the same request goes
                        // to AudioCacheService as a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteItem(item1.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.gardelio.bassbooster3d.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI", item1.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            case MenuGroup.CACHE_DOWNLOAD:
                if (playlist != null) {
                    selected = playlist.getItem(pos);
                    // Only cacheable items that are not live streams are downloaded; the intent
                    // path sets AUTOPLAY false.
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(selected.uri);
                        } else {
                            Intent startIntent = new Intent("com.gardelio.bassbooster3d.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI", selected.uri);
                            startIntent.putExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;

            // Downloads a track and plays it when the download finishes. A PLAY intent for this
            // list and position is wrapped in a PendingIntent and handed to the cache service. The
            // play intent carries another PendingIntent that reloads this playlist's file, so
            // playback can start even after this screen is gone.
            case MenuGroup.CACHE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    selected = playlist.getItem(pos);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep the two PendingIntents
                        // apart; equal intents created with the same request code would resolve to
                        // the same PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String title = selected.title;
                        Intent streamIntent = new Intent("com.gardelio.bassbooster3d.audio.action.PLAY", null, this, AudioService.class);
                        streamIntent.putExtra("com.gardelio.bassbooster3d.extra.TRACK_INDEX", pos);
                        streamIntent.putExtra("com.gardelio.bassbooster3d.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            streamIntent.putExtra("com.gardelio.bassbooster3d.extra.PLAYLIST_ID", p.id);
                        }
                        streamIntent.putExtra("com.gardelio.bassbooster3d.extra.PLAYLIST_MANAGER_PREFIX", Audio158097_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            streamIntent.putExtra("com.gardelio.bassbooster3d.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio158097_PlaylistManager.createLoadIntent(this, "Audio158097_playlist.json");
                        int loadRequestCode = IdGenerator.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                        streamIntent.putExtra("com.gardelio.bassbooster3d.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingResult = PendingIntent.getService(this, requestCode, streamIntent, 0);
                        // A null PendingIntent stops the download request and shows a toast, and
                        // the menu event still counts as handled.
                        if (pendingResult == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            cacheService.download(selected.uri, false, true, pendingResult);
                        }
                        else {
                            Intent startIntent = new Intent("com.gardelio.bassbooster3d.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI", selected.uri);
                            startIntent.putExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY", true);
                            startIntent.putExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY_INTENT", pendingResult);
                            startService(startIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case MenuGroup.CACHE_CANCEL:
                if (playlist != null && cacheService != null) {
                    selected = playlist.getItem(pos);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every recognised group reports the event as handled, even when a precondition made it do
        // nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Receivers registered in onStart use this manager, so all broadcasts stay inside the app
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean firstRun = false;

        setToolbarTitle(R.string.Audio158097_activity_title);

        // The music controls are inflated into the stub at runtime. With NO_ID, the inflated root
        // keeps the id from its own layout.
        ViewStub v = (ViewStub) findViewById(com.gardelio.bassbooster3d.R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(com.gardelio.bassbooster3d.R.layout.music_controls);
            v.setInflatedId(View.NO_ID);
            View music = v.inflate();
            if (music == null) {
                v.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields that updatePlayPauseButtons also fills lazily, so this
        // lookup is skipped when they are already set.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.gardelio.bassbooster3d.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.gardelio.bassbooster3d.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        View btn = findViewById(com.gardelio.bassbooster3d.R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(com.gardelio.bassbooster3d.R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(com.gardelio.bassbooster3d.R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(com.gardelio.bassbooster3d.R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The RecyclerView is required here: it is dereferenced right away, and the adapter is
        // attached later by refreshList.
        recyclerView = (RecyclerView) findViewById(com.gardelio.bassbooster3d.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(Audio158097.this);
        }

        // Restores the info dialog, lookup and refresh flags. firstRun turns true when info was
        // showing or a lookup was pending, and that later makes the playlist load with maximum age
        // 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            firstRun = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                firstRun = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                // setTrackTitle both restores statusText and shows it, if the title view exists
                // yet.
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }

        // get autoplay track from intent
        Intent intent = getIntent();
        // autoPlayTrack stays -1 without the extra; it is consumed by onServiceConnected or
        // refreshList.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        refreshPending = false;

        // When the manager is not already loading or expanding, the list is either requested from
        // it (expandable arrays) or built directly from resources and shown. When it is busy, its
        // broadcasts will deliver the list.
        if (!Audio158097_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio158097_track_types, R.array.Audio158097_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;
                // 0 while restoring track info, otherwise one day in milliseconds.
                long maxAge = (showingTrackInfo || firstRun) ? 0L : 86400000L;
                loadPlaylistService(maxAge);
            }
            else {
                Playlist.Builder b = new Playlist.Builder(this);
                b.name = "Audio158097/playlist_628205_617121_158097";
                b = b.fromResources(this, R.array.Audio158097_track_files, R.array.Audio158097_track_titles, R.array.Audio158097_track_descriptions, R.array.Audio158097_track_types);
                b.expandMode = Playlist.ExpandMode.AUTOMATIC;
                b.order = getShuffleMode();
                b.repeatMode = getRepeatMode();
                b.ownerClassName = getClass().getName();
                playlist = b.build();
                refreshList();
            }
        }
        else {
            // A fresh launch recomputes the flags; a recreation keeps the restored ones. A running
            // expansion restarts the refresh animation.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio158097_track_types, R.array.Audio158097_track_files);
            if (Audio158097_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(com.gardelio.bassbooster3d.R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme read the tint from the toolbar theme attribute instead of a
        // swatch color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The info dialog's views are filled later by onPrepareDialog on every show. OK and
            // cancel both clear showingTrackInfo so a recreation does not reopen it.
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.gardelio.bassbooster3d.R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

                AlertDialog dialog = builder.create();
                return dialog;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                // Cancelling the spinner stops the lookup and removes the dialog, so the next
                // showDialog(3) builds a fresh one. The fields are cleared only when a task is
                // running.
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return d;
            }


            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.gardelio.bassbooster3d.R.menu.audio_list_options_menu, menu);
        // The share item is either forced into the toolbar with its icon or removed from the
        // inflated menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(com.gardelio.bassbooster3d.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.gardelio.bassbooster3d.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.gardelio.bassbooster3d.R.id.share);
        }

        // The refresh item is kept only for expandable lists. An animation requested earlier
        // through startProgress starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.gardelio.bassbooster3d.R.id.refresh);
            if (startProgress) {
                updateRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.gardelio.bassbooster3d.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(com.gardelio.bassbooster3d.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so it cannot post into a destroyed activity's dialogs.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case com.gardelio.bassbooster3d.R.id.refresh: {
                // The list position and player state are saved before the list is rebuilt from
                // resources by the manager.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Repeat entries need a playlist; without one they stay unhandled and go to the
            // superclass.
            case com.gardelio.bassbooster3d.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case com.gardelio.bassbooster3d.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case com.gardelio.bassbooster3d.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case com.gardelio.bassbooster3d.R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case com.gardelio.bassbooster3d.R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            // Shuffle entries change the mode but leave handled false, so the superclass also
            // receives the item and its answer becomes the return value.
            case com.gardelio.bassbooster3d.R.id.shuffle_mode_on:
                setShuffleMode(PlaylistOrder.SHUFFLE, null);
                break;

            case com.gardelio.bassbooster3d.R.id.shuffle_mode_off:
                setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
                break;

            case com.gardelio.bassbooster3d.R.id.share: {
                String s = "";
                String title = "";
                // When the service has a track loaded, the share text uses its now-playing text
                // (unless it is the no_track text) plus a shareable uri. Otherwise it describes
                // this list's current item. An empty result falls back to the app name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            s = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUrl()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += item1.uri;
                    }
                }
                else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            s = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }
                if (s.length() == 0)
                    s = getString(R.string.listening_to, AppInfo.getAppName(Audio158097.this, accentColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        else
            return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved on every pause so the next refreshList can scroll back to the same row.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Fills the info dialog from the trackInfo* fields. Each section's heading, divider
            // and text are hidden together when its value is empty, and an empty title shows
            // track_has_no_title.
            case DIALOG_TRACK_INFO: {
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView tv = (TextView) trackInfoView.findViewById(com.gardelio.bassbooster3d.R.id.title_text);
                if (tv != null) {
                    CharSequence s = trackInfoTitle;
                    if (s == null || s.length() == 0) {
                        s = getString(R.string.track_has_no_title);
                    }
                    tv.setText(s);
                }
                View heading = trackInfoView.findViewById(com.gardelio.bassbooster3d.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.gardelio.bassbooster3d.R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(com.gardelio.bassbooster3d.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(com.gardelio.bassbooster3d.R.id.album_heading);
                line = trackInfoView.findViewById(com.gardelio.bassbooster3d.R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(com.gardelio.bassbooster3d.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(com.gardelio.bassbooster3d.R.id.year_heading);
                line = trackInfoView.findViewById(com.gardelio.bassbooster3d.R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(com.gardelio.bassbooster3d.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(com.gardelio.bassbooster3d.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.gardelio.bassbooster3d.R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(com.gardelio.bassbooster3d.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(com.gardelio.bassbooster3d.R.id.description_heading);
                line = trackInfoView.findViewById(com.gardelio.bassbooster3d.R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(com.gardelio.bassbooster3d.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(com.gardelio.bassbooster3d.R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so it runs after the dialog's pending layout;
                            // this restores the offset saved in onSaveInstanceState.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Three lookup paths. A live stream is fetched with ListingTask unless its uri
                // equals lastBadHtml, in which case empty info is shown at once. An asset is read
                // with AssetMetadataTask from an opened file descriptor. Any other uri goes to
                // CacheTask. Results come back through the listener or callback objects built with
                // this activity.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingItem = item;
                            ListingTask t = new ListingTask(new Audio158097_TrackLoadListener(this, item));
                            pendingTask = t;
                            t.execute(new String[] { item.uri });
                            break;
                        }
                        showTrackInfo(item, TrackInfo.empty());
                        break;
                    }
                    pendingItem = item;
                    if (item.isAsset()) {
                        AssetMetadataTask t = new AssetMetadataTask(new Audio158097_TrackInfoCallback(this, item));
                        pendingTask = t;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path: folder "audio"
                            // and uri "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            t.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio158097_TrackInfoRunnable(this, item));
                            }
                        }
                        break;
                    }
                    else {
                        CacheTask t = new CacheTask(new Audio158097_TrackInfoCallback(this, item));
                        pendingTask = t;
                        t.execute(new String[] { item.uri });
                        break;
                    }
                }
                else {
                    // A missing pendingItem, for example after the lookup was cancelled, removes the
                    // spinner and says that no track info could be had.
                    if (handler != null) {
                        handler.post(new Audio158097_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the current mode; repeat modes outside the three
        // known ones check the "off" entry.
        MenuItem item = menu.findItem(com.gardelio.bassbooster3d.R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                PlaylistOrder mode = getShuffleMode();
                int id = com.gardelio.bassbooster3d.R.id.shuffle_mode_on;
                if (mode == PlaylistOrder.SEQUENTIAL)
                    id = com.gardelio.bassbooster3d.R.id.shuffle_mode_off;
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(com.gardelio.bassbooster3d.R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                RepeatMode mode = getRepeatMode();
                int id = com.gardelio.bassbooster3d.R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = com.gardelio.bassbooster3d.R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = com.gardelio.bassbooster3d.R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = com.gardelio.bassbooster3d.R.id.repeat_mode_single;
                        break;
                    default:
                        id = com.gardelio.bassbooster3d.R.id.repeat_mode_off;
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to requestStoragePermission. A grant sets pendingTrack as the sound type that matches
     * the request code. Other codes go to the superclass, and the pending values are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RC_SET_RINGTONE_READ:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RC_SET_NOTIFICATION_READ:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RC_SET_ALARM_READ:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists refresh here: an EXPANDED status re-expands, and a SAVED status
        // reloads the file with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio158097_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a lookup runs; a restore then reopens the spinner path
        // with firstRun set.
        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read only while the dialog shows; otherwise no scroll key is
        // written and the restore defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(com.gardelio.bassbooster3d.R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, startProgress);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a preference change made elsewhere applies when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if (!serviceBound && !serviceBinding) {
            // Marked as binding before the call, so a second onStart or playTrackAt does not bind
            // twice. BIND_AUTO_CREATE creates the service if it is not running.
            serviceBinding = true;
            Intent startIntent = new Intent("com.gardelio.bassbooster3d.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.gardelio.bassbooster3d.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, keeping the pairs balanced.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardelio.bassbooster3d.broadcast.STATE_CHANGED");
                    filter.addAction("com.gardelio.bassbooster3d.broadcast.NOW_PLAYING_TEXT_CHANGED");
                    filter.addAction("com.gardelio.bassbooster3d.broadcast.POSITION_CHANGED");
                    filter.addAction("com.gardelio.bassbooster3d.broadcast.TRACK_CHANGED");
                    filter.addAction("com.gardelio.bassbooster3d.broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardelio.bassbooster3d.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardelio.bassbooster3d.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardelio.bassbooster3d.Audio158097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardelio.bassbooster3d.Audio158097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardelio.bassbooster3d.Audio158097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardelio.bassbooster3d.Audio158097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardelio.bassbooster3d.Audio158097.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before onServiceConnected runs, this shows what the current audioService reference
        // allows, which without a service is the idle no-track state.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The list is saved on stop unless the manager is already saving or expanding, so two
        // saves do not overlap.
        if (playlistExpandable && !Audio158097_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in progress. audioService is kept as a reference,
            // and onDestroy clears it.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are cleared so the next start looks them up again; refreshPlaybackUi
        // and setTrackTitle do that lazily.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int themeTextColor)
    {
        // -1 means the swatch gave no background color, so only the text tint is applied.
        if (toolbarBgColor != -1) {
            toolbarColor = toolbarBgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(com.gardelio.bassbooster3d.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(themeTextColor);
    }

    // Nothing to do when the user leaves the activity
    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    {
        setContentView(com.gardelio.bassbooster3d.R.layout.audio_main);
    }

    /**
     * Sets tintColor from the given text color, or from the toolbar theme's primary text color
     * when given -1. dimColor is derived from the theme's secondary text color relative to that
     * tint. Transport controls and time labels get the tint, and the shuffle and repeat indicators
     * get the dim color until their update methods run.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int colorsAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (colorsAttr != 0) {
                Context themed = ThemeUtils.createThemedContext(this, colorsAttr);
                tintColor = ThemeUtils.getPrimaryTextColor(themed);
            }
        }
        else {
            tintColor = textColor;
        }
        dimColor = tintColor;

        int colorsAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (colorsAttr != 0) {
            Context themed = ThemeUtils.createThemedContext(this, colorsAttr);
            dimColor = ThemeUtils.getSecondaryTextColor(themed, tintColor);
        }
        View view = findViewById(com.gardelio.bassbooster3d.R.id.play);
        if (view != null) {
            ((ImageView)view).setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(com.gardelio.bassbooster3d.R.id.pause);
        if (view != null) {
            ((ImageView)view).setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(com.gardelio.bassbooster3d.R.id.track_title);
        if (view != null) {
            ((TextView)view).setTextColor(tintColor);
        }
        view = findViewById(com.gardelio.bassbooster3d.R.id.time_current);
        if (view != null) {
            ((TextView)view).setTextColor(tintColor);
        }
        view = findViewById(com.gardelio.bassbooster3d.R.id.prev);
        if (view != null) {
            ((ImageView) view).setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(com.gardelio.bassbooster3d.R.id.next);
        if (view != null) {
            ((ImageView) view).setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(com.gardelio.bassbooster3d.R.id.indicator_shuffle);
        if (view != null) {
            ((ImageView) view).setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(com.gardelio.bassbooster3d.R.id.indicator_repeat);
        if (view != null) {
            ((ImageView) view).setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(com.gardelio.bassbooster3d.R.id.time_total);
        if (view != null) {
            ((TextView) view).setTextColor(tintColor);
        }
    }

    /**
     * The index is set on the list even when the adapter has no item at that position. Playback
     * starts only for an item the adapter returns and a non-null service.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.gardelio.bassbooster3d.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Clearing titleView makes the next setTrackTitle look the view up again.
                titleView = null;
                // With no live binding, the play intent itself is used to bind, and
                // onServiceConnected then refreshes the UI. Otherwise the UI refreshes at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Hands one track to SetRingtoneService as the sound type what. It requires mounted external
     * storage and a valid item; live streams are refused, and so is a ringtone on a device without
     * telephony. Each refusal shows a toast that names the sound type.
     */
    private void setAsSound(final int position, int what) {
        Playlist p = playlist;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (p != null) {
                AudioItem item = null;
                if (p.isValidIndex(position)) {
                     item = p.getItem(position);
                 }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(what));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasTelephony() && what == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.gardelio.bassbooster3d.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.gardelio.bassbooster3d.SetRingtoneService.AUDIO_FOLDER", p.folder);
                    i.putExtra("com.gardelio.bassbooster3d.SetRingtoneService.RINGTONE_TYPE", what);
                    startService(i);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(what));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.gardelio.bassbooster3d.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Applies the order to this activity's list and to the service's list. The service list is
     * reshuffled only when it does not already share its order with this list, so a shared list is
     * shuffled once. The mode is then committed to preferences synchronously.
     */
    private void setShuffleMode(PlaylistOrder mode, String toastMsg) {
        AudioService service = audioService;

        Playlist p = playlist;
        boolean haveOne = (p != null);
        if (haveOne) {
            p.order = mode;
            if (mode == PlaylistOrder.SHUFFLE) {
                p.shuffle();
            }
        }
        if (service != null) {
            p = service.getPlaylist();
        }
        else {
            p = null;
        }
        haveOne = (p != null);
        if (haveOne) {
            p.order = mode;
            if (mode == PlaylistOrder.SHUFFLE) {
                if (playlist == null || !p.sharesOrderWith(playlist)) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SETTINGS_PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private String getSoundTypeName(int what) {
        int resId;
        switch (what) {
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
                // Only the three RingtoneManager types have names; any other value throws, which
                // setAsSound's toast paths would propagate.
                throw new IllegalArgumentException("Invalid type: " + what);
        }

        return getString(resId);
    }

    /**
     * Resyncs the whole player area from the service. The seek bar is looked up again on every
     * call and is required: a layout without one changes nothing.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(com.gardelio.bassbooster3d.R.id.seekbar);
        if (seekBar == null) return;

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                // keep scrubber synchronized
                seekBar.setMax(audioService.getDuration());
                boolean needStatus = titleView == null || statusText == null;
                // The title is fetched from the service only when the view is not cached yet, no
                // status is stored, or the status is the no_track text, so an error message is not
                // overwritten.
                if (needStatus || statusText.equals(getString(R.string.no_track))) {
                    String status = audioService.getNowPlayingText();
                    setTrackTitle(status);
                }
                String position = "";
                int pos = audioService.getCurrentPosition();
                // A position or duration of -1 is shown as 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    position = TimeFormatter.format(pos);
                }
                else {
                    seekBar.setProgress(0);
                    position = "0:00";
                }
                setCurrentTimeText(position);
                String total = "";
                int duration = audioService.getDuration();
                if (duration != -1) {
                    total = TimeFormatter.format(duration);
                }
                else {
                    total = "0:00";
                }
                setTotalTimeText(total);
                // progressUpdater keeps the bar moving once a second only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean userChanged) {
                    // Only user drags seek, and only when the service plays this list; otherwise
                    // just the time label follows the thumb.
                    if (userChanged) {
                        if (audioService != null) {
                            boolean isSamePlaylist = isPlayingThisPlaylist();
                            if (isSamePlaylist) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            boolean isPlaying = (audioService.isPlaying());
            updatePlayPauseButtons(isPlaying);

        }
        else {
            // With no service, or a service on another list, the controls reset to an idle,
            // disabled state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        }
    }

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until currentTimeView has been looked up; each tick flips between
            // visible and invisible.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service reports playing, and stops by not reposting.
     * A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.gardelio.bassbooster3d.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setTrackTitle(String s) {
        // statusText is updated even when no title view exists, so onSaveInstanceState and later
        // comparisons see the latest text.
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.gardelio.bassbooster3d.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    private boolean isDifferentFromLastHtml(String index) {
        // A null uri counts as not different, so that item skips the live-stream lookup. For
        // example, uri "u" with lastBadHtml "u" returns false.
        return (index != null && !index.equals(lastBadHtml));
    }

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

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 no special permission exists, so writing is treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * First step of setting a sound on API 23 and later. It records the pending request and, on
     * OK, opens the system write-settings screen for this package; onActivityResult continues from
     * there with RC_WRITE_SETTINGS_REQUIRED.
     */
    private void requestWriteSettingsPermission(final int typeKey, final int trackIndex) {
        pendingRequestType = typeKey;
        pendingTrack = trackIndex;
        String s = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener oc = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.gardelio.bassbooster3d"));
                        startActivityForResult(intent, RC_WRITE_SETTINGS_REQUIRED);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrack = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrack = -1;
            }
        };
        showConfirmDialog(s, oc, cl);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing this list; exactly one of the two buttons is
        // visible after each call.
        boolean play = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.gardelio.bassbooster3d.R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.gardelio.bassbooster3d.R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView image = (ImageView) findViewById(com.gardelio.bassbooster3d.R.id.indicator_repeat);
        int filterColor;
        if (image != null) {
            // OFF is dimmed with the plain repeat icon, ONE_TRACK is tinted with the repeat-one
            // icon, and ALL_TRACKS ends tinted with the plain icon.
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(com.gardelio.bassbooster3d.R.drawable.ic_repeat_black_24dp));
                    filterColor = dimColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(com.gardelio.bassbooster3d.R.drawable.ic_repeat_one_black_24dp));
                    filterColor = tintColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(com.gardelio.bassbooster3d.R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    filterColor = tintColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(com.gardelio.bassbooster3d.R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(RepeatMode mode, String toastMsg) {
        // The mode goes to the service, the list, the indicator and preferences, in that order,
        // and a toast follows only when a message was given.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SETTINGS_REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * One listener serves both buttons, so callers tell them apart by the which value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Ends a lookup. The pending fields clear at once, and the handler then swaps the spinner for
     * the info dialog. Non-empty info appends the song title after two line separators and builds
     * the status, listener and bitrate lines. Empty info, compared by reference with
     * TrackInfo.empty(), shows only the item title. Artist, album and year are always blank here.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String separator = System.getProperty("line.separator");
                    if (info != null && info != TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        String title = info.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle += separator + separator + title;
                        }
                        trackInfoShoutcast = "";
                        trackInfoShoutcast += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += separator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += separator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += separator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
        return;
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
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Drops the previous dialog 2, so the next showDialog(2) shows fresh views.
     */
    void refreshClipViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    private void stopBlinking() {
        // Stopping also forces the time label visible, so a pause that ended mid-blink never
        // leaves it hidden.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateShuffleIndicator(PlaylistOrder mode) {
        ImageButton image = (ImageButton) findViewById(com.gardelio.bassbooster3d.R.id.indicator_shuffle);
        int filterColor;
        if (image != null) {
            // SHUFFLE keeps the current drawable and only switches the filter to the tint.
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(com.gardelio.bassbooster3d.R.drawable.ic_shuffle_black_24dp));
                    filterColor = dimColor;
                    break;
                case SHUFFLE:
                    filterColor = tintColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(com.gardelio.bassbooster3d.R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same precedence as getShuffleMode, with OFF as the stored default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String s = prefs.getString(SETTINGS_REPEAT_MODE_KEY, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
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
     * The stored preference wins, defaulting to SEQUENTIAL. A stored name that is not a
     * PlaylistOrder makes valueOf throw. The playlist and service fallbacks apply only when
     * getActivityPreferences returns null.
     */
    private PlaylistOrder getShuffleMode() {
        PlaylistOrder order = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String s = prefs.getString(SETTINGS_PLAYLIST_MODE_KEY, PlaylistOrder.SEQUENTIAL.name());
            order = PlaylistOrder.valueOf(s);
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            }
            else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            }
            else {
                order = PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Saves the first fully visible row (0 when none) to the activity-private preferences, and for
     * a list also its playback state name and current index; refreshList reads the row back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SETTINGS_LIST_INDEX_KEY, first);

                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.state;
                        editor.putString(SETTINGS_PLAYER_STATE_KEY, state.name());
                        int index = playlist.getCurrentIndex();
                        editor.putInt(SETTINGS_CURRENT_TRACK_KEY, index);
                    }

                    editor.commit();
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance, so calls go straight to the
            // object in the same process.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service already paused on this list resumes the blinking time at once.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist apl = audioService.getPlaylist();
                // A service with no list or an empty list takes ours. A service on the same
                // playlist gives us its instance instead, so index and state are shared and the
                // adapter switches to it.
                if (apl == null || apl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(apl)) {
                    playlist = apl;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter a = (AudioListAdapter) recyclerView.getAdapter();
                    if (a != null) {
                        a.setPlaylist(apl);
                    }
                }
                // A pending autoplay track or refresh start runs now that the service can take it;
                // each is consumed once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            PlaylistOrder order = getShuffleMode();
            updateShuffleIndicator(order);
            RepeatMode m = getRepeatMode();
            updateRepeatIndicator(m);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Only the flag clears; audioService keeps the old reference until onDestroy.
            serviceBound = false;

        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder b = (ServiceBinder) service;
            cacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;
            // Selects one cache file and then loads this screen's cache data through the same
            // service.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadCache("Audio158097_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            boundCache = null;

        }
    };

    private boolean cacheFileExists(String path) {
        // True only with a bound cache service and a non-empty path whose file exists at the
        // service's item path.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Reconciles cache records with the files on disk and with playback, off the main thread. The
     * activity field must be set before execute. It returns whether any record changed, and
     * onPostExecute then redraws the rows unless the task was cancelled.
     */
    final class PlaylistCacheSync extends AsyncTask {
        Audio158097 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = activity.playlist;
            boolean refresh = false;

            if (current != null && activity.cacheService != null) {
                boolean autoCache = NetworkUtils.isCacheAllowed();
                boolean queuedDownload = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // isCurrent is used only together with samePlaylist.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    refresh = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    // A record marked downloaded is unmarked when caching is not
                                    // allowed or its file is gone.
                                    if (!(autoCache && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemSaved(path, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when downloads are allowed. Items
                                // still marked playing or streaming that are not the current track
                                // become STOPPED.
                                if (queuedDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // The current track's record follows the service: streaming, playing
                            // or paused. A service that is neither playing nor paused leaves the
                            // record as it is.
                            if (samePlaylist && isCurrent) {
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
                                activity.cacheService.setItemStatus(path, newState);
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; the playback states are left
                    // unchanged.
                    int count = activity.playlist.size();
                    refresh = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.cacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    if (autoCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemSaved(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(refresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * The manager reads the static current playlist, so it is set before the SAVE intent starts
     * the service.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.gardelio.bassbooster3d.Audio158097.PlaylistManager.action.SAVE", null, this, Audio158097_PlaylistManager.class);
        i.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME", "Audio158097_playlist.json");
        Audio158097_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * The gate used throughout: a bound service whose list is the same playlist as the one shown
     * here.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Rebuilds the list from the resource arrays. An empty template with the current modes is
     * placed in the manager, the array ids are passed by intent, and the manager saves afterwards
     * and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent("com.gardelio.bassbooster3d.Audio158097.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio158097_PlaylistManager.class);
        Playlist.Builder b = new Playlist.Builder(this);
        b.name = "Audio158097/playlist_628205_617121_158097";
        b.expandMode = Playlist.ExpandMode.AUTOMATIC;
        b.order = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.ownerClassName = getClass().getName();
        Audio158097_PlaylistManager.setCurrentPlaylist(b.build());

        i.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILES_RES_ID", R.array.Audio158097_track_files);
        i.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio158097_track_titles);
        i.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio158097_track_descriptions);
        i.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio158097_track_types);
        i.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME", "Audio158097_playlist.json");
        i.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        updateRefreshMenu();
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts the refresh animation, or remembers it in startProgress until onCreateOptionsMenu
     * finds the item.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        else {
            startProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgress = false;
    }

    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist so the rows show the new
        // list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, com.gardelio.bassbooster3d.R.layout.audio_list_row_audio158097));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by savePlaybackState is restored, or row 0 when none was saved.
            int index = prefs.getInt(SETTINGS_LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // An autoplay track plays only if the service is stopped, or paused on another list.
            // It is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (!refreshPending) {
                return;
            }
            else {
                // A pending refresh starts track 0 under the same stopped or paused-elsewhere rule
                // as autoplay, and is consumed either way.
                Playlist apl = audioService.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(apl);
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * A fixed file name holding the repeat and shuffle modes. It is distinct from the
     * activity-private getPreferences(MODE_PRIVATE) file that holds the list position and player state.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.gardelio.bassbooster3d.AudioActivity", MODE_PRIVATE);
    }

    private boolean hasTelephony() {
        // With no TelephonyManager, telephony is assumed, so ringtone entries stay offered.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * The first two keys live in the getActivityPreferences file; the last three live in the
     * activity-private getPreferences file.
     */
    static final String SETTINGS_REPEAT_MODE_KEY = "REPEAT_MODE";
    static final String SETTINGS_PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    static final String SETTINGS_LIST_INDEX_KEY = "listIndex";
    static final String SETTINGS_PLAYER_STATE_KEY = "playerState";
    static final String SETTINGS_CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Keys for onSaveInstanceState and their reads in onCreate; the two sets must stay the same.
     */
    static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * Intent extras read in onCreate; only the autoplay track value is kept.
     */
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

}
