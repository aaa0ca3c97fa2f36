package com.gardelio.bassbooster3d;

import android.widget.Toast;

final class Audio158084$19 implements Runnable {
		
		final Audio158084 audio;

		Audio158084$19(Audio158084 paramAudio158084) {
			this.audio = paramAudio158084;
		}

		@Override
		@SuppressWarnings("deprecation")
		public void run() {
			this.audio.removeDialog(3);
			// Closes dialog 3 and reports the failure; a duration of 1 is Toast.LENGTH_LONG.
			Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
		}
	}
