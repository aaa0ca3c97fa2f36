package com.gardelio.bassbooster3d;

/**
 * Lookup callback tied to one AudioItem. It forwards results to the owner.
 */
final class Audio158097$16 implements TrackLookup.LoadCallback
{
	final Audio158097 owner;
	final AudioItem audioItem;


	Audio158097$16(Audio158097 audio158097, AudioItem audioItem)
	{
		owner = audio158097;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo lookupResult)
	{
		owner.showTrackInfo(audioItem, lookupResult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the text on the owner. Other codes are ignored.
		if (i == -3 || i == -1)
			this.owner.lastBadHtml = s;
	}

}
