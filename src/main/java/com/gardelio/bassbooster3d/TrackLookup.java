/*
 * Groups the callback type for live-stream lookups, which adds error reporting to the plain result
 * listener.
 */
package com.gardelio.bassbooster3d;

/**
 * Holds the callback of the live-stream lookup.
 */
final class TrackLookup {
    private TrackLookup() {
    }

    /**
     * A failed lookup first reports onError with the stream's URL and code -1 (not reachable) or
     * -3 (not a status page), then delivers TrackInfo.empty() through onTrackInfo.
     */
    interface LoadCallback extends TrackInfoListener {
        void onError(String text, int code);
    }
}
