package com.gardelio.bassbooster3d;

final class Audio158084$16 implements TrackLookup.LoadCallback {
		
		final AudioItem item;
		final Audio158084 audio;

		Audio158084$16(Audio158084 paramAudio158084, AudioItem paramAudioItem) {
			this.audio = paramAudio158084;
			this.item = paramAudioItem;
		}

		@Override
		public void onTrackInfo(TrackInfo paramTrackInfo) {
			this.audio.showTrackInfo(this.item, paramTrackInfo);
		}
		@Override
		public void onError(String paramString, int paramInt) {
			// Only codes -3 and -1 keep the returned text in lastBadHtml. Any other error code
			// changes nothing.
			switch (paramInt) {
				case -3:
					this.audio.lastBadHtml = paramString;
					return;
				case -1:
					this.audio.lastBadHtml = paramString;
					return;
			}
		}
	}
