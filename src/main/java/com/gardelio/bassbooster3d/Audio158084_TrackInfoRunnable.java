/*
 * Opens Audio158084's dialog 2 from the AudioItem alone, with no looked-up tags.
 */
package com.gardelio.bassbooster3d;

final class Audio158084_TrackInfoRunnable implements Runnable {
		
		final AudioItem item;
		final Audio158084 audio;
		
		Audio158084_TrackInfoRunnable(Audio158084 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		@SuppressWarnings("deprecation")
		public void run() {
			// This shows dialog 2 with only the item's title and description. Artist, album, year
			// and shoutcast are always empty here.
			this.audio.removeDialog(3);
			audio.removeClipViews();
			// The refresh runs right after removeClipViews, before any new field is written and
			// before showingTrackInfo is set. In the callback path it runs last instead.
			this.audio.refreshClipViews();
			this.audio.trackInfoTitle = item.title;
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = item.description;
			this.audio.addClipViews();
			this.audio.showingTrackInfo = true;
			this.audio.showDialog(2);
		}
	}
