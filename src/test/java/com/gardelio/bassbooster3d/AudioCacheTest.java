/*
 * Drives AudioCacheService through started-service intents against a local RadioStation that
 * serves stub files, and reads the results from the local broadcasts the service sends. Device
 * creates the service, delivers each intent and runs the main looper. The broadcasts list fills as
 * the service reports, and await consumes that list in order. The cases are a download with
 * autoplay, a repeat download answered from the cache, a delete, a cancel, failed downloads, an
 * index file that outlives a restart, and a switch between index files.
 */
package com.gardelio.bassbooster3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import station.RadioStation;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes to which the tests append action, broadcast and extra names; intents and broadcasts
     * are matched by these full names.
     */
    private static final String ACTION = "com.gardelio.bassbooster3d.AudioCache.action.";
    private static final String BROADCAST = "com.gardelio.bassbooster3d.AudioCache.broadcast.";
    private static final String EXTRA = "com.gardelio.bassbooster3d.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    private Device device;
    private RadioStation station;
    private String files;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        // The station's port is read back through getPort rather than fixed, so the base URI
        // always points at whatever port the station reports.
        station = new RadioStation(0, new File("stubs/station/files"), 4);
        station.start();
        files = "http://localhost:" + station.getPort() + "/";
        // The receiver is registered before any intent is sent, so no broadcast from the service
        // can arrive unrecorded.
        broadcasts = device.record(BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DOWNLOADED", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "ERROR");
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private Intent request(String action, String uri) {
        // The source URI travels in the FROM_URI extra, and the intent targets AudioCacheService
        // explicitly, so Device delivers it there.
        return new Intent(ACTION + action, null, context, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
    }

    /**
     * The first broadcast of the kind since the last one awaited.
     */
    private Intent await(String broadcast) {
        // After the wait succeeds, the loop discards every earlier broadcast of another kind, so
        // the list always starts just past the one returned. For example, with [SAVED, DOWNLOADED]
        // and DOWNLOADED awaited, SAVED is dropped and DOWNLOADED is removed and returned.
        device.runUntil(broadcast, () -> broadcasts.stream().anyMatch(intent -> intent.getAction().equals(BROADCAST + broadcast)));
        while (!broadcasts.get(0).getAction().equals(BROADCAST + broadcast)) {
            broadcasts.remove(0);
        }
        return broadcasts.remove(0);
    }

    private File[] cached() {
        // listFiles gives null while the folder doesn't exist yet, and that case counts as an
        // empty cache.
        File[] found = new File(context.getFilesDir(), "audio_cache").listFiles();
        return found != null ? found : new File[0];
    }

    @Test
    public void aDownloadIsCachedPlayedOnceAndDeleted() {
        String uri = files + "files/remote_bass.wav";
        Intent play = new Intent("com.gardelio.bassbooster3d.audio.action.PLAY", null, context, AudioService.class);
        // Autoplay hands the service a PendingIntent for AudioService's PLAY action; the test
        // later waits for that action among the delivered intents to see that it fired.
        context.startService(request("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(context, IdGenerator.next(), play, 0)));
        Intent downloaded = await("DOWNLOADED");
        // The DOWNLOADED broadcast carries the cache path in TO_PATH; the file must exist with the
        // stub's full length and be the only file in the cache folder.
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(file.exists());
        assertEquals(8044, file.length());
        assertEquals(1, cached().length);
        device.runUntil("the autoplay", () -> device.delivered.stream().anyMatch(intent -> play.getAction().equals(intent.getAction())));

        // A second download of the same URI must be answered with ALREADY_IN_CACHE and the same
        // path, with the service out of the foreground.
        context.startService(request("DOWNLOAD", uri));
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(device.service(AudioCacheService.class)).isForegroundStopped());

        // A delete by URI must broadcast DELETED and remove the cached file from disk.
        context.startService(request("DELETE", uri));
        await("DELETED");
        assertFalse(file.exists());
    }

    @Test
    public void aCancelStopsARunningDownload() {
        String uri = files + "stream";
        context.startService(request("DOWNLOAD", uri));
        AudioCacheService cache = device.service(AudioCacheService.class);
        // The cancel waits until the item is DOWNLOADING, so it ends a transfer that is under way
        // rather than one that hasn't begun.
        device.runUntil("the download", () -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(uri);
        device.runUntil("the cancel", () -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        // A cancelled download must leave nothing in the cache folder.
        assertEquals(0, cached().length);
    }

    @Test
    public void aMissingFileOrAPageIsAnError() {
        // A missing file and a page that isn't audio must each end in ERROR. The broadcast names
        // the URI in FILE and inside the message, and the item is left in the ERROR state.
        for (String uri : new String[] {files + "files/missing.wav", files + "7.html"}) {
            context.startService(request("DOWNLOAD", uri));
            Intent error = await("ERROR");
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(uri));
            assertEquals(CacheItem.CacheState.ERROR, device.service(AudioCacheService.class).getItem(uri).state);
        }
        assertEquals(0, cached().length);
    }

    @Test
    public void theIndexSurvivesARestart() {
        String uri = files + "files/station_bass.wav";
        // Selecting an index file before the download makes the service record the item in it, and
        // SAVED marks that write.
        device.service(AudioCacheService.class).selectCache("audio_cache.dat");
        context.startService(request("DOWNLOAD", uri));
        await("SAVED");
        // Destroying and fetching the service creates a fresh instance, which must not know the
        // URI until the same index file is selected again.
        device.stop(AudioCacheService.class);
        AudioCacheService restarted = device.service(AudioCacheService.class);
        assertFalse(restarted.isItemCached(uri));
        restarted.selectCache("audio_cache.dat");
        // The loaded index isn't expected to be ready at once, so the check polls until the item
        // shows as cached with its file still on disk.
        device.runUntil("the loaded index", () -> restarted.isItemCached(uri));
        assertTrue(new File(restarted.getItemPath(uri)).exists());
    }

    @Test
    public void choosingIndexFilesKeepsWhatIsCachedAndEndsTheEarlierFilesDownloads() {
        String uri = files + "files/remote_bass.wav";
        context.startService(request("DOWNLOAD", uri));
        await("DOWNLOADED");
        AudioCacheService cache = device.service(AudioCacheService.class);
        // Choosing an index after a download must keep the item that is already cached.
        cache.selectCache("first.dat");
        assertTrue(cache.isItemCached(uri));
        // download reports true for the missing file and the service stays in the foreground while
        // that download runs; selecting another index must end it, which shows as the foreground
        // being stopped.
        assertTrue(cache.download(files + "files/missing.wav", false, false, null));
        assertFalse(shadowOf(cache).isForegroundStopped());
        cache.selectCache("second.dat");
        device.runUntil("the end of the first file's download", () -> shadowOf(cache).isForegroundStopped());
    }
}
