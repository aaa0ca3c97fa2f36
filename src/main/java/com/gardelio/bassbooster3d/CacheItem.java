/*
 * Records one cached remote file: whether it is kept, where it lives, its cache or playback state
 * and a saved position. One shared instance stands in for unknown URIs.
 */
package com.gardelio.bassbooster3d;

/**
 * One entry of the download cache.
 */
public class CacheItem {
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Every lookup of an unknown URI returns this same object, so changing its fields would change
     * them for all such lookups.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * The file is downloaded and kept.
     */
    boolean downloaded;
    /**
     * The path of the local file.
     */
    String fileName = "";
    CacheState state = CacheState.NONE;
    /**
     * The remembered playback position.
     */
    int progress;

    /**
     * The shared item returned for a URI the cache does not know.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
