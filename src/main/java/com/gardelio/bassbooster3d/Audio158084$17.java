package com.gardelio.bassbooster3d;

final class Audio158084$17 implements TrackInfoListener {
		
		final AudioItem item;
		final Audio158084 audio;
		
		Audio158084$17(Audio158084 paramAudio158084, AudioItem paramAudioItem) {
			audio = paramAudio158084;
			item = paramAudioItem;
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onTrackInfo(TrackInfo paramTrackInfoData) {
			// Dialog 3 is closed before dialog 2 is filled and shown. A null result still opens
			// the dialog, with empty artist, album and year.
			this.audio.removeDialog(3);
			audio.removeClipViews();
			this.audio.trackInfoTitle = item.title;
			if (paramTrackInfoData != null) {
				this.audio.trackInfoArtist = paramTrackInfoData.artist;
				this.audio.trackInfoAlbum = paramTrackInfoData.album;
				this.audio.trackInfoYear = paramTrackInfoData.year;
			} else {
				this.audio.trackInfoArtist = "";
				this.audio.trackInfoAlbum = "";
				this.audio.trackInfoYear = "";
			}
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
