package com.ralvitro.atiajur;

final class Audio309412DownloadListener implements StreamInfoFetchTask.DownloadListener {

	final Audio309412 parent;
	final AudioItem audioItem;

	Audio309412DownloadListener(Audio309412 parent, AudioItem audioItem) {
		this.parent = parent;
		this.audioItem = audioItem;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		this.parent.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned html on parent; every other code is dropped.
		switch (code) {
			case -3:
			case -1:
				this.parent.lastBadHtml = html;
				break;
			default:
				break;
		}
	}

}
