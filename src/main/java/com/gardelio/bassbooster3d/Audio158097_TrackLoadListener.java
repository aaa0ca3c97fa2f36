/*
 * Lookup callback for Audio158097, bound to the AudioItem captured at construction.
 */
package com.gardelio.bassbooster3d;

/**
 * Lookup callback tied to one AudioItem. It forwards results to the owner.
 */
final class Audio158097_TrackLoadListener implements TrackLookup.LoadCallback
{
	final Audio158097 owner;
	final AudioItem audioItem;


	Audio158097_TrackLoadListener(Audio158097 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo lookupResult)
	{
		// The captured item is passed along, so the result is shown for the track that was
		// requested even if the owner has moved on.
		owner.showTrackInfo(audioItem, lookupResult);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 keep the url on the owner. Other codes are ignored.
		if (code == -3 || code == -1)
			this.owner.lastBadHtml = url;
	}

}
