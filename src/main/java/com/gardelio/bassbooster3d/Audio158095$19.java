package com.gardelio.bassbooster3d;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. Toast.makeText needs a thread with a Looper, so run
 * this on the UI thread.
 */
final class Audio158095$19 implements Runnable
{
    final Audio158095 aceTrackInfoServiceActivity;

    Audio158095$19(final Audio158095 acetrackinfoservicescrolling)
    {
        super();
        aceTrackInfoServiceActivity = acetrackinfoservicescrolling;
     }

    @Override
    public final void run()
    {
        aceTrackInfoServiceActivity.removeDialog(3);
        Toast.makeText(aceTrackInfoServiceActivity,
                                       R.string.unable_to_get_track_info,
                                       Toast.LENGTH_LONG)
                                       .show();
    }
};
