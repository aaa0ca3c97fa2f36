/*
 * Opens Audio158095's dialog 2 for an AudioItem without any looked-up tags. Only the title and
 * description come from the item.
 */
package com.gardelio.bassbooster3d;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * emptied.
 */
final class Audio158095_TrackInfoRunnable implements Runnable
{

    final Audio158095      outer;
    final AudioItem item;

    Audio158095_TrackInfoRunnable(final Audio158095 outer,
                              final AudioItem currentItem)
    {
        super();
        this.outer = outer;
        item = currentItem;
     }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.removeClipViews();
        // refreshClipViews runs straight after removeClipViews, before the fields and
        // showingTrackInfo are set. In the callback it runs after both.
        outer.refreshClipViews();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast    = "";
        outer.trackInfoDescription = item.description;
        outer.addClipViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
};
