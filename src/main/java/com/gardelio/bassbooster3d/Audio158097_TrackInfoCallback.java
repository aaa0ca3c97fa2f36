/*
 * Shows the tags of one AudioItem in Audio158097's dialog 2. It writes six track info fields on
 * the owner, rebuilds the clip views around them, and closes dialog 3 first.
 */
package com.gardelio.bassbooster3d;

/**
 * Fills the owner's track-info fields from one AudioItem and the received TrackInfo, then shows
 * dialog 2.
 */
final class Audio158097_TrackInfoCallback implements TrackInfoListener
{
	final Audio158097 owner;

	final AudioItem audioItem;

	Audio158097_TrackInfoCallback(Audio158097 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.removeClipViews();
		owner.trackInfoTitle = this.audioItem.title;
		// A null TrackInfo leaves artist, album and year as empty strings rather than null.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is cleared even when a TrackInfo arrived.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.audioItem.description;
		// The views are updated only after every field is set.
		owner.addClipViews();
		// showingTrackInfo is set before refreshClipViews, so the refresh runs with the flag
		// already true.
		this.owner.showingTrackInfo = true;
		owner.refreshClipViews();
		owner.showDialog(2);
	}

}
