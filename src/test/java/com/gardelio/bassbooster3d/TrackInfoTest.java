/*
 * Feeds ListingTask.getTrackInfo a set of status pages and checks how the comma-separated body
 * maps onto TrackInfo fields, including the bodies that give null.
 */
package com.gardelio.bassbooster3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Test
    public void statusPagesAreParsed() {
        // The fields map in order to current listeners, status, peak, max, unique listeners and
        // bitrate. The title is everything after the sixth comma, so its own comma survives.
        TrackInfo online = ListingTask.getTrackInfo("http://x/stream", "<html><body>3,1,7,32,2,128,Bass, Live</body></html>");
        assertEquals(3, online.currentListeners);
        assertEquals(1, online.status);
        assertEquals(7, online.peakListeners);
        assertEquals(32, online.maxListeners);
        assertEquals(2, online.uniqueListeners);
        assertEquals(128, online.bitrate);
        assertEquals("Bass, Live", online.getSongTitle());
        // An empty last field gives an empty title rather than null.
        TrackInfo offline = ListingTask.getTrackInfo("http://x/stream", "<html><body>0,0,0,32,0,0,</body></html>");
        assertEquals(0, offline.status);
        assertEquals("", offline.getSongTitle());
        // A body without seven fields, or with fields that are not numbers, yields null rather
        // than a TrackInfo.
        assertNull(ListingTask.getTrackInfo("http://x/stream", "<html><body>Not found</body></html>"));
        assertNull(ListingTask.getTrackInfo("http://x/stream", "<html><body>a,b,c,d,e,f,g</body></html>"));
    }
}
