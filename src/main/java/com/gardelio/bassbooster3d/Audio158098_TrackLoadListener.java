/*
 * Lookup callback for Audio158098, bound to the track given at construction. It forwards results
 * and stores some failing URLs on the host.
 */
package com.gardelio.bassbooster3d;

/**
 * Forwards the lookup result for one track to the host.
 */
final class Audio158098_TrackLoadListener implements TrackLookup.LoadCallback {
    final AudioItem track;

    Audio158098_TrackLoadListener(final Audio158098 host, final AudioItem track) {
    	this.host = host;
		this.track = track;
	}

    @Override
    public final void onTrackInfo(TrackInfo info) {

        host.showTrackInfo(track, info);
    }

    @Override
    public final void onError(String url, int errorType) {

        // Only these error types are remembered for later retries
        if (errorType != -3 && errorType != -1) {
            // Example: errorType -2 returns here, and the host's lastBadHtml keeps whatever it
            // held before.
            return;
        }
        // Overwrites any URL stored earlier, so only the latest failing URL is kept.
        host.lastBadHtml = url;
    }

	private final Audio158098 host;
}
