package com.gardelio.bassbooster3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import station.RadioStation;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Device device = new Device();
    private final List<Object> results = new ArrayList<>();

    private final TrackLookup.LoadCallback callback = new TrackLookup.LoadCallback() {
        @Override
        public void onError(String text, int code) {
            results.add(text + " " + code);
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            results.add(info);
        }
    };

    @Test
    public void statusPagesAreParsed() {
        TrackInfo online = ListingTask.getTrackInfo("http://x/stream", "<html><body>3,1,7,32,2,128,Bass, Live</body></html>");
        assertEquals(3, online.currentListeners);
        assertEquals(1, online.status);
        assertEquals(7, online.peakListeners);
        assertEquals(32, online.maxListeners);
        assertEquals(2, online.uniqueListeners);
        assertEquals(128, online.bitrate);
        assertEquals("Bass, Live", online.getSongTitle());
        TrackInfo offline = ListingTask.getTrackInfo("http://x/stream", "<html><body>0,0,0,32,0,0,</body></html>");
        assertEquals(0, offline.status);
        assertEquals("", offline.getSongTitle());
        assertNull(ListingTask.getTrackInfo("http://x/stream", "<html><body>Not found</body></html>"));
        assertNull(ListingTask.getTrackInfo("http://x/stream", "<html><body>a,b,c,d,e,f,g</body></html>"));
    }

    private TrackInfo lookUp(String url) {
        results.clear();
        new ListingTask(callback).execute(url);
        device.runUntil("the lookup", () -> !results.isEmpty() && results.get(results.size() - 1) instanceof TrackInfo);
        return (TrackInfo) results.get(results.size() - 1);
    }

    @Test
    public void theStationStatusCountsItsListeners() throws Exception {
        RadioStation station = new RadioStation(0, new File("stubs/station/files"), 5);
        station.start();
        String stream = "http://localhost:" + station.getPort() + "/stream";
        try {
            TrackInfo idle = lookUp(stream);
            assertEquals(0, idle.currentListeners);
            assertEquals(5, idle.maxListeners);
            try (InputStream listener = new URL(stream).openStream()) {
                listener.read(new byte[100]);
                TrackInfo listened = lookUp(stream);
                assertEquals(1, listened.currentListeners);
                assertEquals(1, listened.peakListeners);
                assertEquals(1, listened.uniqueListeners);
                assertEquals(64, listened.bitrate);
                assertTrue(listened.getSongTitle().matches("remote_bass|station_bass"));
            }
        } finally {
            station.stop();
        }
        assertSame(TrackInfo.empty(), lookUp(stream));
        assertEquals(stream + " -1", results.get(0));
    }

    @Test
    public void tagsAreReadFromAPackedFileAndFromAUrl() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Packed Tones");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost/remote.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio158084/playlist_628205_617121_158084/bass_low.wav");
        new AssetMetadataTask(results::add).execute(file);
        new CacheTask(results::add).execute("http://localhost/remote.mp3");
        device.runUntil("both tags", () -> results.size() == 2);
        assertEquals("Packed Tones", ((TrackInfo) results.get(0)).album);
        assertEquals("2026", ((TrackInfo) results.get(1)).year);
    }
}
