/*
 * Runnable for the parent activity that closes dialog 3 and then shows a long toast saying the
 * track information could not be obtained.
 */
package com.gardelio.bassbooster3d;

import android.widget.Toast;

final class AltTrackInfoErrorRunnable
    implements Runnable
{
    // Constructor.
    AltTrackInfoErrorRunnable (Audio158092 _parent)
    {
        parent = _parent;
    }

    private final Audio158092 parent;

    /**
     * Display error message.
     */
    @Override
    public void run ()
    {
        parent.removeDialog(3);

        Toast.makeText(parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}// class AltTrackInfoErrorRunnable
