/*
 * Shows the tags of one track in Audio158098's dialog 2. It writes the host's track fields, which
 * carry no "Info" in their names, and rebuilds the clip views around them.
 */
package com.gardelio.bassbooster3d;

/**
 * Fills the host's track-info fields for one track, then shows the info dialog.
 */
final class Audio158098_TrackInfoCallback implements TrackInfoListener {
    final AudioItem track;

    Audio158098_TrackInfoCallback(final Audio158098 host, final AudioItem track) {
    	this.host = host;
		this.track = track;
	}

    @Override
    public final void onTrackInfo(TrackInfo info) {

        host.removeDialog(3);
        host.removeClipViews();
        // Display whatever info we have
        host.trackTitle = this.track.title;
        // With no info, the fields are cleared so values from a previously shown track don't
        // linger.
        if (info != null) {
        	host.trackArtist = info.artist;
        	host.trackAlbum = info.album;
        	host.trackYear = info.year;

        } else {
        	host.trackArtist = "";
        	host.trackAlbum = "";
        	host.trackYear = "";
        }
        // Shoutcast is emptied on this path even when tags arrived.
        host.trackShoutcast = "";  	
        host.trackDescription = this.track.description;

        // The fields are set before the dialog is prepared and shown, so it displays this track.
        host.addClipViews();
        // The flag is raised before refreshClipViews, so the refresh runs with it already true.
        host.showingTrackInfo = true;
		host.refreshClipViews();
        host.showDialog(2);
	}

	private final Audio158098 host;
}
