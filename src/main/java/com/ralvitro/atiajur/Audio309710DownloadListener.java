/*
 * Callback for a StreamInfoFetchTask run for one AudioItem of an Audio309710. A completed fetch
 * goes on to showTrackInfo with the item, a cancelled one is left to the dialog, and an error
 * resets the activity's fetch state and shows a toast on the UI thread.
 */
package com.ralvitro.atiajur;

final class Audio309710DownloadListener implements StreamInfoFetchTask.StreamInfoFetchCallback {
    Audio309710DownloadListener(final Audio309710 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    final Audio309710 audio;
    final AudioItem item;

    @Override
    public final void streamInfoFetchComplete(final StreamInfo result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void streamInfoFetchCancelled() {
        // The progress dialog's own cancel handler cleans up.
    }

    @Override
    public final void onError(final String text, final int code) {
        // Only ERROR_NOT_STATUS_PAGE and ERROR_BAD_URI store the text; ERROR_NETWORK and every
        // other code are dropped.
        switch(code) {
        case StreamInfoFetchTask.ERROR_NOT_STATUS_PAGE:
        case StreamInfoFetchTask.ERROR_BAD_URI:
            this.audio.lastFailedUrl = text;
            break;
        case StreamInfoFetchTask.ERROR_NETWORK:
        default:
        }
        // Both fields are cleared whatever the error code, so the activity no longer holds a fetch
        // in progress.
        this.audio.metadataTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.runOnUiThread(new Audio309710ToastRunnable(this.audio));
    }
}
