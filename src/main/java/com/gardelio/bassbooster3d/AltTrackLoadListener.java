package com.gardelio.bassbooster3d;

/**
 * Listener that passes loaded track information on to the activity.
 */
final class AltTrackLoadListener
    implements TrackLookup.LoadCallback
{
    // Constructor.
    AltTrackLoadListener (Audio158092 _parent, AudioItem _item)
    {
        parent = _parent;
        item = _item;
    }

    private final Audio158092 parent;
    private final AudioItem item;

    /**
     * Handle the resultant track information.
     *
     * @param data
     *            Track information.
     *
     * @see TrackInfo
     */
    @Override
    public void onTrackInfo (final TrackInfo data)
    {
        // Passes along the item fixed at construction, so the result stays tied to the track it
        // was requested for.
        parent.showTrackInfo(item, data);
    }

    @Override
    public void onError (final String message, final int which)
    {
        // only error codes -3 and -1 keep the message
        switch (which)
        {
        case -3:
        case -1:
            parent.lastHtml = message;
            break;

        // Any other code leaves lastHtml as it was, so an earlier message is not
        // overwritten.
        default:
        }
    }

}// class AltTrackLoadListener
