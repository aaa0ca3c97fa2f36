/*
 * Runs on a failed lookup for Audio158097. It closes dialog 3 and shows a long toast, using the
 * owner as Context.
 */
package com.gardelio.bassbooster3d;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info is unavailable.
 */
final class Audio158097_TrackInfoErrorRunnable implements Runnable
{
	final Audio158097 owner;


	Audio158097_TrackInfoErrorRunnable(Audio158097 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
