package com.gardelio.bassbooster3d;

/**
 * Callback used when track details are loaded.
 */
final class AltTrackInfoCallback
    implements TrackInfoListener
{
    /**
     * Constructor.
     */
    AltTrackInfoCallback (Audio158092 _parent, AudioItem _item)
    {
        parent = _parent;
        item = _item;
    }

    private final Audio158092 parent;
    private final AudioItem item;

    /**
     * Handle the resultant track details.
     *
     * <p>Fills in the track information fields and shows the track information dialog.</p>
     *
     * @param details
     *            Track details or <code>null</code>.
     *
     * @see TrackInfo
     */
    @Override
    public void onTrackInfo (final TrackInfo details)
    {
        // Dialog 3 is removed before dialog 2 is shown. The clip views are taken down before the
        // fields change and added back afterwards.
        parent.removeDialog(3);
        parent.removeClipViews();
        parent.trackInfoTitle = item.title;
        if (null != details)
        {
            parent.trackInfoArtist = details.artist;
            parent.trackInfoAlbum = details.album;
            parent.trackInfoYear = details.year;
        }
        else
        {
            // Null details blank artist, album and year, so values from a previously shown track
            // do not remain.
            parent.trackInfoArtist
            = parent.trackInfoAlbum
            = parent.trackInfoYear
            = "";
        }
        // This path always clears shoutcast and never fills it.
        parent.trackInfoShoutcast = "";
        parent.trackInfoDescription = item.description;
        parent.addClipViews();
        parent.showingTrackInfo = true;
        parent.refreshClipViews();
        parent.showDialog(2);
    }
}// class AltTrackInfoCallback
