package com.gardelio.bassbooster3d;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info is unavailable.
 */
final class Audio158097$19 implements Runnable
{
	final Audio158097 owner;


	Audio158097$19(Audio158097 audio158097)
	{
		owner = audio158097;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
