/*
 * Tests AudioService playback through started-service intents and a Device-driven looper. The
 * cases are a list played to its end, a track that can't be opened, and a play request naming a
 * playlist the service doesn't hold yet, with a PendingIntent that loads it. State changes and
 * errors arrive as local broadcasts recorded in setUp, and the player instance is the one Device
 * hands out, so the tests can call it directly.
 */
package com.gardelio.bassbooster3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.gardelio.bassbooster3d.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    private Device device;
    private AudioService player;

    @Before
    public void setUp() {
        device = new Device();
        // The player is created before any intent is sent, so a test can give it a playlist first.
        player = device.service(AudioService.class);
        broadcasts = device.record("com.gardelio.bassbooster3d.broadcast.STATE_CHANGED", "com.gardelio.bassbooster3d.broadcast.ERROR");
    }

    /**
     * Builds a playlist of asset tracks whose titles and descriptions are the file names; under
     * Device every asset source lasts TRACK_MILLIS.
     */
    private Playlist playlist(String... files) {
        String[] titles = files.clone();
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        Playlist.Builder builder = new Playlist.Builder("Audio158084/playlist_628205_617121_158084", "Audio158084/playlist_628205_617121_158084");
        return builder.addTracks(files, titles, titles, types).build();
    }

    private void send(String action, int trackIndex) {
        context.startService(new Intent(action, null, context, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", trackIndex));
    }

    private String lastState() {
        // Scans from the newest broadcast backward and returns the STATE of the latest one that
        // has it, or null when none does.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).hasExtra(EXTRA + "STATE")) {
                return broadcasts.get(i).getStringExtra(EXTRA + "STATE");
            }
        }
        return null;
    }

    @Test
    public void theEndOfTheListStopsWithRepeatOff() {
        player.setPlaylist(playlist("bass_low.wav", "bass_high.wav"));
        // Playback starts on the last of two tracks with the default repeat mode, so one track's
        // length plus 500 ms of looper time must bring the player to a stop.
        send(player.getPlayAction(), 1);
        device.runUntil("playing", player::isPlaying);
        device.runFor(Duration.ofMillis(Device.TRACK_MILLIS + 500));
        assertTrue(player.isStopped());
    }

    @Test
    public void aTrackThatCannotBePlayedIsReported() {
        player.setPlaylist(playlist("missing.wav"));
        send(player.getPlayAction(), 0);
        // The wait ends once the newest broadcast carries an error message; the message must be
        // error_playing_track formatted with the file name, and the player must be stopped.
        device.runUntil("the error", () -> !broadcasts.isEmpty() && broadcasts.get(broadcasts.size() - 1).hasExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(context.getString(R.string.error_playing_track, "missing.wav"), broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(player.isStopped());
    }

    @Test
    public void aDelayedPlayLoadsItsPlaylistFirst() throws Exception {
        Playlist saved = playlist("bass_low.wav", "bass_high.wav");
        // The list is saved under the screen's file name and the PendingIntent loads that file.
        // The play intent names the list by id, so the service must load it before playing index 1
        // of it.
        new Playlist.PlaylistLoader(saved).save(context, "Audio158084_playlist.json");
        PendingIntent load = PendingIntent.getService(context, IdGenerator.next(), Audio158084_PlaylistManager.createLoadIntent(context, "Audio158084_playlist.json"), 0);
        context.startService(new Intent(player.getPlayAction(), null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load));
        device.runUntil("the loaded list playing", player::isPlaying);
        assertNotNull(player.getPlaylist());
        assertTrue(player.getPlaylist().isSamePlaylist(saved));
        assertEquals(1, player.getPlaylist().getCurrentIndex());
    }
}
