/*
 * Lookup callback for Audio158095. It routes results to showTrackInfo and stores some failing URLs
 * in lastBadHtml.
 */
package com.gardelio.bassbooster3d;

/**
 * Lookup callback tied to the item captured at creation. The result is passed to outer together
 * with that item.
 */
final class Audio158095_TrackLoadListener implements TrackLookup.LoadCallback
{

    final Audio158095      outer;
    final AudioItem item;

    Audio158095_TrackLoadListener(final Audio158095 outer,
                              final AudioItem prevItem)
    {
        super();
        this.outer = outer;
        item = prevItem;
     }

    @Override
    public final void onTrackInfo(final TrackInfo result)
    {
        // The item passed is the one captured in the constructor, not what outer holds when the
        // result arrives. A late result is therefore shown for the track it was asked for.
        outer.showTrackInfo(item,
                                      result);
    }

    @Override
    public final void onError(final String url,
                              final int    code)
    {
        // only codes -3 and -1 keep the url
        if (code != -3 && code != -1)
        {
            // Example: code -2 returns here, and lastBadHtml keeps whatever it held before.
            return;
        }
        // Each error with code -3 or -1 overwrites the stored url, so only the last one is kept.
        outer.lastBadHtml = url;
    }
};
