/*
 * Opens Audio158098's dialog 2 for a track with no looked-up tags. The rest of the fields are
 * emptied.
 */
package com.gardelio.bassbooster3d;

/**
 * Shows the info dialog for one track using only its own title and description.
 */
final class Audio158098_TrackInfoRunnable implements Runnable {
    final AudioItem track;

    Audio158098_TrackInfoRunnable(final Audio158098 host, final AudioItem track) {
    	this.host = host;
		this.track = track;
	}

    @Override
    public final void run() {

        host.removeDialog(3);
        host.removeClipViews();
		// The refresh runs here, before the fields change and before showingTrackInfo is set. The
		// callback refreshes last.
		host.refreshClipViews();
        // Display whatever info we have
        host.trackTitle = this.track.title;
       	// Clearing these prevents values from a previously shown track from appearing.
       	host.trackArtist = "";
       	host.trackAlbum = "";
       	host.trackYear = "";
        host.trackShoutcast = "";
        host.trackDescription = this.track.description;

        host.addClipViews();
        host.showingTrackInfo = true;
        host.showDialog(2);
	}

	private final Audio158098 host;
}
