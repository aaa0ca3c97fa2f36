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
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener; refreshPlaylistAdapter passes this same object for all three roles when
 * it creates the AudioListAdapter.
 */
public class Audio158084 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private int toolbarColor;
    private static boolean initialized = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it with this activity and the
     * string "material".
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate replaces it with AppInfo.getAccentColor, and both share
     * paths pass it to AppInfo.getAppName for the fallback message.
     */
    int accentColor = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with R.string.no_track to decide whether a new title may overwrite what is shown,
     * and it is saved and restored with the instance state.
     */
    private String statusText;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask syncTask;
    private AudioService audioService;
    private View trackInfoView;
    /**
     * Contents of dialog 2: the trackInfo* strings and the scroll offset are filled by
     * showTrackInfo, read by onPrepareDialog, and saved in onSaveInstanceState so the dialog can
     * be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being looked up for dialog 3; non-null while a lookup is pending. It
     * is parcelled into the saved state, and onCreate treats its presence as restoring track info.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri that hasNewHtml compares against: a live stream whose uri equals it gets an empty
     * TrackInfo instead of a ListingTask. Declared volatile, so a value written from another
     * thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the tracks come through Audio158084_PlaylistManager rather than straight from
     * resources; it gates re-expanding or reloading in onRestart and saving the JSON file in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist; onServiceConnected
     * and refreshPlaylistAdapter each consume it, and onCreate clears it.
     */
    private boolean autoPlayPending;
    private boolean paused;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is asked for before the refresh menu item exists, so
     * onCreateOptionsMenu can start it once the item is found; it is also carried through the
     * saved state under StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh action stays in the options menu; set from playlistExpandable on a fresh
     * start and saved with the instance state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Pending set-as-sound request, -1 when none. The type is 1 for ringtone, 2 for notification
     * and 3 for alarm, and the same number is used as the permission request code, so it must
     * survive the rationale dialog, the write-settings screen and the permission result; every way
     * out of that chain resets both fields to -1.
     */
    private int requestedSoundType = -1;
    private int requestedTrackIndex = -1;
    private Playlist playlist;
    private AudioCacheInterface playlistLoader;
    /**
     * Replaced in onStart from PodcastPreferences.getPlayerType; the play intents built in this
     * class put a literal PLAYER_TYPE of 0.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It stays set until
     * a pending-play path runs with both a playlist and a bound service, so it survives the wait
     * for either one.
     */
    private int autoPlayTrack = -1;
    /**
     * The stored "REPEAT_MODE" wins whenever the preferences file is available, because getString
     * falls back to OFF rather than null. The playlist, and then the service, are consulted only
     * when getActivityPreferences returns null. A stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences shared = getActivityPreferences();
        Playlist.RepeatMode ret = null;
        if (shared != null) {
            String value = shared.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            ret = Playlist.RepeatMode.valueOf(value);
        }
        if (ret != null) {
            return ret;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        } else if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }
    /**
     * Same precedence as getRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as the
     * default: the stored value, then the playlist's order, then the service's. An unknown stored
     * name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        SharedPreferences shared = getActivityPreferences();
        Playlist.PlaylistOrder ret = null;
        if (shared != null) {
            String value = shared.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name());
            ret = Playlist.PlaylistOrder.valueOf(value);
        }
        if (ret != null) {
            return ret;
        }
        if (playlist != null) {
            return playlist.order;
        } else if (audioService != null) {
            return audioService.getPlaylistOrder();
        }
        return Playlist.PlaylistOrder.SEQUENTIAL;
    }
    /**
     * This is a named file, separate from the activity's own getPreferences file, so the mode keys
     * do not mix with listIndex, playerState and currentTrack.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.gardelio.bassbooster3d.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Writes to the activity's getPreferences file: the first fully visible row under listIndex,
     * which refreshPlaylistAdapter scrolls back to, and, when a playlist exists, its state name
     * and current index. commit writes synchronously, so the values are on disk before the caller
     * continues. Nothing is saved until onCreate has made the layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
        // list; 0 is stored instead so the restore scroll stays in range.
        if (position == -1) {
            position = 0;
        }
        SharedPreferences shared = getPreferences(Context.MODE_PRIVATE);
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    /**
     * True only when the service is bound and holds a list that isSamePlaylist this screen's. Most UI
     * updates and the service broadcasts are gated on it, so another list's playback does not
     * drive these controls.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Both start as white with alpha 0xdf (223 of 255, about 87% opaque) and are replaced by
     * applyThemeColors from the toolbar theme or the swatch text color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * connecting is set as soon as bindService is called, before onServiceConnected sets
     * serviceBound; onStop unbinds when either is true, so a bind still in progress is also
     * released, and onStart skips binding while either is true.
     */
    private boolean serviceBound = false;
    private boolean connecting = false;
    /**
     * Feature switches for the track context menu and the options menu; onCreateItemContextMenu
     * adds an entry only when its switch is on, and onContextItemSelected checks the ringtone,
     * notification, alarm and share switches again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInMenu = false;
    /**
     * From API 23 writing system settings such as the default ringtone needs a separate user
     * grant, checked with Settings.System.canWrite; before that no runtime check exists, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }
    private boolean blinkVisible = false;
    /**
     * Created on the main thread along with the activity, so runnables posted to it, such as the
     * track info results and error runnables, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /* Toggles the current time label while playback is paused */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Visibility is set from the flag before it flips, and the flag starts false, so
                // the first tick hides the label and the next shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * With the menu item present the action view is expanded at once and the pending flag cleared;
     * without it only the flag is set, and onCreateOptionsMenu calls back here once it has found
     * the refresh item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }
    /**
     * Always clears the pending flag, so an animation asked for before the menu existed is not
     * replayed later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }
    /**
     * Reports telephony when the phone type is anything but PHONE_TYPE_NONE, and also when no
     * TelephonyManager is available. It hides the ringtone context entry and makes setAsSound
     * refuse a ringtone on devices without a phone radio.
     */
    private boolean hasTelephony() {
        boolean has = false;
        android.telephony.TelephonyManager mgr = (android.telephony.TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            int type = mgr.getPhoneType();
            if (type != TelephonyManager.PHONE_TYPE_NONE) {
                has = true;
            }
        } else {
            has = true;
        }
        return has;
    }
    /**
     * Re-finds the seek bar on every call because onStop clears it. When no service is bound or it
     * plays another list, every control is reset to idle; otherwise the bar's range, position and
     * both time labels follow the loaded track, the once-a-second progress updater is scheduled
     * while playing, and the seek listener is installed.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        } else if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The idle branch also redraws the rows so they match the reset controls.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        // With no track loaded the bar is enabled but left at 0 and its max unchanged.
        if (audioService.isTrackLoaded()) {
            seekBar.setMax(audioService.getDuration());
            // The service's now-playing text replaces the title only when nothing or the no-track
            // placeholder is shown, so an error message or a newer title from a broadcast is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            String currentTime;
            // -1 stands for an unknown position; the bar goes to 0 and the label shows 0:00, as
            // the total label does for an unknown duration below.
            if (position != -1) {
                seekBar.setProgress(position);
                currentTime = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTime(currentTime);
            int totalTime = audioService.getDuration();
            String totalTimeString;
            if (totalTime != -1) {
                totalTimeString = TimeFormatter.format(totalTime);
            } else {
                totalTimeString = "0:00";
            }
            setTotalTime(totalTimeString);
            if (audioService.isPlaying()) {
                // The updater reschedules itself on the seek bar each second for as long as
                // isPlaying holds.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act. The service seeks only while this list is the one playing,
                // but the current-time label follows the thumb in either case.
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }
    /**
     * Of the two buttons, pause shows only when playing is true and this screen's list is the
     * service's, and play shows otherwise. Both views are found lazily and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visible = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Keeps statusText in step with the shown title even when the view is missing, so the saved
     * instance state holds it; the view lookup is cached until playTrack or onStop clears it.
     */
    private void setTrackTitle(String name) {
        statusText = name;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(name);
        }
    }
    /**
     * Stops the blinker and forces the label visible, so it is never left hidden partway through a
     * blink. Does nothing until the time view has been found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }
    private Toast toast = null;
    /**
     * One Toast is made on first use and reused, so each new message replaces the visible text
     * rather than queuing another toast; null or empty text is ignored.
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
     * OFF and ALL_TRACKS share the plain repeat icon and differ by tint, inactive versus active;
     * ONE_TRACK switches to the repeat-one icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat == null) {
            return;
        }
        switch (mode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
    }
    /**
     * Applies the mode to the service and the local list, updates the indicator, then stores its
     * name under REPEAT_MODE, which getRepeatMode reads back before anything else. The toast
     * appears only for a non-empty status; the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences shared = getActivityPreferences();
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }
    /**
     * SEQUENTIAL restores the shuffle icon with the inactive tint; SHUFFLE keeps the current
     * drawable and only applies the active tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle == null) {
            return;
        }
        switch (order) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
    }
    /**
     * The local list is shuffled first. The service's list is reshuffled only when it is not
     * sharesOrderWith the local one, so the same order is not shuffled twice.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String status) {
        if (playlist != null) {
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                if (playlist == null || !p.sharesOrderWith(playlist)) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(order);
        SharedPreferences shared = getActivityPreferences();
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }
    /**
     * Yields "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * The player connection adopts the service's playlist when it isSamePlaylist the local one, so both
     * share the current index and state. If the service is empty, the service is given the local
     * list instead. A different non-empty list in the service is left playing untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; audioService is read from it, and the
            // code after this checks it for null before use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist adoption below, so the controls first reflect the service's
            // list as found; a paused playing list also starts the time label blinking.
            updatePlaybackUi();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist copy = audioService.getPlaylist();
                // An empty or missing service list receives the local one, with start index 0 and
                // autoplay off, the same reset playTrack does before sending its own play intent.
                if (copy == null || copy.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean same = playlist.isSamePlaylist(copy);
                    if (same) {
                        playlist = copy;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(copy);
                        }
                    }
                }
                // Pending play requests run here when the service connects after the playlist was
                // ready. For example, launched with AutoPlayTrack 2 and a resource-built list,
                // refreshPlaylistAdapter in onCreate returned early with no service and left 2 in
                // place, so playTrack(2) runs now and both requests are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Refreshed after the possible adoption, since both getters fall back to the playlist
            // and then the service when no preferences file is returned.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Calls selectCache with audio_cache.dat and then loadCache with this screen's own cache file,
     * in that order. On disconnect both the bound flag and playlistLoader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Audio158084_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    /**
     * A color of -1 means derive the active color from the toolbar theme's primary text color; any
     * other value is used as given. The inactive color is the toolbar theme's secondary text color
     * derived from the active one, or equal to it when the theme attribute resolves to 0. With -1
     * and no toolbar theme, the previous activeColor stays.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        ImageView navButton = (ImageView) findViewById(R.id.prev);
        if (navButton != null) {
            navButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        navButton = (ImageView) findViewById(R.id.next);
        if (navButton != null) {
            navButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint here; the indicator updates retint them
        // for the stored modes.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }
    /**
     * The built playlist is handed over through the static Audio158084_PlaylistManager.setCurrentPlaylist
     * before startService, since the intent carries only resource array ids and the file name. The
     * result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and PlaylistManagerReceiver
     * stops the animation.
     */
    private void expandPlaylist() {
        Context ctx = getApplicationContext();
        Intent intent = new Intent("com.gardelio.bassbooster3d.Audio158084.PlaylistManager.action.EXPAND", null, ctx, Audio158084_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // The builder name and the resource arrays are the same ones onCreate uses for a list
        // built directly from resources.
        builder.name = "Audio158084/playlist_628205_617121_158084";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio158084_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILES_RES_ID", R.array.Audio158084_track_files);
        intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio158084_track_titles);
        intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio158084_track_descriptions);
        intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio158084_track_types);
        intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME", "Audio158084_playlist.json");
        // The manager is asked to save after expanding, under the same file name that loadPlaylist
        // and savePlaylist pass.
        intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Asks the manager to read the saved JSON, passing the age limit in milliseconds. The outcome
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, on which the receiver starts
     * expandPlaylist. onCreate passes one day, 86400000 = 24 × 60 × 60 × 1000, or 0 when track
     * info is showing or being restored.
     */
    private void loadPlaylist(long expiration) {
        Intent intent = new Intent("com.gardelio.bassbooster3d.Audio158084.PlaylistManager.action.LOAD", null, this, Audio158084_PlaylistManager.class);
        intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME", "Audio158084_playlist.json");
        intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(intent);
    }
    /**
     * The current field is published through the manager's static slot before the SAVE intent
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.gardelio.bassbooster3d.Audio158084.PlaylistManager.action.SAVE", null, this, Audio158084_PlaylistManager.class);
        intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME", "Audio158084_playlist.json");
        Audio158084_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /* Hands a newly loaded playlist to the player service, keeping the current track position */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the field before calling, so `playlist` in the match test below is
        // newPlaylist itself. If the service holds a different list that is not isSamePlaylist the new
        // one, the method returns here and the service keeps its own list. If the service holds no
        // playlist, the new one is handed over directly.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.empty();
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // Recovers which track the service is on. The service list's index is trusted only
                // when AudioItem.areSame holds for its item and the service's current item;
                // otherwise the current item is looked up in the new list by item, then by uri.
                // For example, index 3 with a different current item that sits at 5 in the new
                // list gives 5; an item found nowhere gives -1, fails isValidIndex, and the new
                // list keeps its own index.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // Whatever the match result, the new list takes the service's playback state before it
            // is handed over.
            newPlaylist.state = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }
    /**
     * Creates the adapter on first use, with this activity as its three listeners, and afterwards
     * only swaps its playlist. It then scrolls to the saved listIndex and, when both playlist and
     * service exist, settles any pending play request.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int layout = R.layout.audio_list_row_audio158084;
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, layout));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences shared = getPreferences(MODE_PRIVATE);
        if (shared != null) {
            int listIndex = shared.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Returning here leaves autoPlayTrack and autoPlayPending untouched, so onServiceConnected
        // can act on them once the service arrives.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
            // A requested track starts only when the service is stopped, or paused on a different
            // list, so a track already playing or paused on this list is not interrupted; the
            // request is dropped either way.
            if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (!autoPlayPending) {
            return;
        } else {
            boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }
    /**
     * The local index moves even when nothing is played; the item comes from the adapter, and
     * without it or a service no intent is sent. Otherwise the whole list goes to the service, the
     * play action carries TRACK_INDEX, and the cached title view is dropped so the next title
     * update finds it again.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(i) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.gardelio.bassbooster3d.extra.TRACK_INDEX", i);
            startService(intent);
            trackTitleView = null;
            // Binding with the play intent covers a connection not yet made; once bound,
            // onServiceConnected refreshes the controls, and an existing binding refreshes them
            // here instead.
            if (!serviceBound) {
                connecting = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    @Override
    public final void onItemClicked(int i) {
        // Negative positions are ignored.
        if (i < 0) {
            return;
        }
        playTrack(i);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone also needs telephony, so devices for which hasTelephony is false never
            // see this entry.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio158084_activity_title);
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
    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and telephony for a ringtone; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * its result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int pos, int soundType) {
        String typeName;
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            typeName = getSoundTypeName(soundType);
            Toast.makeText(Audio158084.this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            return;
        } else if (playlist == null) {
            Toast.makeText(Audio158084.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(pos)) {
            item = playlist.getItem(pos);
        }
        if (item != null) {
            if (item.type.isLiveStream()) {
                typeName = getSoundTypeName(soundType);
                Toast.makeText(Audio158084.this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                return;
            } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(Audio158084.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.gardelio.bassbooster3d.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.gardelio.bassbooster3d.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.gardelio.bassbooster3d.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
            return;
        } else {
            Toast.makeText(Audio158084.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
    }
    /**
     * Maps a RingtoneManager type to its label for the error toasts; every caller in this class
     * passes one of the three types, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(name);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Entry point for the storage-permission step. With the permission held, code 1, 2 or 3 maps
     * straight to the ringtone, notification or alarm type and the pending request is cleared.
     * Otherwise the request code is the sound code itself, so onRequestPermissionsResult can pick
     * the type: a notification request sends code 2 and returns as case 2.
     */
    private void requestSetSoundPermission(int sound, int index) {
        requestedSoundType = sound;
        requestedTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog explains first, and only
            // its OK button leads to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] requestPermissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // Read from the field, since the click happens later; Cancel, a
                                // negative click or dismissing the dialog resets both pending
                                // fields instead.
                                int writeCode = requestedSoundType;
                                ActivityCompat.requestPermissions(Audio158084.this, requestPermissions, writeCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                requestedSoundType = -1;
                                requestedTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestedSoundType = -1;
                        requestedTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                String[] requestPermissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                int writeCode = sound;
                ActivityCompat.requestPermissions(this, requestPermissions, writeCode);
            }
        } else {
            switch (sound) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            requestedSoundType = -1;
            requestedTrackIndex = -1;
        }
    }
    /**
     * For API 23 and later without the write-settings grant: after confirmation the system page
     * for this package opens with request code 50. onActivityResult then resumes with
     * requestSetSoundPermission if the grant was given, so the chain runs settings grant, storage
     * permission, then setAsSound.
     */
    private void requestWriteSettingsPermission(int sound, int index) {
        requestedSoundType = sound;
        requestedTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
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
                        requestedSoundType = -1;
                        requestedTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                requestedSoundType = -1;
                requestedTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // The grant is checked again on return, since the settings page's result code is
                // not used; without the grant the pending request is dropped.
                if (canWriteSettings()) {
                    if (requestedSoundType != -1 && requestedTrackIndex != -1) {
                        requestSetSoundPermission(requestedSoundType, requestedTrackIndex);
                    }
                } else {
                    requestedSoundType = -1;
                    requestedTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View buttonView) {
        if (buttonView == null) {
            return;
        }
        final int id = buttonView.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.gardelio.bassbooster3d.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.gardelio.bassbooster3d.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventPrefix();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            String action = audioService.getPauseAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            String action = audioService.getStopAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                String action = audioService.getPreviousAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
                return;
            } else if (playlist == null) {
                Toast.makeText(Audio158084.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
                return;
            } else if (playlist == null) {
                Toast.makeText(Audio158084.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlaylistOrder o = getShuffleMode();
            if (o == Playlist.PlaylistOrder.SEQUENTIAL) {
                o = Playlist.PlaylistOrder.SHUFFLE;
                setShuffleMode(o, getString(R.string.audio_shuffle_is_on));
            } else {
                o = Playlist.PlaylistOrder.SEQUENTIAL;
                setShuffleMode(o, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode r = getRepeatMode();
            switch (r) {
                case OFF:
                    r = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(r, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    r = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(r, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    r = Playlist.RepeatMode.OFF;
                    setRepeatMode(r, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        int category = item.getGroupId();
        switch (category) {
            case 1: {
                if (ringtoneAllowed) {
                    // Write-settings access is settled first when missing; the storage-permission
                    // step then follows from onActivityResult.
                    if (canWriteSettings()) {
                        requestSetSoundPermission(1, pos);
                    } else {
                        requestWriteSettingsPermission(1, pos);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(2, pos);
                    } else {
                        requestWriteSettingsPermission(2, pos);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(3, pos);
                    } else {
                        requestWriteSettingsPermission(3, pos);
                    }
                }
                break;
            }
            case 4: {
                /*
                 * Sharing Track
                 */
                if (shareAllowed) {
                    // The share text is built by describeTrack; an item that cannot be read gives
                    // a toast and no share intent.
                    Intent target = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(pos);
                        if (item2 != null) {
                            String msg = describeTrack(item2);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            target = new Intent(android.content.Intent.ACTION_SEND);
                            target.setType("text/plain");
                            target.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(Audio158084.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio158084.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (target != null) {
                        startActivity(target);
                        return true;
                    }
                }
                break;
            }
            case 6: {
                /*
                 * Track Information
                 */
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        // The item is stored before showDialog(3), because onPrepareDialog for the
                        // progress dialog reads it to start the lookup.
                        gettingTrackInfoItem = item2;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download then play: the PLAY intent for AudioService carries the track index,
            // playlist id, manager prefix and title, plus a PendingIntent that reloads the saved
            // playlist JSON, and is itself wrapped in a PendingIntent handed to the cache service
            // to fire after the download. Items that are not cacheable, or are live streams, fall
            // through to the final return true.
            case 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        int delayedActionId = IdGenerator.next();
                        Playlist p = playlist;
                        String title = item2.title;
                        Intent delayedAction = new Intent("com.gardelio.bassbooster3d.audio.action.PLAY", null, this, AudioService.class);
                        delayedAction.putExtra("com.gardelio.bassbooster3d.extra.TRACK_INDEX", pos);
                        delayedAction.putExtra("com.gardelio.bassbooster3d.extra.PLAYER_TYPE", 0);
                        if (p != null)
                        {
                            delayedAction.putExtra("com.gardelio.bassbooster3d.extra.PLAYLIST_ID", p.id);
                        }
                        delayedAction.putExtra("com.gardelio.bassbooster3d.extra.PLAYLIST_MANAGER_PREFIX", Audio158084_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            delayedAction.putExtra("com.gardelio.bassbooster3d.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio158084_PlaylistManager.createLoadIntent(this, "Audio158084_playlist.json");
                        // Each PendingIntent gets a fresh IdGenerator request code. With flags 0
                        // the system would otherwise return an existing PendingIntent whose intent
                        // matches, since extras are not part of that match, and the track index of
                        // an earlier request would be reused.
                        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this,
                                IdGenerator.next(),
                                playlistLoadIntent,
                                0);
                        delayedAction.putExtra("com.gardelio.bassbooster3d.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
                        PendingIntent delayedActionPendingIntent = PendingIntent.getService(this,
                                delayedActionId,
                                delayedAction,
                                0);
                        if (delayedActionPendingIntent != null) {
                            // With the cache service bound the call is direct; otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true, delayedActionPendingIntent);
                            } else {
                                Intent intent = new Intent("com.gardelio.bassbooster3d.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY", true);
                                intent.putExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY_INTENT", delayedActionPendingIntent);
                                startService(intent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }
            // Download only: AUTOPLAY is false and there is no follow-up action.
            case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(item2.uri);
                        } else {
                            Intent intent = new Intent("com.gardelio.bassbooster3d.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback as there
                // is for download and delete.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                    return true;
                }
                break;
            }
            case 14:
            case 15: {
                /*
                 * Play Track
                 */
                playTrack(pos);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause here and stop below act only on the row that is the current track of the list
            // the service is playing; for any other row nothing is sent.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    if (isActive) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    if (isActive) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Restarts the row's progress: the playing track is sought to 0, and the cache
            // service's stored progress for the uri is set to 0 whether or not the row is playing.
            // The rows are redrawn only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    if (isActive) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(pos), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(pos), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;
            }
            // Deletes the cached copy, through the bound service or through a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item2.uri);
                        } else {
                            Intent intent = new Intent("com.gardelio.bassbooster3d.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio158084_activity_title);
        ViewStub vsPlaybackControls = (ViewStub) findViewById(R.id.music_controls);
        if (vsPlaybackControls != null) {
            vsPlaybackControls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout rather than
            // taking the stub's.
            vsPlaybackControls.setInflatedId(View.NO_ID);
            if (vsPlaybackControls.inflate() == null) {
                vsPlaybackControls.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, which saves a
        // layout pass on each update.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These key strings must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in flight at save time counts as restoring track info, which changes the
            // age limit used below.
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio158084_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio158084_track_types, R.array.Audio158084_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day (86400000 ms) normally; 0 while the track info dialog is showing or
                // being restored.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays with the stored modes and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio158084/playlist_628205_617121_158084";
                Playlist.Builder tracksBuilder = builder.fromResources(this, R.array.Audio158084_track_files,
                        R.array.Audio158084_track_titles,
                        R.array.Audio158084_track_descriptions,
                        R.array.Audio158084_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.order = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the restored flags are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio158084_track_types, R.array.Audio158084_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Expanding shows the refresh animation; a plain load does not.
            if (Audio158084_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Initial tint from the toolbar theme; onToolbarSwatchReady re-applies it with the swatch
        // text color.
        applyThemeColors(-1);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the task and removes the dialog,
                        // so the next showDialog(3) builds a new one and onPrepareDialog starts a
                        // fresh lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }
            default:
            return super.onCreateDialog(id);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress == true) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);
    }
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio158084.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SHUFFLE;
                setShuffleMode(order, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SEQUENTIAL;
                setShuffleMode(order, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                // Share text: the service's now-playing title and, when the item has a shareable
                // url, its uri after a space; without a loaded track, the local current item
                // through describeTrack; and if still empty, the app name. The no_track
                // placeholder is never used as a title.
                String msg = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (msg.length() > 0) msg += " ";
                        msg += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    msg = describeTrack(item2);
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent target = new Intent(android.content.Intent.ACTION_SEND);
                target.setType("text/plain");
                target.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(target);
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        paused = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo != true) break;
                if (trackInfoView != null) {
                    TextView trackText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackText.setText(trackInfoTitle);
                        } else {
                            // An empty or missing title shows the placeholder, while the other
                            // sections are hidden instead.
                            trackText.setText(R.string.track_has_no_title);
                        }
                    }
                    /*
                     * Artist
                     */
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    /*
                     * Album
                     */
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    /*
                     * Year
                     */
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    /*
                     * ShoutCast
                     */
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    } else {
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
                    /*
                     * Description
                     */
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would be limited by the old content height.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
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
                break;
            }
            // Chooses the lookup by item kind: a live stream uses ListingTask on its uri unless
            // hasNewHtml rejects that uri, an asset reads its metadata through a file descriptor,
            // and anything else goes to CacheTask. The running task is kept in trackInfoTask so a
            // cancel and onDestroy can stop it.
            case 3: {
                final AudioItem track = gettingTrackInfoItem;
                if (track == null) {
                    if (handler != null) {
                        // With no item the error runnable is posted rather than run at once, so it
                        // runs after this preparation finishes.
                        handler.post(new Audio158084_TrackInfoErrorRunnable(this));
                    }
                    break;
                }
                boolean isLiveStream = track.type.isLiveStream();
                if (isLiveStream) {
                    boolean needsParse = hasNewHtml(track.uri);
                    if (needsParse) {
                        gettingTrackInfoItem = track;
                        ListingTask listingTask = new ListingTask(new Audio158084_TrackLoadListener(this, track));
                        trackInfoTask = listingTask;
                        listingTask.execute(new String[]{track.uri});
                    } else {
                        // A rejected uri skips the network and shows the dialog with title and
                        // description only.
                        TrackInfo trackInfo = TrackInfo.empty();
                        showTrackInfo(track, trackInfo);
                    }
                } else {
                    gettingTrackInfoItem = track;
                    if (track.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(new Audio158084_TrackInfoCallback(this, track));
                        trackInfoTask = assetMetadataTask;
                        try {
                            String filename = track.uri;
                            // Assets sit under the playlist folder when one is set: folder "audio"
                            // and uri "a.mp3" open "audio/a.mp3". openFd throws IOException for a
                            // missing or compressed asset, and then the dialog shows the title and
                            // description alone.
                            String dirname = playlist != null ? playlist.folder : null;
                            if (dirname != null && !"".equals(dirname)) {
                                filename = dirname + "/" + filename;
                            }
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio158084_TrackInfoRunnable(this, track));
                            }
                        }
                    } else {
                        CacheTask cacheTask = new CacheTask(new Audio158084_TrackInfoCallback(this, track));
                        trackInfoTask = cacheTask;
                        cacheTask.execute(new String[]{track.uri});
                    }
                }
                break;
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        /* Update shuffle mode's submenu item */
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistOrder order = getShuffleMode();
                int menuItemId = (order == Playlist.PlaylistOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        /* Update repeat mode's submenu item */
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(requestedTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(requestedTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(requestedTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        requestedSoundType = -1;
        requestedTrackIndex = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio158084_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long timeout = 86400000L;
                loadPlaylist(timeout);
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
        paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !connecting) {
            connecting = true;
            Intent intent = new Intent("com.gardelio.bassbooster3d.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.gardelio.bassbooster3d.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.gardelio.bassbooster3d.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.gardelio.bassbooster3d.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.gardelio.bassbooster3d.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.gardelio.bassbooster3d.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.gardelio.bassbooster3d.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.gardelio.bassbooster3d.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.gardelio.bassbooster3d.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.gardelio.bassbooster3d.Audio158084.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.gardelio.bassbooster3d.Audio158084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.gardelio.bassbooster3d.Audio158084.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.gardelio.bassbooster3d.Audio158084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.gardelio.bassbooster3d.Audio158084.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }
        updatePlaybackUi();
    }
    @Override
    protected void onStop() {
        super.onStop();
        if ((playlistExpandable == true) && (Audio158084_PlaylistManager.isSavingOrExpanding(this) != true)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || connecting) {
            unbindService(playerConnection);
            serviceBound = false;
            connecting = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int textColor) {
        if (toolbarBgColor != -1) {
            toolbarColor = toolbarBgColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * True for any non-null uri other than the one stored in lastBadHtml; null counts as not new.
     */
    private boolean hasNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml)) ? true : false;
    }
    /**
     * True only with a bound cache service and a non-empty name whose resolved path exists on
     * disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }
    /**
     * Runs once a second through postDelayed on the seek bar while the service reports playing. It
     * stops quietly without a service or after onStop has cleared the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    /**
     * One listener handles both buttons and tells them apart by which; back or an outside touch
     * goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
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
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }
    /**
     * Drops the previous dialog 2, so the next showDialog(2) shows fresh views.
     */
    void refreshClipViews() {
        removeDialog(2);
    }
    /**
     * Clears the lookup state at once, then on the main thread removes the progress dialog, fills
     * the dialog 2 fields and shows it. With real stream details the title gets the song title
     * after a blank line, and trackInfoShoutcast gets five lines: online or offline, current and
     * unique listeners, peak, max and bitrate. With null or the TrackInfo.empty() instance only
     * the title and description are shown.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo trackInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String status;
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // For example, title Radio and song Live Set give Radio, two line
                            // separators, then Live Set.
                            trackInfoTitle = track.title + separator + separator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // A non-zero status reads as online, zero as offline.
                        if (trackInfo.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        status += separator;
                        status += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        status += separator;
                        status += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        status += separator;
                        status += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        status += separator;
                        status += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        status = "";
                    }
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(track.uri);
                }
            });
        }
    }
    /**
     * Builds title (artist, year, album), listing only the parts present, separated by commas,
     * then appends the uri after a space when it is shareable. For example, title T, artist A, no
     * year and album C give T (A, C). Without a title the uri alone is used, and the result is
     * always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String year = item.year;
                String album = item.album;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                if (hasArtist || hasYear || hasAlbum) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                            if (hasAlbum) {
                                title += ", " + album;
                            }
                        } else if (hasAlbum) {
                            title += ", " + album;
                        }
                    } else if (hasYear) {
                        title += year;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                    } else if (hasAlbum) {
                        title += album;
                    }
                    title += ")";
                }
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                msg = title;
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.gardelio.bassbooster3d.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.gardelio.bassbooster3d.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }
    /**
     * Acts only while this screen's list is the one the service plays, so broadcasts about another
     * list leave the controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState state;
            String intentAction = intent.getAction();
            if (isCurrentPlaylistPlaying() != true) {
                return;
            }
            if ("com.gardelio.bassbooster3d.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.gardelio.bassbooster3d.extra.STATE");
                intent.getIntExtra("com.gardelio.bassbooster3d.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name: NullPointerException for
                // null, IllegalArgumentException otherwise.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        {
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                        }
                        break;
                    // Stopped resets the bar and time and blanks a real title, leaving the
                    // no-track placeholder as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused starts the blinking time label; Playing and Preparing stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.gardelio.bassbooster3d.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Follows the service's seek position; before updatePlaybackUi has found the bar,
                // the update is skipped.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.gardelio.bassbooster3d.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.gardelio.bassbooster3d.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // An empty text shows the no-track placeholder; a real text is blanked when the
                // service is stopped and a real title was being shown.
                String newTrackTitle = intent.getStringExtra("com.gardelio.bassbooster3d.extra.NOW_PLAYING_TEXT");
                if (newTrackTitle != null && newTrackTitle.length() != 0) {
                    if (audioService != null) {
                        state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newTrackTitle = "";
                        }
                    }
                } else {
                    newTrackTitle = getString(R.string.no_track);
                }
                setTrackTitle(newTrackTitle);
            } else if ("com.gardelio.bassbooster3d.broadcast.TRACK_CHANGED".equals(intentAction)) {

            } else if ("com.gardelio.bassbooster3d.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.gardelio.bassbooster3d.extra.ERROR_MESSAGE");
                // Errors replace the title text.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // This is decided before the playlist field is replaced. It stays true when the
            // service holds no playlist or one that isSamePlaylist the old local list, which means the
            // new list may safely replace it. It is false without a service, which also keeps the
            // audioService calls below from running on null.
            boolean playerPlaylistIsLoaded = true;
            if ("com.gardelio.bassbooster3d.Audio158084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                if (audioService == null) {
                    playerPlaylistIsLoaded = false;
                } else {
                    Playlist loadedPlaylist = audioService.getPlaylist();
                    if (loadedPlaylist != null && !loadedPlaylist.isSamePlaylist(playlist)) {
                        playerPlaylistIsLoaded = false;
                    }
                }
                // Stored modes override whatever the loaded file carried, so the last choice made
                // on this screen wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio158084_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again right away through the manager.
                    savePlaylist();
                    if (playerPlaylistIsLoaded == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.gardelio.bassbooster3d.Audio158084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No usable saved file, so the list is expanded from the resource arrays instead.
                expandPlaylist();
            } else if ("com.gardelio.bassbooster3d.Audio158084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                if (audioService == null) {
                    playerPlaylistIsLoaded = false;
                } else {
                    Playlist loadedPlaylist = audioService.getPlaylist();
                    if (loadedPlaylist != null && !loadedPlaylist.isSamePlaylist(playlist)) {
                        playerPlaylistIsLoaded = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio158084_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playerPlaylistIsLoaded == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops whether or not a list arrived.
                stopRefreshAnimation();
            } else if ("com.gardelio.bassbooster3d.Audio158084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {

            } else if ("com.gardelio.bassbooster3d.Audio158084.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusString = intent.getStringExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING stops the
                    // refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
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
     * Reconciles the cache service's per-uri records with the files on disk and, when a service is
     * bound, with what it is playing, returning whether any record changed. The activity field
     * must be set before execute, since doInBackground reads it; onPostExecute redraws the rows
     * only after a change and only if not cancelled. The loop checks isCancelled on every item, so
     * onStop's cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Audio158084 activity;
        @Override
        protected void onCancelled() {
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean modified = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wifiOnlyBuffering = NetworkUtils.isCacheAllowed();
                boolean wifiOnlyQueuedDownloads = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this list is not the service's, a placeholder item from
                    // AudioItem.empty() is compared instead of the current item.
                    AudioItem playingItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && isCancelled() == false; ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem data = activity.audioCacheService.getItem(uri);
                                // A record flagged downloaded stays so only when isCacheAllowed is
                                // true and its file exists; otherwise the flag is cleared. A
                                // record in DOWNLOADED state without the flag is flagged saved
                                // when the same test passes, and reset to NONE otherwise.
                                if (data.downloaded) {
                                    if (!(wifiOnlyBuffering && activity.cachedFileExists(data.fileName))) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        modified = true;
                                    }
                                } else if (data.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiOnlyBuffering && activity.cachedFileExists(data.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = data.state;
                                // Queued entries start downloading when isDownloadAllowed is true
                                // and the item is cacheable and not a live stream. An entry marked
                                // PLAYING or STREAMING that is not the service's current item on
                                // this list becomes STOPPED.
                                if (wifiOnlyQueuedDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isPlayingItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged in any other state.
                            if (isActive && isPlayingItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, state);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file checks run, with the same
                    // outcomes as above.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && isCancelled() == false; ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem data = activity.audioCacheService.getItem(uri);
                                if (data.downloaded) {
                                    if (wifiOnlyBuffering && activity.cachedFileExists(data.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (data.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiOnlyBuffering && activity.cachedFileExists(data.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(modified);
        }
        @Override
        protected void onPostExecute(Boolean modified) {
            // A cancelled task leaves the list as it is.
            if (!isCancelled()) {
                if (modified == true) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
