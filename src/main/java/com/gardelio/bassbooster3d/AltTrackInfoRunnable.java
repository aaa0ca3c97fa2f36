/*
 * Runnable that shows dialog 2 for an item without looked-up details. It closes dialog 3, fills
 * the title and description from the item, and blanks the artist, album, year and shoutcast
 * fields.
 */
package com.gardelio.bassbooster3d;

final class AltTrackInfoRunnable
    implements Runnable
{
    AltTrackInfoRunnable (Audio158092 _parent, AudioItem _item)
    {
        parent = _parent;
        item = _item;
    }

    private final Audio158092 parent;
    private final AudioItem item;

    /**
     * Display track information dialog.
     */
    @Override
    public void run ()
    {
        parent.removeDialog(3);
        parent.removeClipViews();
        parent.refreshClipViews();
        parent.trackInfoTitle = item.title;
        // Chained assignment gives all four fields the same empty string.
        parent.trackInfoArtist
        = parent.trackInfoAlbum
        = parent.trackInfoYear
        = parent.trackInfoShoutcast
        = "";
        parent.trackInfoDescription = item.description;
        parent.addClipViews();
        parent.showingTrackInfo = true;
        parent.showDialog(2);
    }
}// class AltTrackInfoRunnable
