/*
 * Tests Playlist, its Builder and PlaylistLoader without services. The cases cover stepping under
 * each repeat mode, shuffling, expanding a playlist entry fetched over HTTP into its tracks, a
 * JSON save and load round trip, and cancelling an expansion in progress. Remote playlists come
 * from a RadioStation over a temporary folder or from a bare socket on a free port.
 */
package com.gardelio.bassbooster3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import station.RadioStation;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String NAME = "Audio158084/playlist_628205_617121_158084";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a list of count asset tracks named track0.wav upward, using the file names as titles
     * and descriptions too.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.Builder("list", NAME).addTracks(files, files, files, types).build();
    }

    @Test
    public void steppingFollowsTheRepeatMode() {
        Playlist list = tracks(3);
        list.setCurrentIndex(2);
        // With the default repeat mode, completing the last track leaves the index at -1, so no
        // track is current.
        list.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // Under ALL_TRACKS a manual next wraps from 2 to 0, and previous wraps back from 0 to 2.
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK a completed track stays at 2, but a manual next still advances and wraps
        // to 0, and previous at 0 stays at 0.
        list.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(2, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInANewOrder() {
        Playlist list = tracks(8);
        list.order = Playlist.PlaylistOrder.SHUFFLE;
        Set<List<Integer>> orders = new HashSet<>();
        for (int round = 0; round < 3; round++) {
            list.shuffle();
            List<Integer> played = new ArrayList<>();
            // Each round steps manually from the fresh shuffle until the index falls to -1,
            // recording every index visited.
            for (list.next(Playlist.AdvanceReason.MANUAL); list.getCurrentIndex() != -1; list.next(Playlist.AdvanceReason.MANUAL)) {
                played.add(list.getCurrentIndex());
            }
            // Eight distinct indices in eight steps mean every track played exactly once.
            assertEquals(8, new HashSet<>(played).size());
            assertEquals(8, played.size());
            orders.add(played);
        }
        // Removing the plain order must leave at least one round, so three rounds all in plain
        // order would fail.
        orders.remove(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7));
        assertFalse(orders.isEmpty());
    }

    @Test
    public void aPlsFromTheNetworkExpandsIntoItsEntries() throws Exception {
        File folder = Files.createTempDirectory("station").toFile();
        // The pls names two entries: a file URL with a title, and a live path with no title.
        Files.write(new File(folder, "list.pls").toPath(), ("[playlist]\nFile1=http://localhost/one.mp3\nTitle1=One\n"
                + "File2=http://localhost/live\nNumberOfEntries=2\n").getBytes(StandardCharsets.UTF_8));
        RadioStation station = new RadioStation(0, folder, 4);
        station.start();
        try {
            // The single entry of type playlist is fetched and replaced by its two entries. The
            // first takes its title from the pls and is a FILE; the second keeps the outer entry's
            // description and is a live stream.
            Playlist list = new Playlist.Builder("list", NAME).addTracks(
                    new String[] {"http://localhost:" + station.getPort() + "/files/list.pls"},
                    new String[] {"Pls"}, new String[] {"From the pls"}, new String[] {"playlist"}).build();
            assertEquals(2, list.size());
            assertEquals("One", list.getItem(0).title);
            assertEquals(AudioItem.TrackType.FILE, list.getItem(0).type);
            assertEquals("From the pls", list.getItem(1).description);
            assertEquals("http://localhost/live", list.getItem(1).uri);
            assertTrue(list.getItem(1).type.isLiveStream());
        } finally {
            station.stop();
        }
        // An entry of type playlist that can't be read makes build return null.
        assertNull(new Playlist.Builder("list", NAME).addTracks(new String[] {"missing.m3u"}, new String[] {"x"},
                new String[] {"x"}, new String[] {"playlist"}).build());
    }

    @Test
    public void aSavedPlaylistLoadsBackAsItWas() throws Exception {
        Playlist list = tracks(3);
        // The owner class, repeat mode, shuffled order and current index set here must all come
        // back through the save and load.
        list.ownerClassName = Audio158084.class.getName();
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.order = Playlist.PlaylistOrder.SHUFFLE;
        list.shuffle();
        list.setCurrentIndex(1);
        new Playlist.PlaylistLoader(list).save(context, "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        assertFalse(loader.hasFailed());
        // The loader is expected to take lastModified from the saved file, so it must be positive.
        assertTrue(loader.lastModified > 0);
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loaded.isSamePlaylist(list));
        // The loaded list must count as the same playlist and keep the same shuffled order.
        assertTrue(loaded.sharesOrderWith(list));
        assertEquals(3, loaded.size());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(list.getItem(2).uri, loaded.getItem(2).uri);
        assertEquals(NAME, loaded.folder);
        assertEquals(Audio158084.class.getName(), loaded.ownerClassName);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void aCancelStopsTheExpansion() throws Exception {
        // The latch holds the server's reply until the test has cancelled, so the expansion is
        // surely mid-request when cancel is called.
        CountDownLatch cancelled = new CountDownLatch(1);
        try (ServerSocket server = new ServerSocket(0)) {
            Thread slowServer = new Thread(() -> {
                try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                    cancelled.await(10, TimeUnit.SECONDS);
                    out.write("HTTP/1.0 200 OK\r\n\r\n#EXTM3U\nhttp://localhost/a.mp3\n".getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            slowServer.start();
            Playlist.Builder builder = new Playlist.Builder("list", NAME);
            Thread expansion = new Thread(() -> builder.addTracks(new String[] {"http://localhost:" + server.getLocalPort() + "/slow.m3u"},
                    new String[] {"Slow"}, new String[] {"Slow"}, new String[] {"playlist"}));
            // The builder reports pending before addTracks runs; the loop then waits up to 1000 ×
            // 10 ms for it to report running.
            assertTrue(builder.isPending());
            expansion.start();
            for (int wait = 0; !builder.isRunning(); wait++) {
                assertTrue("the expansion did not start", wait < 1000);
                Thread.sleep(10);
            }
            builder.cancel();
            // The reply is released only after the cancel, and the expansion thread gets up to 10
            // s to finish.
            cancelled.countDown();
            expansion.join(10000);
            assertTrue(builder.isCancelled());
            // A cancelled builder builds an empty list, not one holding the late reply's track.
            assertEquals(0, builder.build().size());
        }
    }
}
