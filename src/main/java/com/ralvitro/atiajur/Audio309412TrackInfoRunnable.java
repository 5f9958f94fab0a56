/*
 * Shows the track info dialog for an item without fetched metadata. It clears the pending fetch,
 * fills the parent's trackInfo fields from the item's own title and description, leaves the rest
 * empty and resets the scroll position.
 */
package com.ralvitro.atiajur;

final class Audio309412TrackInfoRunnable implements Runnable {

	final Audio309412 parent;
	final AudioItem audioItem;

	Audio309412TrackInfoRunnable(Audio309412 parent, AudioItem audioItem) {
		this.parent = parent;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.parent.removeDialog(Audio309412.dialogProgress);
		this.parent.pendingTask = null;
		this.parent.pendingTrackInfoItem = null;
		this.parent.trackInfoTitle = this.audioItem.title;
		// Artist, album, year and shoutcast are set to empty strings so nothing carries over from
		// an earlier item.
		this.parent.trackInfoArtist = "";
		this.parent.trackInfoAlbum = "";
		this.parent.trackInfoYear = "";
		this.parent.trackInfoShoutcast = "";
		this.parent.trackInfoDescription = this.audioItem.description;
		this.parent.trackInfoScrollY = 0;
		this.parent.trackInfoShowing = true;
		// The progress dialog is removed first so that only the track info dialog is left showing.
		this.parent.showDialog(Audio309412.dialogTrackInfo);
	}

}
