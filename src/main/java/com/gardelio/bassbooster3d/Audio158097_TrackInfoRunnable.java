/*
 * Opens Audio158097's dialog 2 for one AudioItem without looked-up tags. The six fields are
 * rewritten so nothing from an earlier track remains.
 */
package com.gardelio.bassbooster3d;

/**
 * Shows track info built from the AudioItem alone, with artist, album, year and shoutcast left
 * empty.
 */
final class Audio158097_TrackInfoRunnable implements Runnable
{
	final Audio158097 owner;

	final AudioItem audioItem;

	Audio158097_TrackInfoRunnable(Audio158097 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.removeClipViews();
		// Here the refresh runs right after the reset, before the fields are filled.
		this.owner.refreshClipViews();
		this.owner.trackInfoTitle = this.audioItem.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.audioItem.description;
		// The clip views are reattached only after all six fields are written. Here
		// showingTrackInfo is set after the refresh, not before it.
		this.owner.addClipViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

}
