/*
 * Lookup callback bound to the AudioItem given at construction. A result goes to
 * Audio158084.showTrackInfo together with that item. A failing url may be stored in lastBadHtml.
 */
package com.gardelio.bassbooster3d;

final class Audio158084_TrackLoadListener implements TrackLookup.LoadCallback {
		
		final AudioItem item;
		final Audio158084 audio;

		Audio158084_TrackLoadListener(Audio158084 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo info) {
			this.audio.showTrackInfo(this.item, info);
		}
		@Override
		public void onError(String url, int code) {
			// Only codes -3 and -1 keep the url in lastBadHtml. Any other error code
			// changes nothing.
			switch (code) {
				case -3:
					this.audio.lastBadHtml = url;
					return;
				case -1:
					this.audio.lastBadHtml = url;
					return;
			}
		}
	}
