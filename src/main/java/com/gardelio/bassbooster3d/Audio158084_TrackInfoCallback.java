/*
 * Receives the tags looked up for one AudioItem and shows them in Audio158084's dialog 2. It
 * writes the activity's track info fields directly, taking the title and description from the item
 * and the artist, album and year from the result. It then reattaches and refreshes the clip views.
 */
package com.gardelio.bassbooster3d;

final class Audio158084_TrackInfoCallback implements TrackInfoListener {
		
		final AudioItem item;
		final Audio158084 audio;
		
		Audio158084_TrackInfoCallback(Audio158084 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onTrackInfo(TrackInfo info) {
			// Dialog 3 is closed before dialog 2 is filled and shown. A null result still opens
			// the dialog, with empty artist, album and year.
			this.audio.removeDialog(3);
			// The clip views are detached before any field changes and added back only after all
			// of them are written.
			audio.removeClipViews();
			this.audio.trackInfoTitle = item.title;
			if (info != null) {
				this.audio.trackInfoArtist = info.artist;
				this.audio.trackInfoAlbum = info.album;
				this.audio.trackInfoYear = info.year;
			} else {
				this.audio.trackInfoArtist = "";
				this.audio.trackInfoAlbum = "";
				this.audio.trackInfoYear = "";
			}
			// Shoutcast is cleared on this path whether or not a result arrived.
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = item.description;
			// Fields are set before binding, and showingTrackInfo is set before
			// refreshClipViews runs.
			this.audio.addClipViews();
			this.audio.showingTrackInfo = true;
			this.audio.refreshClipViews();
			this.audio.showDialog(2);
		}
	}
