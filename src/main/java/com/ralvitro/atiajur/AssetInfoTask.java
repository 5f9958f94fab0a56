/*
 * Runs the tag read for a packaged asset through MetadataLoadTask. It hands the result to the same
 * callback type that TrackInfoFetchTask uses.
 */
package com.ralvitro.atiajur;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given its open descriptor, into an {@link AudioInfo}, and
 * closes the descriptor. The callback runs on the main thread; its info is null when the asset
 * could not be read.
 */
final class AssetInfoTask extends MetadataLoadTask<AssetFileDescriptor, AudioInfo> {

    private final TrackInfoFetchTask.TrackInfoFetchCallback callback;

    AssetInfoTask(TrackInfoFetchTask.TrackInfoFetchCallback callback) {
        this.callback = callback;
    }

    @Override
    AudioInfo load(AssetFileDescriptor descriptor) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out the asset's bytes within the file the descriptor
            // points into.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return new AudioInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on both paths, so the descriptor is closed here and callers must not use it
            // after passing it in.
            try {
                retriever.release();
                descriptor.close();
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
