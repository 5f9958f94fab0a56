package com.ralvitro.atiajur;

final class Audio309412DownloadListener implements StreamInfoFetchTask.StreamInfoFetchCallback {

	final Audio309412 parent;
	final AudioItem audioItem;

	Audio309412DownloadListener(Audio309412 parent, AudioItem audioItem) {
		this.parent = parent;
		this.audioItem = audioItem;
	}

	@Override
	public final void streamInfoFetchComplete(StreamInfo result) {
		this.parent.showTrackInfo(audioItem, result);
	}

	@Override
	public final void streamInfoFetchCancelled() {
		// The progress dialog's own cancel handler cleans up.
	}

	@Override
	public final void onError(String url, int code) {
		// Only ERROR_NOT_STATUS_PAGE and ERROR_BAD_URI keep the failed url on parent; every other
		// code is dropped.
		switch (code) {
			case StreamInfoFetchTask.ERROR_NOT_STATUS_PAGE:
			case StreamInfoFetchTask.ERROR_BAD_URI:
				this.parent.lastBadUrl = url;
				break;
			default:
				break;
		}
		this.parent.pendingTask = null;
		this.parent.pendingTrackInfoItem = null;
		this.parent.runOnUiThread(new Audio309412ToastRunnable(this.parent));
	}

}
