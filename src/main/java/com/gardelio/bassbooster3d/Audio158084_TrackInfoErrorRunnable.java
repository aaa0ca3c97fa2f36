/*
 * Runs when the track info lookup fails on Audio158084: it closes dialog 3 and shows a long toast,
 * with the activity as its context.
 */
package com.gardelio.bassbooster3d;

import android.widget.Toast;

final class Audio158084_TrackInfoErrorRunnable implements Runnable {
		
		final Audio158084 audio;

		Audio158084_TrackInfoErrorRunnable(Audio158084 audio) {
			this.audio = audio;
		}

		@Override
		@SuppressWarnings("deprecation")
		public void run() {
			this.audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
