/*
 * Handles the end of a track info fetch. On success it copies the result into the parent's
 * trackInfo fields and shows the track info dialog; on cancel it only removes the progress dialog.
 */
package com.ralvitro.atiajur;

final class Audio309412MetadataCallback implements TrackInfoFetchTask.TrackInfoFetchCallback {

	final Audio309412 parent;
	final AudioItem audioItem;

	Audio309412MetadataCallback(Audio309412 parent, AudioItem audioItem) {
		this.parent = parent;
		this.audioItem = audioItem;
	}

	@Override
	public final void trackInfoFetchComplete(AudioInfo trackInfo) {
		this.parent.removeDialog(Audio309412.dialogProgress);
		// Clearing pendingTask and pendingTrackInfoItem marks that no fetch is outstanding.
		this.parent.pendingTask = null;
		this.parent.pendingTrackInfoItem = null;
		// A null or empty title tag falls back to the item's title.
		this.parent.trackInfoTitle = (trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0)
				? trackInfo.title : this.audioItem.title;
		if (trackInfo != null) {
			this.parent.trackInfoArtist = trackInfo.artist;
			this.parent.trackInfoAlbum = trackInfo.album;
			// A negative year means none is known and shows as empty; otherwise 1999 becomes
			// "1999".
			this.parent.trackInfoYear = (trackInfo.year >= 0) ? String.format("%d", trackInfo.year) : "";
		} else {
			this.parent.trackInfoArtist = "";
			this.parent.trackInfoAlbum = "";
			this.parent.trackInfoYear = "";
		}
		this.parent.trackInfoShoutcast = "";
		this.parent.trackInfoDescription = this.audioItem.description;
		// Every trackInfo field is assigned before showDialog runs.
		this.parent.trackInfoScrollY = 0;
		this.parent.trackInfoShowing = true;
		this.parent.showDialog(Audio309412.dialogTrackInfo);
	}

	@Override
	public final void trackInfoFetchCancelled() {
		// A cancelled fetch leaves the pending fields and the trackInfo fields as they were.
		this.parent.removeDialog(Audio309412.dialogProgress);
	}

}
