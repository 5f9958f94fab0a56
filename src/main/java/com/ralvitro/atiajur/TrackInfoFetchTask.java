/*
 * load runs on a background thread. It opens the URL with a MediaMetadataRetriever and builds an
 * AudioInfo from it, and onPostExecute hands the result to the callback. Cancellation calls its
 * own callback method instead.
 */
package com.ralvitro.atiajur;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given its URL, into an {@link AudioInfo}. The callback
 * runs on the main thread; its info is null when the file could not be read.
 */
final class TrackInfoFetchTask extends MetadataLoadTask<String, AudioInfo> {

    interface TrackInfoFetchCallback {
        void trackInfoFetchComplete(AudioInfo info);

        void trackInfoFetchCancelled();
    }

    private final TrackInfoFetchCallback callback;

    TrackInfoFetchTask(TrackInfoFetchCallback callback) {
        this.callback = callback;
    }

    @Override
    AudioInfo load(String url) {
        // A new retriever for each call, released in the finally block on success and failure
        // alike.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form of setDataSource with headers is the one that reads an http URL.
            retriever.setDataSource(url, new HashMap<String, String>());
            return new AudioInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // release is declared to throw IOException here; the failure is only logged, so
                // the info already built is still returned.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioInfo info) {
        callback.trackInfoFetchComplete(info);
    }

    @Override
    protected void onCancelled() {
        callback.trackInfoFetchCancelled();
    }
}
