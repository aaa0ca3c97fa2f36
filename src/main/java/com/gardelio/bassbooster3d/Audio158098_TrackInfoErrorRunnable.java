/*
 * Runs when Audio158098's lookup fails. It removes dialog 3 and shows a long toast, with the host
 * as its Context.
 */
package com.gardelio.bassbooster3d;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info couldn't be fetched.
 */
final class Audio158098_TrackInfoErrorRunnable implements Runnable {
    
	Audio158098_TrackInfoErrorRunnable(final Audio158098 host) {
    	this.host = host;
	}

    @Override
    public final void run() {

        host.removeDialog(3);
    	Toast.makeText(host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio158098 host;
}
