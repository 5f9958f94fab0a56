package com.ralvitro.atiajur;

final class Audio309412MetadataCallback implements MetadataCallback {

	final Audio309412 parent;
	final AudioItem audioItem;

	Audio309412MetadataCallback(Audio309412 parent, AudioItem audioItem) {
		this.parent = parent;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(TrackInfo trackInfo) {
		this.parent.removeDialog(3);
		this.parent.onTrackInfoFetched();
		this.parent.trackInfoTitle = this.audioItem.title;
		// A null trackInfo blanks artist, album and year rather than keeping the previous values.
		if (trackInfo != null) {
			this.parent.trackInfoArtist = trackInfo.artist;
			this.parent.trackInfoAlbum = trackInfo.album;
			this.parent.trackInfoYear = trackInfo.year;
		} else {
			this.parent.trackInfoArtist = "";
			this.parent.trackInfoAlbum = "";
			this.parent.trackInfoYear = "";
		}
		// Metadata never fills in the shoutcast field.
		this.parent.trackInfoShoutcast = "";
		this.parent.trackInfoDescription = this.audioItem.description;
		// Every trackInfo field is assigned before trackInfoForAllFiles and showDialog run.
		this.parent.trackInfoForAllFiles();
		this.parent.trackInfoShowing = true;
		this.parent.doFullscreen();
		this.parent.showDialog(0x02);
		return;
	}

}
