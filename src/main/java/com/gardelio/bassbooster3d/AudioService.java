/*
 * Plays a Playlist with one MediaPlayer at a time, takes commands as start intents and through a
 * binder, and announces track, state, position and error changes as local broadcasts. A PLAY that
 * names a playlist id it does not hold fires that playlist's load PendingIntent and parks the
 * start index. When the list comes back through onPlaylistLoaded or onPlaylistExpanded on a worker
 * thread, it is posted to the main thread and handed to the live instance through the static
 * running field. play() builds a fresh player, prepares it asynchronously and enters the
 * foreground; onPrepared starts the sound, onCompletion advances, and errors drop back to Stopped.
 * Every state change is also copied into the playlist.
 */
package com.gardelio.bassbooster3d;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player. Screens bind to it and hand it their playlist, then start it with the PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS actions. It reports through local broadcasts, and runs in the
 * foreground with a notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION = "com.gardelio.bassbooster3d.audio.action.";
    private static final String EXTRA = "com.gardelio.bassbooster3d.extra.";
    private static final String BROADCAST = "com.gardelio.bassbooster3d.broadcast.";
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so the
     * static callbacks reach either the current service or nobody.
     */
    private static AudioService running;

    /**
     * The track a delayed PLAY starts once its playlist has arrived.
     */
    int startIndex;
    /**
     * Together with awaitedPlaylistId it marks a pending PLAY: onPlay sets both, and the flag is
     * cleared when the list arrives or when its load intent was cancelled.
     */
    private boolean autoPlay;
    private String awaitedPlaylistId;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;

    /**
     * A playlist manager has loaded a list from its file. Called on the manager's worker thread.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        post(loaded);
    }

    /**
     * A playlist manager has expanded a list. Called on the manager's worker thread.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        post(expanded);
    }

    private static void post(final Playlist newPlaylist) {
        // Moves the hand-off from the loader's worker thread onto the main thread, where
        // onStartCommand and the lifecycle callbacks also run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A service destroyed before the post runs has already cleared running, so a list
                // that arrives late is dropped.
                if (running != null && newPlaylist != null) {
                    running.takePlaylist(newPlaylist);
                }
            }
        });
    }

    /**
     * A delayed PLAY waiting for this list plays now; otherwise the newer copy replaces the list
     * being played, keeping its current track and state.
     */
    private void takePlaylist(Playlist newPlaylist) {
        // Example: a PLAY for id "b" while the service holds list "a" parks startIndex; when list
        // "b" arrives it becomes the playlist and startIndex is played as given.
        if (autoPlay && newPlaylist.id != null && newPlaylist.id.equals(awaitedPlaylistId)) {
            setPlaylist(newPlaylist);
            setAutoPlay(false);
            play(startIndex);
        } else if (newPlaylist.isSamePlaylist(playlist) && newPlaylist != playlist) {
            // The current track is found again in the new copy by kind and address, since its
            // index may have shifted there; when nothing is current, -1 is passed.
            AudioItem current = getCurrentItem();
            newPlaylist.setCurrentIndex(current != null ? newPlaylist.indexOf(current) : -1);
            // Carries the live player state over, so the new copy reports the same state as the
            // player.
            newPlaylist.state = state;
            playlist = newPlaylist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O on; the id "audio_player" must match the one
        // buildNotification uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player", getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null, which matches no branch because each comparison calls
        // equals on the constant.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            // PAUSE only acts on a playing track, which also guarantees that player is non-null;
            // while preparing, paused or stopped it is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        } else if (getPreviousAction().equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY for a playlist this service does not hold sends the playlist's load intent and
     * waits for the list. Otherwise it plays TRACK_INDEX, or with -1 the current track or else
     * the first; the paused current track resumes.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Example: while holding list "a", a PLAY with PLAYLIST_ID "b" and TRACK_INDEX 3 stores
        // "b" and 3 and waits; a PLAY with no id, or with "a", goes on below.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitedPlaylistId = playlistId;
            startIndex = index;
            setAutoPlay(true);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Without a load intent the PLAY still waits, for a list that may arrive by other
            // means.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent will never produce the list, so the waiting PLAY is
                    // dropped.
                    setAutoPlay(false);
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // Example: TRACK_INDEX -1 with current index 4 plays or resumes track 4; with no
            // current index it starts at track 0.
            index = playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : 0;
        }
        // Resuming reuses the existing player so the position is kept; any other index builds a
        // new player that starts from the beginning.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            play(index);
        }
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // The index becomes current before the player is built, so the broadcasts and the
        // notification below, and fail(), all refer to this track.
        playlist.setCurrentIndex(index);
        // Only one player exists at a time; the previous one is released before the new one is
        // made.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets are opened under the playlist's folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3", while a null or empty folder opens "a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation runs in the background and ends in onPrepared or onError, so this method
            // returns while the state is still Preparing.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
            return;
        }
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(PlaybackState.Preparing);
        // Entering the foreground again for each new track refreshes the notification with that
        // track's texts, and the fixed id replaces the previous notification.
        startForeground(R.id.audio_player_notification, buildNotification(item));
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Passing true also removes the notification.
        stopForeground(true);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, item.title)));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Tapping the notification opens the screen that owns the playlist.
     */
    private Notification buildNotification(AudioItem item) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(item.title)
                .setContentText(item.description)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            // Request code 0 together with FLAG_UPDATE_CURRENT reuses one PendingIntent and
            // replaces its extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, which takePlaylist carries over to a
            // newer copy of the list.
            playlist.state = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // Every category of an intent must appear in a receiver's filter, so receivers of these
        // broadcasts need CATEGORY_DEFAULT in their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback begins as soon as preparation ends, so a prepared track plays without a further
        // command.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Moves on as the playlist's order and repeat mode say, or stops at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        play(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getCurrentItem() != null ? getCurrentItem() : AudioItem.empty());
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replacing the list here neither touches the player nor broadcasts anything; the next
        // command works on the new list.
        this.playlist = playlist;
    }

    /**
     * Switched off, it drops a delayed PLAY that still waits for its playlist.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    public boolean isTrackLoaded() {
        // Preparing is excluded, so before onPrepared the getters below return -1 and seekTo does
        // nothing.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a track from the network is loaded.
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Any kind other than an asset counts, remote files as well as live streams, and so does
        // the Preparing state.
        return state != PlaybackState.Stopped && item != null && !item.isAsset();
    }

    /**
     * Milliseconds, or -1 while no track is loaded.
     */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (isTrackLoaded()) {
            player.seekTo(millis);
            // The broadcast carries the requested position, not one read back from the player.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Falls back to OFF when no list is held, so callers always get a value.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /**
     * All actions share one prefix; clients build their intents with these getters so that
     * onStartCommand's comparisons match.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
