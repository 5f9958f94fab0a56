package com.ralvitro.atiajur;

/**
 * Forwards a finished fetch for one item to the activity.
 */
final class Audio309424DownloadListener implements StreamInfoFetchTask.DownloadListener {
    final Audio309424 audio;
    final AudioItem item;
    Audio309424DownloadListener(final Audio309424 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final DownloadResult result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String text, final int code) {
        // Only codes -3 and -1 store the text; -2 and every other code are dropped.
        switch(code) {
        case -3:
        case -1:
            this.audio.lastBadHtml = text;
            break;
        case -2:
        default:
        }
    }
}
