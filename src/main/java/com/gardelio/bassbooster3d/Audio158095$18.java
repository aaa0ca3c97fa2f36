package com.gardelio.bassbooster3d;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * emptied.
 */
final class Audio158095$18 implements Runnable
{

    final Audio158095      outer;
    final AudioItem item;

    Audio158095$18(final Audio158095 Audio158095,
                              final AudioItem currentItem)
    {
        super();
        outer   = Audio158095;
        item = currentItem;
     }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.removeClipViews();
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
