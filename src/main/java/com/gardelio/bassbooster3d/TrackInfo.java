/*
 * Carries the result of a track-info lookup, with one shared empty instance standing for nothing
 * found.
 */
package com.gardelio.bassbooster3d;

/**
 * What a track-info lookup found: a station's status for a live stream, or a file's tags.
 */
public class TrackInfo {
    /**
     * Its fields are package-private, so writing to them would change what every caller of empty()
     * sees.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    /**
     * Not 0 while the station is on the air.
     */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String artist;
    String album;
    String year;
    String songTitle;

    /**
     * The one shared "nothing found"; callers compare with it by identity.
     */
    static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Never null.
     */
    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
