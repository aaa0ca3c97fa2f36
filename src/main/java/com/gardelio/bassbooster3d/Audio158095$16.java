package com.gardelio.bassbooster3d;

/**
 * Lookup callback tied to the item captured at creation. The result is passed to outer together
 * with that item.
 */
final class Audio158095$16 implements TrackLookup.LoadCallback
{

    final Audio158095      outer;
    final AudioItem item;

    Audio158095$16(final Audio158095 Audio158095,
                              final AudioItem prevItem)
    {
        super();
        outer   = Audio158095;
        item = prevItem;
     }

    @Override
    public final void onTrackInfo(final TrackInfo result)
    {
        outer.showTrackInfo(item,
                                      result);
    }

    @Override
    public final void onError(final String json,
                              final int    stage)
    {
        // only stages -3 and -1 keep the response text
        if (stage != -3 && stage != -1)
        {
            return;
        }
        // Each error from stage -3 or -1 overwrites the stored text, so only the last one is kept.
        outer.lastBadHtml = json;
    }
};
