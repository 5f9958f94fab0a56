/*
 * Unpacks AsyncTask's varargs into a single call to load on the worker thread, so each subclass
 * only supplies load and its result type.
 */
package com.ralvitro.atiajur;

import android.os.AsyncTask;

/**
 * The common base of the track-info lookups ({@link StreamInfoFetchTask}, {@link AssetInfoTask}
 * and {@link TrackInfoFetchTask}), so a screen can keep whichever one runs in one field and cancel
 * it. Each is executed with one parameter, which load reads on the worker thread; the subclasses
 * hand the result to their callback on the main thread.
 */
abstract class MetadataLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    @Override
    protected final Result doInBackground(Params... params) {
        // Only the first parameter is read; executing with no parameters throws
        // ArrayIndexOutOfBoundsException on the worker thread.
        return load(params[0]);
    }

    /**
     * Runs on the worker thread. Null means nothing could be read.
     */
    abstract Result load(Params param);
}
