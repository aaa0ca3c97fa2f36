/*
 * Error path for a failed lookup on Audio158095: it closes dialog 3 and reports the failure to the
 * user.
 */
package com.gardelio.bassbooster3d;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. Toast.makeText needs a thread with a Looper, so run
 * this on the UI thread.
 */
final class Audio158095_TrackInfoErrorRunnable implements Runnable
{
    final Audio158095 outer;

    Audio158095_TrackInfoErrorRunnable(final Audio158095 outer)
    {
        super();
        this.outer = outer;
     }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The activity serves as the toast's Context. The long duration keeps the message up
        // longer than the short one.
        Toast.makeText(outer,
                                       R.string.unable_to_get_track_info,
                                       Toast.LENGTH_LONG)
                                       .show();
    }
};
