/*
 * A single callback for a finished track-info lookup.
 */
package com.gardelio.bassbooster3d;

/**
 * Receives a lookup's result on the main thread; info may be null.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
