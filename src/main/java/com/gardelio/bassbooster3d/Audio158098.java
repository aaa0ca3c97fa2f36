/*
 * Shows a list of audio tracks and drives a separately bound player service through intents,
 * keeping the music controls, list rows and mode icons in step with that service's broadcasts. The
 * playlist is built straight from bundled resource arrays unless those arrays make it expandable.
 * In that case a playlist manager service loads or expands it, and the result comes back through
 * the manager's static current-playlist slot when the PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcast arrives. onStart binds the player and registers three local broadcast receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so the two must stay paired. Shuffle
 * and repeat modes live in a named preferences file, while the scroll position goes to the
 * activity's own preferences. A context menu on each row sets a track as ringtone, notification or
 * alarm sound after permission prompts, shares it, drives downloads and opens a track-info dialog
 * that background tasks fill.
 */
package com.gardelio.bassbooster3d;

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
 * Implements the control-button click listener and the adapter's item-click and context-menu
 * callbacks, which is why refreshAdapter passes this activity three times to the AudioListAdapter
 * constructor.
 */
public class Audio158098 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /** Unused verbose flag */
    private static boolean verbose = true;

    /** Helper for checking whether the parent activity can be reached */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /** Constants */
    private static final String SAVED_POSITION_KEY = "listIndex";
    /**
     * savePosition writes these keys to the activity's own preferences. refreshAdapter reads
     * SAVED_POSITION_KEY back to restore the scroll position.
     */
    private static final String PLAYLIST_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_INDEX_KEY = "currentTrack";

    /** Preference filename */
    private static final String PREFERENCES_NAME = "com.gardelio.bassbooster3d.AudioActivity";

    /** Shared preference for playlist mode (shuffle) */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /** Output filename for downloaded playlists */
    private static final String PLAYLIST_JSON_FILENAME = "Audio158098_playlist.json";

    /** Ring-tone-setting constants */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION_SOUND = 2;
    /**
     * The alarm type is 4, not 3, so the sound-type values differ from the context-menu group ids
     * 1, 2 and 3. setTrackAs and onRequestPermissionsResult translate group 3 into this value.
     */
    private static final int TYPE_ALARM_SOUND = 4;

    /** App index from AppInfo */
    int appIndex = -1;

    /** Saved fields for audio playlist context */
    private int pendingType = -1;
    /**
     * These two fields carry a set-as request across a permission dialog or the system
     * write-settings screen. A value of -1 means nothing is pending. The dialogs, the permission
     * result and a completed setTrackAs reset both fields together.
     */
    private int pendingIndex = -1;

    /** Player type */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast object */
    private Toast toast = null;

    /** Colors matched to toolbar theme */
    private int activeColor = 0xdfffffff;
    /**
     * Both colours start equal and are recomputed by applyThemeColors. activeColor tints the
     * controls and any enabled mode icon, and inactiveColor tints a disabled shuffle or repeat
     * icon.
     */
    private int inactiveColor = 0xdfffffff;

    /** Background color of the music controls */
    private int toolbarColor;

    /** Variables relating to audio player service. */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. It stops onStart from
     * binding twice, and onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean bindPending = false;

    /** Variables related to caching */
    private boolean cacheBound;

    /** If true, ringtone-setting is available for this app */
    private boolean ringtoneAllowed = false;

    /** If true, notification-sound-setting is available for this app */
    private boolean notificationAllowed = false;

    /** If true, alarm-sound-setting is available for this app */
    private boolean alarmAllowed = false;

    /** If true, sharing option is available for this app */
    private boolean shareAllowed = false;

    /** If true, sharing option is visible in the overflow menu */
    private boolean shareOptionVisible = false;

    /** If true, currentTime text will appear to blink when playing */
    private boolean blinkVisible = false;

    /** If true, the track information dialog is visible */
    boolean showingTrackInfo;

    /** Current playlist */
    private Playlist playlist;

    /** Variables relating to current status.
     *  statusText is the name of the current track if playing or paused,
     *  or otherwise it's a message such as "No track" */
    private String statusText;
    /**
     * Views are looked up lazily with findViewById and then cached. playTrack and onStop clear
     * titleView, and onStop clears seekBar, so the next access finds the view in the current
     * layout.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /** Variables relating to cache requests */
    private AudioCacheInterface pendingRequest;
    /**
     * Background task that reconciles cache states; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /** View for track info */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState saves it and
     * onPrepareDialog reapplies it. The strings below hold the dialog text that fillTrackInfo
     * fills in and onCreate restores.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /** Track whose info is being fetched */
    AudioItem pendingItem;

    /** Track info task */
    TrackInfoTask trackInfoTask;

    /** Last stream URL recorded as bad; track info lookups skip it */
    volatile String lastBadHtml;

    /** Variables relating to the playlist manager */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once both the playlist and the player service are ready.
     * onCreate clears it, and the connection callback or refreshAdapter consumes it, whichever
     * runs with both present.
     */
    private boolean pendingAutoPlay;

    /** Auto-play track index */
    private int autoPlayTrack = -1;

    /** Set in onRetainCustomNonConfigurationInstance, cleared in onPause */
    private boolean configChanging;

    /** Display rotation recorded in onCreate */
    private int lastRotation = -1;


    /**
     * The list and its vertical layout manager are set up in onCreate. savePosition stores the
     * first fully visible row through the manager, and refreshAdapter scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;

    /**
     * refreshItem is the options-menu refresh action. It stays null until the menu is built, or
     * when needRefreshAction is false and the item is removed. refreshSpinning records an
     * animation that was requested before the item existed.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;


    /**
     * Process-local broadcast manager. All three receivers are registered and unregistered through
     * it.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * audioService comes from the playerConnection binder and is cleared in onDestroy, and
     * cacheService comes from cacheConnection. Most methods null-check both because either may be
     * absent at any time.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created with the activity. Track-info results are posted through it, so the dialog work runs
     * on the thread that owns the activity's views.
     */
    private final Handler handler = new Handler();

    /** Connection to the audio player service */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service instance. Controls are refreshed right
            // after taking it, so the seek bar and title show whatever the service is already
            // doing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();

            // A paused track of this playlist makes the current-time text blink, matching the
            // Paused branch of AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty playlist that is this list, the service's
            // copy replaces ours, so both share one current index and order. If the service holds
            // nothing, ours is handed over. A non-empty service playlist for a different list is
            // left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    /* Adopt the service's copy when it plays this playlist */
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit auto-play track from the launching intent wins over pendingAutoPlay,
                // and both flags are cleared so the start happens only once. For example, an
                // AutoPlayTrack extra of 2 plays index 2 and then resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, which is
            // why callers still null-check it and compare playlists before acting.
            serviceBound = false;
        }
    };

    /** Connection to the audio cache service */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Selects the shared cache file first and then loads this activity's own cache file,
            // keeping the two calls in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadCache("Audio158098_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Any pending cache request is dropped together with the lost connection.
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /** Toggles the current-time text while paused */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            // Each tick shows the text if blinkVisible is set and hides it otherwise, then flips
            // the flag, so visibility alternates once per tick. stopBlinking forces the text
            // visible again afterwards.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates the seek bar and current time once a second while playing */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            // Reposts itself one second later only while the service reports playing, so the loop
            // ends by itself when playback pauses or stops. A position of -1 is shown as 0:00.
            // This runnable and updateControls are the only places that post it.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

  /*
   * Utility Functions
   */

    /**
     * Get a formatted description of the specified track.
     * @param item    Reference to track item
     * @return A formatted description string of the track, such as
     * "title (artist, album, year)", followed by the URI for remote tracks.
     */
    private String describeTrack(AudioItem item)
    {
        // Starts empty, so an item with neither title nor URI passes an empty argument to the
        // listening_to string. For example, title "Song", artist "A", no album and year "Y" give
        // "Song (A, Y)".
        String listeningTo = "";

        if (item != null) {

            String title = item.title;

            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part holds whichever of artist, album and year are non-empty,
                // joined by ", ". For example, an album "B" alone gives " (B)", and artist "A"
                // with album "B" gives " (A, B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                           title += ", " + album;

                           if (hasYear)
                               title += ", " + year;
                        }
                        else if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // The URI is appended, after a space, only for items that report a shareable URL.
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                listeningTo = title;
            } else {
                // With no title, the bare URI is used when present, and artist, album and year are
                // ignored.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        // The assembled text is passed as the argument of the listening_to string resource.
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Set track-title display
     * @param title Track-title text
     */
    private void setTrackTitle(String title)
    {
        // statusText is stored even when no title view exists. updateControls and
        // AudioServiceReceiver compare it with the no_track string to decide whether to replace or
        // clear the title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Set current-time display
     * @param time Current-time text
     */
    private void setCurrentTime(String time)
    {
        // The view is looked up on first use and cached. If the layout has no such view, the text
        // is dropped without error. setTotalTime below works the same way.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Set total-time display
     * @param time Total-time text
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Get the shared preferences holding the repeat and shuffle modes
     * @return The shared preferences
     */
    private SharedPreferences getPrefs()
    {
        // This named file holds the repeat and shuffle modes, separate from the per-activity
        // preferences that savePosition writes.
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * Get user repeat mode
     * @return RepeatMode value
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Enum valueOf either returns a constant or throws for an unknown name. The fallback chain
        // to the playlist, then the service, then OFF is therefore reached only when no
        // preferences object is returned.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Get user shuffle-mode preference
     * @return PlaylistOrder value
     */
    private Playlist.PlaylistOrder getShuffleMode()
    {
        // Mirrors getRepeatMode: the stored name wins, with the playlist, then the service, then
        // SEQUENTIAL used only when there are no preferences.
        Playlist.PlaylistOrder order = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            order = Playlist.PlaylistOrder.valueOf(
                    prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (order == null) {
            if (playlist != null) {
                return playlist.order;
            }
            if (audioService != null) {
                return audioService.getPlaylistOrder();
            }
            order = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Update the shuffle indicator for the given mode
     * @param order Shuffle mode
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder order)
    {
        // SEQUENTIAL resets the icon and tints it inactive, and SHUFFLE keeps the current icon but
        // tints it active. Any other value reaches default, which applies its own inactive tint
        // and returns early.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (order) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set shuffle mode on this playlist and the player's playlist, and store it
     * @param order   Shuffle mode
     * @param message Toast text, or null for none
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message)
    {
        // Our playlist is reordered first. The service's playlist is then shuffled only when we
        // have no playlist or when sharesOrderWith(playlist) is false, so a list already sharing
        // our order is not shuffled a second time.
        if (playlist != null) {
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE
                    && (playlist == null || !serviceList.sharesOrderWith(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(order);

        // commit writes synchronously, so the stored mode is in place before the toast and before
        // any later getShuffleMode call reads it.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the repeat indicator for the given mode
     * @param mode Repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // ONE_TRACK uses the repeat-one icon, while OFF and ALL_TRACKS share the plain repeat icon
        // and differ only in their final tint.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set repeat mode on the player and this playlist, and store it
     * @param mode    Repeat mode
     * @param message Toast text, or null for none
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service and our playlist get the mode first, then the icon, then the stored
        // preference. getRepeatMode, which reads the preference, returns the new mode after this
        // call.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update both the shuffle and repeat indicators from the stored modes
     */
    private void updateModeIcons()
    {
        // Reads the stored preference modes, not the playlist fields, so the icons follow what the
        // user last chose.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Show a toast, reusing the same toast object
     * @param text Text to show
     */
    private void showToast(String text)
    {
        // A single toast object is reused, so quick mode changes replace the visible text instead
        // of queueing several toasts.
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
     * Save current position and select-alternates status
     */
    private void savePosition()
    {
        // Returns early until onCreate has created the layout manager.
        if (layoutManager == null)
            return;

        // NO_POSITION, for example with an empty list or no fully visible row, is stored as 0, the
        // top of the list.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(SAVED_POSITION_KEY, position);

                // The playlist state and current index are written only when a playlist exists,
                // while the scroll position is written in every case.
                if (playlist != null) {
                    editor.putString(PLAYLIST_STATE_KEY, playlist.state.name());
                    editor.putInt(CURRENT_TRACK_INDEX_KEY, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Test whether we are playing this playlist
     * @return True if we are playing this playlist
     */
    private boolean isPlayingThisPlaylist()
    {
        // False whenever the service or our playlist is missing. Otherwise the answer comes from
        // Playlist.isSamePlaylist against the service's current playlist.
        if (audioService == null)
            return false;

        if (playlist == null)
            return false;

        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns true if the system allows writing audio settings (such
     * as for default ring-tones). This is by default true prior to
     * Android M (API 23); when using Android M or greater, we must request
     * permission to write audio settings.
     *
     * @return True if the OS allows writing audio settings.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Get whether a radio/telephony device may be available. Returns true
     * when the telephony service is unavailable as well.
     *
     * @return False only if the phone type is none
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Start refresh spinning progress bar in option-menu refresh button
     */
    private void startRefreshAnimation()
    {
        /* Start or spin the progress animation in the option menu */
        if (refreshItem != null) {
            /* If in an options menu, start the animation */
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            // Once the action view is expanded the deferred flag is cleared. If the item does not
            // exist yet, onCreateOptionsMenu calls this method again after it finds
            // refreshSpinning set.
            refreshSpinning = false;
        }
        else {
            /* If not in an options menu, set a flag so we know to do
             * animation after menu is created */
            refreshSpinning = true;
        }
    }

    /**
     * Stop refresh spinning progress bar previously started by a call to
     * startRefreshAnimation.
     */
    private void stopRefreshAnimation()
    {
        // The deferred flag is cleared even when there is no menu item, so a menu built later does
        // not start a stale animation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Reset the seek bar and current-time display to zero
     */
    private void resetSeekBar()
    {
        // Finds the seek bar if onStop has cleared it, then zeroes both the bar and the time text.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Start blinking the current-time text
     */
    private void startBlinking()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stop blinking the current-time text and leave it visible
     */
    private void stopBlinking()
    {
        // Blinking stops only once the time view has been found, and the view is then forced
        // visible because the last tick may have hidden it.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Test whether a cached file exists in the cache service's storage
     * @param fileName Cached file name
     * @return True if the file exists
     */
    private boolean cachedFileExists(String fileName)
    {
        // Short-circuits before getItemPath when the service is unbound or the name is null
        // or empty.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Handle request for user to set as ring tone. If the external storage
     * permission has not yet been granted, start prompting process.
     *
     * @param typeFlags Context menu group of the requested type
     * @param position  Track position
     */
    private void setTrackAs(int typeFlags, int position)
    {
        // The request is remembered first, so it survives the asynchronous permission prompt that
        // follows.
        pendingType = typeFlags;
        pendingIndex = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without storage permission, either a rationale dialog or the system prompt is shown and
        // the method returns with the request still pending. The permission request code is the
        // menu group 1, 2 or 3, which onRequestPermissionsResult maps back to a sound type.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The positive button passes pendingType, which equals the
                                // typeFlags just stored, as the request code. Cancel or any other
                                // button abandons the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio158098.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        typeFlags);
            }
            return;
        }

        // Menu groups 1, 2 and 3 map to type values 1, 2 and 4; for example, group 3 starts the
        // service with TYPE_ALARM_SOUND. Any other group starts nothing but still clears the
        // pending request below.
        switch (typeFlags) {
            case 1:
                startRingtoneService(position, TYPE_RINGTONE);
                break;

            case 2:
                startRingtoneService(position, TYPE_NOTIFICATION_SOUND);
                break;

            case 3:
                startRingtoneService(position, TYPE_ALARM_SOUND);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Ask the user to allow writing system settings, then open the
     * system settings screen.
     *
     * @param typeFlags Context menu group of the requested type
     * @param position  Track position
     */
    private void requestWriteSettings(int typeFlags, int position)
    {
        // Stores the request and asks for confirmation. On OK, the system write-settings screen
        // opens with request code 50, and onActivityResult retries setTrackAs if the permission is
        // then granted.
        pendingType = typeFlags;
        pendingIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the system screen show this app's own
                                // write-settings toggle.
                                settingsIntent.setData(Uri.parse("package:com.gardelio.bassbooster3d"));
                                startActivityForResult(settingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Get the display name of a ringtone type
     * @param type TYPE_RINGTONE, TYPE_NOTIFICATION_SOUND or TYPE_ALARM_SOUND
     * @return Display name
     */
    private String getRingtoneTypeName(int type)
    {
        // Accepts only the three TYPE_ values and throws for anything else, so callers must pass
        // the mapped type and not a menu group number.
        int resId;
        switch (type) {
            case TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case TYPE_NOTIFICATION_SOUND:
                resId = R.string.notification_sound;
                break;

            case TYPE_ALARM_SOUND:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Start the service that sets a track as ringtone, notification
     * or alarm sound.
     * @param position Track position
     * @param type     TYPE_RINGTONE, TYPE_NOTIFICATION_SOUND or TYPE_ALARM_SOUND
     */
    private void startRingtoneService(int position, int type)
    {
        // Each check below shows a long toast and returns. Storage must be mounted, a playlist
        // must exist, the position must be valid, the track must not be a live stream, and setting
        // a ringtone needs a telephony-capable device.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        // An out-of-range position gives a null item instead of reaching getItem.
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        else {
            item = null;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Sends the track, the playlist folder and the type to the ringtone service, which runs
        // outside this activity. SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
        // broadcasts.
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.gardelio.bassbooster3d.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("com.gardelio.bassbooster3d.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.gardelio.bassbooster3d.SetRingtoneService.RINGTONE_TYPE", type);
        startService(ringtoneIntent);
    }

    /**
     * Request a load from local storage file.
     * @param maxAge The maximum file age, in milliseconds,
     *               to use if target file already exists.
     */
    private void loadPlaylist(long maxAge)
    {
        // PlaylistManagerReceiver handles the reply: PLAYLIST_LOADED installs the playlist and
        // PLAYLIST_NOT_LOADED falls back to expandPlaylist. Callers pass 86400000 ms, which is 24
        // hours, or 0 from onCreate while track info is being shown or restored.
        Intent loadIntent = new Intent(
                "com.gardelio.bassbooster3d.Audio158098.PlaylistManager.action.LOAD",
                null,
                this,
                Audio158098_PlaylistManager.class);

        loadIntent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        loadIntent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Request the playlist manager to expand and save the playlist.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent(
                "com.gardelio.bassbooster3d.Audio158098.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio158098_PlaylistManager.class);

        // A template playlist with the current modes and this class as owner is placed in the
        // manager's static slot before the EXPAND intent is sent. The refresh animation runs until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        Playlist.Builder builder = new Playlist.Builder(this);
        // Same playlist name as the playlist onCreate builds from resources.
        builder.name = "Audio158098/playlist_628205_617121_158098";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio158098_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio158098_track_files);
        expandIntent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio158098_track_titles);
        expandIntent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio158098_track_descriptions);
        expandIntent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio158098_track_types);
        expandIntent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        expandIntent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Request the playlist manager to save the current playlist.
     */
    private void savePlaylist()
    {
        // The playlist to save is handed over through the manager's static slot, not inside the
        // intent, so the slot must be set before startService.
        Intent saveIntent = new Intent(
                "com.gardelio.bassbooster3d.Audio158098.PlaylistManager.action.SAVE",
                null,
                this,
                Audio158098_PlaylistManager.class);

        saveIntent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        Audio158098_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hand the given playlist to the player, keeping the current track
     * in step with what the player is playing.
     * @param newPlaylist The playlist to hand over
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist. Otherwise the new playlist is handed
        // to the service at the end, unless the branch below returns early.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.empty();

            // If the service's list matches our current playlist, the index search is skipped and
            // only the playback state is copied. If it matches neither our playlist nor the new
            // one, the service is left with its own list.
            if (!serviceList.matches(playlist)) {
                if (!serviceList.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // For example, the service may be at index 4 while its item there is not the one
                // playing. The playing item is then searched for in the new list, first as an item
                // and then by URI, and a match at 2 becomes the new list's current index.
                int index = serviceList.getCurrentIndex();
                if (index == -1
                        || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                    AudioItem itemPlaying = audioService.getCurrentItem();
                    if (itemPlaying != null) {
                        index = newPlaylist.indexOf(itemPlaying);

                        /* If not found, try to match by URI */
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(itemPlaying.uri);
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

            // The new playlist takes over the service's playback state whenever the service had a
            // playlist.
            newPlaylist.state = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Set or update the list adapter, restore the list position and
     * start any pending auto-play.
     */
    private void refreshAdapter()
    {
        // Without a list view there is nothing to fill, and pending auto-play waits for a later
        // call.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later only given the new playlist, which keeps the
        // RecyclerView's existing adapter and scroll state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio158098));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the row that savePosition stored, defaulting to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(SAVED_POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Auto-play waits until both the playlist and the service exist, and flags stay set for a
        // later call otherwise.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. A paused track of this playlist is
                // never restarted here.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no explicit track and no pending request there is nothing to start.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Clears the request once a decision has been made, even if no track was started.
            pendingAutoPlay = false;
        }
    }

    /**
     * Start playing the track at the given position
     * @param position Track position
     */
    private void playTrack(int position)
    {
        // The playlist's current index moves even if nothing can be played, so the list highlight
        // follows the tap.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Nothing is sent to the service unless the adapter returns an item for the position and
        // the service is available.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            // The index travels in the intent, and the service also gets our playlist just before,
            // so the index refers to the list the user tapped.
            playIntent.putExtra("com.gardelio.bassbooster3d.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // If not bound yet, the method binds and returns without updating controls.
            // playerConnection.onServiceConnected then calls updateControls once the binding
            // completes.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Refresh the seek bar, time and title displays and play/pause buttons
     * from the player state.
     */
    private void updateControls()
    {
        // The seek bar is looked up on every call because onStop clears it. A layout without one
        // makes the method do nothing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Controls are live only when the service is playing this playlist. In any other case the
        // bottom branch resets everything to the empty state.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            // The bar's maximum is the track duration, so progress values and seekTo positions
            // share the units that getDuration and getCurrentPosition use.
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when there is no view, no status yet, or the status
                // is still no_track, so a message set by a broadcast is not overwritten.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String currentTime;
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);

                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00 instead of formatting a negative time.
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Starts the one-second progressUpdater loop, which keeps itself going while
                // playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    // Only user drags count. Seeking is sent to the service only while this
                    // playlist is playing, but the time text follows the thumb in either case.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {}
            });

            // Play or pause visibility follows the service's live state.
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Empty state: the bar is disabled and zeroed, the times show 0:00, the title shows
        // no_track and blinking stops.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        // Rows are redrawn so no row keeps a playing highlight.
        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
        if (rvAdapter != null) {
            rvAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Apply the given foreground color to the music controls
     * @param color Foreground color, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int color)
    {
        // A colour of -1 means the colour is taken from the toolbar theme's primary text colour.
        // If the theme attribute is absent, activeColor keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        }
        else {
            activeColor = color;
        }

        // inactiveColor defaults to activeColor and is replaced by the theme's secondary text
        // colour, derived from activeColor, whenever the toolbar theme attribute resolves.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, themeResId), activeColor);
        }

        // Play, pause, previous, next and both time and title views get the active colour. The
        // shuffle and repeat icons start inactive until updateModeIcons tints them.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Shortcut showing confirm dialog
     * @param message The message to display
     * @param clickListener The listener for positive or negative button click
     * @param cancelListener The listener for cancel (back button)
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, so callers switch on the which argument to tell OK
        // from Cancel.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Send UI update for playing/paused state.
     * @param playing   True if playing or buffering
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // A playing service counts only if it is playing this playlist. Exactly one of the play
        // and pause buttons is left visible.
        playing = playing && isPlayingThisPlaylist();

        /* Control play/pause buttons visibility */
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Test whether html is new "bad" html, meaning that a site is currently down
     * @param html The html in question
     * @return True if it is new "bad" html, false otherwise
     */
    private boolean isNewBadHtml(String html)
    {
        // With no bad URL recorded, any non-null value counts as new, and a null value never does.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Fill the track-info fields from a track and its stream metadata
     * @param item Track
     * @param info Stream metadata, or null
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info)
    {
        String shoutcast;
        // Info that is the same reference TrackInfo.empty() returns is treated like null, giving a
        // plain title and no stream section.
        if (info != null && info != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is appended below the track title after a blank line; for
            // example, "Radio" and "Song" become "Radio", an empty line, then "Song".
            trackTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            // The stream section has five lines: online or offline, current and unique listeners,
            // peak listeners, maximum listeners, and bitrate. A non-zero status counts as online.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those rows for
        // tracks shown through this path.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Close the progress dialog and show the track info dialog
     * @param item Track
     * @param info Stream metadata
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        // The fetch is marked finished before the UI work is posted, so a second request can start
        // a new task.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // On the handler thread, the progress dialog (id 3) is removed before the
                    // fields are filled and the info dialog (id 2) is shown. showingTrackInfo must
                    // be true before showDialog, because onPrepareDialog fills the views only
                    // then.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Starts the next track's dialog at the top.
     */
    void removeClipViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The fields now hold the lookup's result, so the lookup is over.
     */
    void addClipViews()
    {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Drops the previous dialog 2, so the next showDialog(2) shows fresh views.
     */
    void refreshClipViews()
    {
        removeDialog(2);
    }

    /**
     * Get the analytics event prefix
     * @return The event prefix
     */
    private static String getEventPrefix()
    {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    /*
     * Class method overrides
     */

    /**
     * Provide activity identification for analytics.
     * @return Activity identification for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The activity's title resource doubles as its analytics name.
        return getString(R.string.
        Audio158098_activity_title);
    }

    /**
     * Provide activity type for analytics.
     * @return The string "Audio"
     */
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
        // The parent candidates come from a string-array resource of activity class names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * This activity is not a detail activity.
     * @return False
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Test whether the parent activity can be reached.
     *
     * @return True if the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker, passing this activity and the "material"
        // argument.
        return (parentReachability.isReachable( this, "material" ));
    }

    /**
     * Get whether or not this activity displays a toolbar at the top
     * of the screen.
     * @return True
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handle the result of the write-settings screen
     * @param requestCode Request code
     * @param resultCode Result code
     * @param data Intent data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write-settings screen opened by requestWriteSettings. If settings became
        // writable and a request is still pending, setTrackAs runs again and may go on to ask for
        // storage permission. Otherwise the request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setTrackAs(pendingType, pendingIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;

        }
        // The superclass still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handle clicks on the music control buttons
     * @param v The view that was clicked
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            // Play hands our playlist to the service and sends the playlist's current index, or 0
            // without a playlist, together with a player type of 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    playIntent.putExtra("com.gardelio.bassbooster3d.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));

                    playIntent.putExtra("com.gardelio.bassbooster3d.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop go to the service regardless of which playlist it is playing.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // While this playlist plays, the service moves to the previous track. Otherwise
                // only the local current index moves and the list is redrawn, without starting
                // playback. Next below works the same way.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                    if (rvAdapter != null) {
                        rvAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                    if (rvAdapter != null) {
                        rvAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
                // toast naming the new state.
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                            getString( R.string.repeating_current_song ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                }
            }

        }
    }



    /**
     * Callback method to give us a chance to set up the context menu view.
     * @param menu     The menu to create.
     * @param position The position of the item that is clicked.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each menu entry encodes its action in the group id and the track position in the item
        // id, and onContextItemSelected decodes both. No entries are added for an invalid
        // position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);

                // Group 6 opens the track-info dialog. It is added only when an item exists, while
                // the sound and share entries below depend only on the permission flags.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony device, mirroring the check in
            // startRingtoneService.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handle selection of a context menu item. The item id holds the
     * track position and the group id the requested action.
     * @param item The selected menu item
     * @return True if handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track position set in onCreateItemContextMenu. An id of -1 marks
        // an item from another menu and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            /* Track info */
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The item is stored before showDialog(3), because onPrepareDialog reads
                    // pendingItem to start the info task.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 go straight to setTrackAs when settings are writable, or to the
        // write-settings prompt first. Each group also rechecks its permission flag, and every
        // group returns true even when nothing happens.
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setTrackAs(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
                return true;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setTrackAs(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
                return true;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setTrackAs(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
                return true;

            // Shares a text description of the chosen row, or shows a toast when there is no
            // playlist or no item.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningTo = describeTrack(audioItem);
                            // If the description is empty, the app name is shared instead.
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Group 11 downloads a cacheable, non-live track and then plays it. A play
            // PendingIntent is built and handed to the cache service to fire when the download
            // completes.
            case 11:
                /* Download, then play */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep the two PendingIntents created
                        // here from being merged with each other or with earlier ones.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.gardelio.bassbooster3d.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.gardelio.bassbooster3d.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.gardelio.bassbooster3d.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.gardelio.bassbooster3d.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.gardelio.bassbooster3d.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio158098_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.gardelio.bassbooster3d.extra.TITLE", title);
                        }

                        // A second PendingIntent lets the player reload this activity's saved
                        // playlist by itself.
                        Intent playlistLoadIntent = Audio158098_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_JSON_FILENAME);
                        playIntent.putExtra("com.gardelio.bassbooster3d.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        // Without the play PendingIntent nothing is downloaded and a toast reports
                        // the error.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with AUTOPLAY and the PendingIntent starts the service.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, playPendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                    "com.gardelio.bassbooster3d.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;

            case 12:
                /* Download */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Group 12 downloads without playing, through the bound service if any,
                        // otherwise through a DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                                "com.gardelio.bassbooster3d.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            case 13:
                /* Cancel download */
                if (playlist != null && cacheService != null) {
                    // Group 13 cancels a download only through a bound cache service, and does
                    // nothing when the service is unbound.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            // Groups 14 and 15 both play the chosen row through playTrack.
            case 14:
            case 15:
                playTrack(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                /* Pause */
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    // Group 16 pauses only if the service is playing this playlist and the chosen
                    // row is its current track.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17:
                /* Stop */
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    // Group 17 stops under the same condition as pause.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 18:
                /* Rewind to start */
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Group 18 seeks to zero only when the row is the current track of the playing
                    // playlist, and resets the stored progress when a cache service is bound. For
                    // any other row, only the stored progress is reset. The list is redrawn only
                    // if something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                        if (rvAdapter != null) {
                            rvAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                /* Delete download */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Group 19 deletes the cached copy through the bound service if any,
                        // otherwise through a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                                "com.gardelio.bassbooster3d.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }


    /**
     * Create activity.
     * @param savedInstanceState Stored instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters below: the controls are inflated and wired, then the list is set up, then
        // saved state is restored, and only then is the playlist loaded or built, because
        // refreshAdapter needs recyclerView and layoutManager.
        super.onCreate(savedInstanceState);

        // The broadcast manager is obtained before anything can register receivers in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio158098_activity_title);

        // The music controls are inflated from a ViewStub, and the stub is hidden if inflation
        // yields nothing.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id given in its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View result = musicControls.inflate();
            if (result == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // All six control buttons send their clicks to onClick, each only if present in the
        // layout.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        /* Get views for recycler view and set up list */
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the list's own size, so layout passes can skip re-measuring it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        /* Store the app index, for later use */
        if (appIndex == -1) {
            appIndex = AppInfo.getAccentColor(this);
        }

        /* Restore track info state */
        boolean restoreTrackInfo;
        // Restores track-info dialog text, refresh and expandability flags, and the title text.
        // These keys must match onSaveInstanceState exactly.
        if (savedInstanceState != null) {
            restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An unfinished info fetch counts as restoring track info, so the playlist load below
            // accepts a file of any age.
            if (pendingItem != null) {
                restoreTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoreTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launching intent may name a track to start once the playlist and service are
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        /* Whether to auto-play the first track once the playlist is ready */
        pendingAutoPlay = false;

        // While the manager is loading or expanding, no new load is started and the playlist
        // arrives later through its broadcast.
        if (!Audio158098_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio158098_track_types,
                    R.array.Audio158098_track_files);

            // An expandable playlist is loaded from PLAYLIST_JSON_FILENAME. The refresh menu
            // action is kept for it.
            if (playlistExpandable) {
                needRefreshAction = true;

                /* Load the playlist from the local file; when track info
                 * is being shown or restored, accept any file age */
                loadPlaylist(!showingTrackInfo && !restoreTrackInfo ?
                        86400000L : 0L);
            }
            else {
                /* Build the playlist from the bundled track resources */
                Playlist.Builder builder = new Playlist.Builder(this);

                builder.name = "Audio158098/playlist_628205_617121_158098";

                // A non-expandable playlist is built at once from four parallel resource arrays of
                // files, titles, descriptions and types, with the stored modes applied.
                builder = builder.fromResources(
                        this,
                        R.array.Audio158098_track_files,
                        R.array.Audio158098_track_titles,
                        R.array.Audio158098_track_descriptions,
                        R.array.Audio158098_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

                builder.order = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshAdapter();
            }
        }
        else {
            // On a fresh start while the manager is busy, expandability is computed here because
            // no saved flag exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio158098_track_types, R.array.Audio158098_track_files);
                needRefreshAction = playlistExpandable;
            }

            /* If the playlist manager is expanding this playlist,
             * start the refresh animation. */
            if (Audio158098_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies the toolbar-theme colours now. onToolbarSwatchReady may override them later.
        applyThemeColors(-1);

    }


    /**
     * Create the managed dialogs: 2 is the track info dialog,
     * 3 the progress dialog shown while getting track info.
     * @return The dialog object.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Id 2 is the track-info dialog and id 3 the progress dialog shown while info is fetched.
        // Any other id goes to the superclass.
        switch (id) {
            case 2:
                // The info view is inflated for each new dialog. onPrepareDialog fills it every
                // time dialog 2 is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and Cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the running info task and removes
                        // the dialog, so the next request creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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
     * Initialize the contents of the Activity's standard options menu.
     * You should place your menu items in to menu.
     * @param menu  The options menu in which you will place your items.
     * @return      Result of the superclass handling.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // The menu is inflated in full, then trimmed: share is pinned as an action or removed, and
        // refresh is kept or removed.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        /* Customize with current share option settings */
        if (shareOptionVisible) {
            /* Set the share button to always display as an action */
            MenuItem shareItem = menu.findItem(R.id.share);
            // Pins share as an always-shown action with the share icon.
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        /* Start refresh animation */
        if (needRefreshAction) {
            // refreshItem is captured here because startRefreshAnimation can only expand an item
            // that exists. A deferred spin request is honoured at this point.
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base activity's three-argument variant with this inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Notify the activity that a content ad has loaded, and place it
     * in the ad layout.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        // Cancels any info fetch so it cannot post into a destroyed activity, and drops the
        // service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handle selection of an item from the options menu.
     * @param menuItem    The menu item that was selected.
     * @return            False to allow normal menu processing to proceed, true to
     *                    consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        switch (menuItem.getItemId())
        {
            // The go-to-current-track item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Repeat items change the mode only when a playlist exists. Without one they stay
            // unhandled and go to the superclass.
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                Playlist.RepeatMode mode;

                if (playlist != null) {
                    switch (menuItem.getItemId()) {
                        default:
                        case R.id.repeat_mode_off:
                            mode = Playlist.RepeatMode.OFF;
                            break;

                        case R.id.repeat_mode_single:
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            break;

                        case R.id.repeat_mode_all:
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                    }
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            // handled stays false for the shuffle items, so after the mode change the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                Playlist.PlaylistOrder order;
                switch (menuItem.getItemId()) {
                    default:
                    case R.id.shuffle_mode_off:
                        order = Playlist.PlaylistOrder.SEQUENTIAL;
                        break;

                    case R.id.shuffle_mode_on:
                        order = Playlist.PlaylistOrder.SHUFFLE;
                        break;
                }
                setShuffleMode(order, null);
                break;

            case R.id.share:
                /* Get text describing what we're listening to */
                String listeningTo = "";
                // With a loaded track, the description comes from the service: its now-playing
                // text, unless that is no_track, plus a shareable URL if any. Otherwise the
                // playlist's current item is described.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(
                                R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + item.uri;
                    }
                }
                else if (playlist != null) {
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        listeningTo = describeTrack(item);
                    }
                }

                // If nothing describes a track, the app name is shared instead.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appIndex));
                }

                /* Set up share intent */
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);

                /* Start activity */
                startActivity(i);
                handled = true;
                break;

            // Stop is sent to the service whatever it is playing.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshAdapter can restore it after the
                // expanded playlist arrives.
                savePosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(menuItem) ? true : false;
    }

    /**
     * Save the list position when the activity is paused.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position on every pause, so a later refreshAdapter restores it.
        savePosition();
        // Ends the configuration-change marker set in onRetainCustomNonConfigurationInstance.
        configChanging = false;
    }

    /**
     * Prepare a managed dialog before it is shown: fill in the track info
     * dialog, or start fetching the track info for the progress dialog.
     * @param id The ID of the dialog.
     * @param dialog The dialog that will be shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set, so a stale dialog instance is
        // left as it is.
        if (id == 2 && showingTrackInfo) {
            if (trackInfoView != null) {
                TextView titleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    String text = (trackTitle != null && trackTitle.length() > 0) ?
                            trackTitle : getString(R.string.track_has_no_title);
                    titleText.setText(text);
                }

                /* Artist text: hide if no artist */
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                // Each optional section (artist, album, year, stream info, description) shows its
                // heading, divider and text only when its value is non-empty, and hides all three
                // otherwise.
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null)    heading.setVisibility(View.VISIBLE);
                    if (line != null)       line.setVisibility(View.VISIBLE);

                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)    heading.setVisibility(View.GONE);
                    if (line != null)       line.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                /* Album text: hide if no album */
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null)    heading.setVisibility(View.VISIBLE);
                    if (line != null)       line.setVisibility(View.VISIBLE);

                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)    heading.setVisibility(View.GONE);
                    if (line != null)       line.setVisibility(View.GONE);
                    if (albumText != null)  albumText.setVisibility(View.GONE);
                }

                /* Year text: hide if no year */
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null)    heading.setVisibility(View.VISIBLE);
                    if (line != null)       line.setVisibility(View.VISIBLE);

                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)    heading.setVisibility(View.GONE);
                    if (line != null)       line.setVisibility(View.GONE);
                    if (yearText != null)   yearText.setVisibility(View.GONE);
                }

                /* Shoutcast text: hide if no shoutcast description */
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null)        heading.setVisibility(View.VISIBLE);
                    if (line != null)           line.setVisibility(View.VISIBLE);

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)        heading.setVisibility(View.GONE);
                    if (line != null)           line.setVisibility(View.GONE);
                    if (shoutcastText != null)  shoutcastText.setVisibility(View.GONE);
                }

                /* Description text: hide if no description */
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null)         heading.setVisibility(View.VISIBLE);
                    if (line != null)            line.setVisibility(View.VISIBLE);

                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        /* Restore scroll-y position */
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known. Otherwise scrollTo could be clamped to a shorter
                            // view.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null)         heading.setVisibility(View.GONE);
                    if (line != null)            line.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem. Each result path ends in showTrackInfo or
            // a posted runnable that closes the progress dialog.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // For a live stream, a URL not recorded as bad is queried with a ListingTask.
                    // A URL recorded as bad skips the query and shows the info at once with empty
                    // metadata.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        Audio158098_TrackLoadListener listingReceiver =
                                new Audio158098_TrackLoadListener(this, item);
                        ListingTask listingTask = new ListingTask(listingReceiver);
                        trackInfoTask = listingTask;
                        listingTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    Audio158098_TrackInfoCallback cacheReceiver = new Audio158098_TrackInfoCallback(this, item);
                    // Assets are read through an AssetFileDescriptor, and other tracks through a
                    // CacheTask keyed by URI. Both report to the same callback object.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(cacheReceiver);
                        trackInfoTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // A non-empty playlist folder is prefixed; for example, folder
                                // "music" and URI "a.mp3" open "music/a.mp3".
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task is abandoned and a runnable
                            // for this item is posted in its place.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio158098_TrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        CacheTask cacheTask = new CacheTask(cacheReceiver);
                        trackInfoTask = cacheTask;
                        cacheTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                if (handler != null) {
                    // With no item to fetch, an error runnable is posted.
                    handler.post(new Audio158098_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Check the current shuffle and repeat modes in the options menu.
     * @param menu  The options menu to modify.
     * @return      Whether to display the options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean res = false;

        /* Shuffle/repeat mode */
        int id;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistOrder order = getShuffleMode();
                // Checks the submenu entry that matches the stored mode, so the radio group shows
                // the current choice. Unknown repeat modes check OFF.
                id = (order == Playlist.PlaylistOrder.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = submenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem submenuItem = submenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        res = super.onPrepareOptionsMenu(menu);

        return (res) ? true : false;
    }

    /**
     * Handle results from requestPermissions(s)
     *
     * @param requestCode Integer request code originally supplied to
     *                    requestPermissions(), allowing you to identify who this
     *                    result came from.
     * @param permissions String array of requested permissions
     * @param grantResults Integer array of requested permission grant values,
     *                     which is either PackageManager.PERMISSION_GRANTED or
     *                     PackageManager.PERMISSION_DENIED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                // Request codes 1 to 3 are the menu groups that setTrackAs passed. A grant starts
                // the service with the mapped type for the pending row, and a denial does nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingIndex, TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingIndex, TYPE_NOTIFICATION_SOUND);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingIndex, TYPE_ALARM_SOUND);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request ends here whatever the outcome.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Called after your activity has been stopped, prior to it being started
     * again.
     * Always followed by onStart().
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        /* For an expandable playlist, expand it again if it was expanded,
         * or re-load it if it was saved. */
        if (playlistExpandable) {
            // Only expandable playlists are refreshed on restart: an expanded one is expanded
            // again, and a saved one is reloaded if its file is under 24 hours old.
            AdManager.reset();
            PlaylistStatus status = Audio158098_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Restore the activity state from a previously saved state.
     * @param savedInstanceState Bundle that has saved instance state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Note that a configuration change is in progress.
     * @return The current configuration.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change, and onPause
        // clears the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves instance state so orientation changes, and any other
     * types of changes to the configuration do not cause the
     * state to be lost.
     *
     * @param outState Instance state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // An unfinished info fetch is saved as a parcelable, so onCreate can treat it as restoring
        // track info.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's live scroll offset is captured only while the dialog is showing, so
        // onPrepareDialog can restore it after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // The refresh and expandability flags are saved, so onCreate can restore them without
        // recomputing while the manager is busy.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Bind to the player service and register the broadcast receivers.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        /* Get player type */
        playerType = PodcastPreferences.getPlayerType(this);

        /* Bind to audio player service */
        if (!serviceBound && !bindPending) {
            // Binding happens once per start: bindPending stops repeat binds until onStop unbinds.
            // The START action with player type 0 also creates the service if needed.
            bindPending = true;
            Intent bindIntent = new Intent("com.gardelio.bassbooster3d.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            bindIntent.putExtra("com.gardelio.bassbooster3d.extra.PLAYER_TYPE", 0);

            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        /* Register broadcast receiver for messages from AudioService */
        if (audioReceiver == null) {
            // Player broadcasts cover state, now-playing text, position, track change and errors.
            // The receiver is created once per start and cleared in onStop.
            IntentFilter intentFilter =
                    new IntentFilter("com.gardelio.bassbooster3d.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.gardelio.bassbooster3d.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.gardelio.bassbooster3d.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.gardelio.bassbooster3d.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.gardelio.bassbooster3d.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        /* Register broadcast receiver for messages from SetRingtoneService */
        if (ringtoneReceiver == null) {
            // Ringtone-service results arrive as RINGTONE_SET or ERROR.
            IntentFilter intentFilter =
                    new IntentFilter("com.gardelio.bassbooster3d.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.gardelio.bassbooster3d.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        /* Register broadcast receiver for messages from Audio158098_PlaylistManager */
        if (playlistReceiver == null) {
            // Playlist-manager broadcasts cover loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter =
                    new IntentFilter("com.gardelio.bassbooster3d.Audio158098.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.gardelio.bassbooster3d.Audio158098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.gardelio.bassbooster3d.Audio158098.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.gardelio.bassbooster3d.Audio158098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.gardelio.bassbooster3d.Audio158098.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        /* Refresh the player controls */
        updateControls();
    }

    /**
     * Save the playlist if needed, unbind from the player service and
     * unregister the broadcast receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            // An expandable playlist is saved on stop unless the manager is already saving or
            // expanding.
            if (!Audio158098_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache sync task is cancelled so it stops walking the playlist in the background.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        /* Unbind from player-service */
        if (serviceBound || bindPending) {
            // Unbinds whenever a bind was requested, even one not yet connected, and clears both
            // flags so onStart binds again.
            unbindService(playerConnection);

            serviceBound = false;
            bindPending = false;
        }

        // Receivers are unregistered and nulled, so onStart registers fresh ones and no broadcast
        // reaches a stopped activity.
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

        // Cached views are dropped, so later calls find the views of the current layout again.
        titleView = null;
        seekBar = null;

        // Collapses the refresh action and clears any deferred spin.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int navBarSwatchColor)
    {
        // A toolbar swatch of -1 leaves the controls' background as it is. The nav-bar swatch goes
        // to applyThemeColors, where -1 means using the theme colour.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(navBarSwatchColor);
    }

    /**
     * Intentionally does nothing.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handle ViewHolder item click
     *
     * @param position The position of the clicked item
     */
    @Override
    public void onItemClicked(int position)
    {
        // Negative positions, such as a row no longer bound to an adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Set up view.
     */
    @Override
    protected void setContentView()
    {
        // Supplies the screen layout, which must contain the recycler view, the music-controls
        // stub and the ad layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * A simple BroadcastReceiver to receive UI update broadcasts
     * from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.gardelio.bassbooster3d.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.gardelio.bassbooster3d.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A simple BroadcastReceiver to receive UI update broadcasts
     * from the Audio158098_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.gardelio.bassbooster3d.Audio158098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because afterwards the
                // comparison would be against the new list. A service with no playlist counts as
                // playing this one.
                boolean wasPlayingThisPlaylist =
                        audioService != null && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read from preferences before the swap and copied onto the loaded list,
                // so the user's choice wins over what the file stored.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlaylistOrder oldOrder = getShuffleMode();

                Playlist newPlaylist =
                        Audio158098_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    /* Preserve shuffle mode and repeat preference */
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.order = oldOrder;

                    // Order matters: the service is synced first, then the list and icons are
                    // refreshed, then the playlist is saved back through the manager.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIcons();

                    savePlaylist();

                    /* Hand the player the new playlist if it was playing this one */
                    if (wasPlayingThisPlaylist) {
                        // If the service was playing the old copy of this list, or nothing at all,
                        // it now gets the new object.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Controls are refreshed after the handover, and a paused track of this list
                    // resumes blinking.
                    updateControls();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.
                                        Paused) {
                            startBlinking();
                        }
                    }
                }
            }

            else if ("com.gardelio.bassbooster3d.Audio158098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resources.
                expandPlaylist();
            }

            else if ("com.gardelio.bassbooster3d.Audio158098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, but the expanded list is not saved again here,
                // and the refresh animation stops at the end.
                boolean wasPlayingThisPlaylist =
                        audioService != null && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlaylistOrder oldOrder = getShuffleMode();

                Playlist newPlaylist =
                        Audio158098_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    /* Preserve shuffle mode and repeat preference */
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.order = oldOrder;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIcons();

                    /* Hand the player the new playlist if it was playing this one */
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }

            else if ("com.gardelio.bassbooster3d.Audio158098.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf needs the exact enum name in the STATUS extra. Only ERROR_EXPANDING
                // stops the animation, and save or load errors leave the UI unchanged.
                String status = intent.getStringExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus result =
                            PlaylistStatus.valueOf(status);

                    switch (result) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A simple BroadcastReceiver to receive UI update broadcasts
     * from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handle the incoming intent
         *
         * @param context Context (this)
         * @param intent Intent (from broadcaster)
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * A simple BroadcastReceiver to receive UI update broadcasts
     * from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handle the incoming intent
         * @param context Context (this)
         * @param intent Intent (from broadcaster)
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this playlist, so another
            // list's playback never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.gardelio.bassbooster3d.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold an exact PlaybackState name, because valueOf converts
                // it.
                String state =
                        intent.getStringExtra("com.gardelio.bassbooster3d.extra.STATE");

                intent.getIntExtra("com.gardelio.bassbooster3d.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title and pause button, stops blinking and zeroes
                    // the position before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // On Stopped, a real track title is blanked, but a no_track title is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes every control, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                /* Update the ViewHolder item-views to show whether
                 * each item is playing and whether it is cached/cacheable */
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                // Every state change redraws the rows, so the playing or cached marks follow the
                // service.
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            }

            else if ("com.gardelio.bassbooster3d.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = 0;
                    // Position updates move the bar and time text directly, with 0 when the extra
                    // is absent.
                    position = intent.getIntExtra("com.gardelio.bassbooster3d.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String currentTime = TimeFormatter.format(position);
                    setCurrentTime(currentTime);
                }
            }
            else if ("com.gardelio.bassbooster3d.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.gardelio.bassbooster3d.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and a real title is
                // showing, incoming text is replaced by an empty title, matching the Stopped
                // branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.gardelio.bassbooster3d.broadcast.ERROR".equals(action)) {
                // Error messages replace the title, and a null message leaves the title unchanged.
                String message = intent.getStringExtra("com.gardelio.bassbooster3d.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Task that brings the cache state of each track on the current playlist
     * up to date: downloaded flags, and PLAYING, STREAMING, PAUSED or STOPPED
     * states for the active track.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /** The activity */
        Audio158098 activity;

        /**
         * Perform background work and return status
         * @param ignored Ignored
         * @return True (Boolean) if change made (should notify data set changed), else false
         */
        @Override
        protected final Object doInBackground(Object[] ignored)
        {
            // Reads activity fields from the background thread. The walk checks isCancelled on
            // every row, so cancelling in onStop ends it early.
            Playlist currentPlaylist = activity.playlist;
            boolean change = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Both NetworkUtils results are sampled once per run and decide whether cached
                // files count and whether queued downloads start.
                boolean wifiConnected = NetworkUtils.isCacheAllowed();
                boolean cellularConnected = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // The active item comes from the service only when it is playing this
                    // playlist. Otherwise AudioItem.empty() is used as the value to compare
                    // against.
                    boolean isPlayingThisPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem activeItem = (isPlayingThisPlaylist) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // For each tracked row, the saved flag is first matched to whether the cached
                    // file is usable. Then queued downloads start, or stale playing states are
                    // stopped. Finally, the active row's state is set from the player.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String downloadUri = item.uri;

                            boolean isActiveUri = item.isSameAs(activeItem);

                            if (activity.cacheService.isTracked(downloadUri)) {
                                CacheItem info = activity.cacheService.getItem(downloadUri);
                                // A row marked downloaded loses the mark unless caching is allowed
                                // and its file still exists.
                                if (info.downloaded) {
                                    if (!(wifiConnected && activity.cachedFileExists(info.fileName))) {
                                        activity.cacheService.setItemSaved(downloadUri, false);
                                        change = true;
                                    }
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the mark is confirmed as saved if
                                    // its file is usable, and reset to NONE otherwise. Either way
                                    // the list must be redrawn.
                                    if (wifiConnected && activity.cachedFileExists(info.fileName)) {
                                        activity.cacheService.setItemSaved(downloadUri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(downloadUri, CacheItem.CacheState.NONE);
                                    }
                                    change = true;
                                }

                                CacheItem.CacheState state = info.state;

                                // QUEUED rows start downloading when downloads are allowed. A
                                // PLAYING or STREAMING row that is not the active one is set to
                                // STOPPED.
                                if (cellularConnected &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    /* Download queued cacheable items */
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isActiveUri)) {
                                    /* Playing or streaming state on an item that is not active */
                                    activity.cacheService.setItemStatus(downloadUri, CacheItem.CacheState.STOPPED);
                                    change = true;
                                }
                            }

                            /* Set the state of the active item */
                            if (isPlayingThisPlaylist && isActiveUri) {
                                // The active row shows STREAMING or PLAYING while the player
                                // plays, and PAUSED when paused. In any other state the continue
                                // leaves its cache state unchanged.
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(downloadUri, state);
                                change = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player service, only the saved flags are reconciled. The continues
                    // skip rows that need no change, so change is set only for rows that were
                    // updated.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String downloadUri = item.uri;

                            if (activity.cacheService.isTracked(downloadUri)) {
                                CacheItem info = activity.cacheService.getItem(downloadUri);
                                if (info.downloaded) {
                                    if (wifiConnected && activity.cachedFileExists(info.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemSaved(downloadUri, false);
                                }
                                else {
                                    if (info.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && activity.cachedFileExists(info.fileName)) {
                                        activity.cacheService.setItemSaved(downloadUri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(downloadUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                change = true;
                            }
                        }
                    }
                }
            }

            // The result tells onPostExecute whether any row changed.
            return new Boolean(change);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Called once the background computation finishes.  The result
         * of the background computation is passed to this step as a
         * parameter.
         *
         * @param result The computation result.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only if the task was not cancelled and something changed, and
            // only while the list view exists.
            Boolean receivedChange = (Boolean) result;

            /* If any change, refresh the list */
            if (!isCancelled() && receivedChange && activity.recyclerView != null) {
                RecyclerView.Adapter rvAdapter = activity.recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            }
        }

    }


}
