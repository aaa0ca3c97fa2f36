/*
 * Receives the tags for one AudioItem and shows them in Audio158095's dialog 2. It combines the
 * item's own title and description with the artist, album and year from the result, and writes
 * them into the activity's track info fields. Dialog 3 is closed first, and the clip views are
 * rebuilt around the field writes.
 */
package com.gardelio.bassbooster3d;

/**
 * Fills outer's track info fields from the captured item and the received info, then shows dialog
 * 2 after removing dialog 3.
 */
final class Audio158095_TrackInfoCallback implements TrackInfoListener
{

    final Audio158095      outer;
    final AudioItem item;

    Audio158095_TrackInfoCallback(final Audio158095 outer,
                              final AudioItem currentItem)
    {
        super();
        this.outer = outer;
        item = currentItem;
     }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        // The clip views stay detached while the six fields change and are added back only
        // afterwards.
        outer.removeClipViews();
        outer.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null.
        if (null != trackInfo)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always empty on this path, whether or not trackInfo arrived.
        outer.trackInfoShoutcast    = "";
        outer.trackInfoDescription = item.description;
        outer.addClipViews();
        // showingTrackInfo is set before refreshClipViews, so the refresh already runs with the
        // flag true.
        outer.showingTrackInfo = true;
        outer.refreshClipViews();
        outer.showDialog(2);
    }
};
