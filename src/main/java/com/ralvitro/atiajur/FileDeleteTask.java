/*
 * The paths arrive as the arguments to execute. doInBackground runs on AsyncTask's worker, and its
 * single Boolean is handed to onPostExecute.
 */
package com.ralvitro.atiajur;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result to its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * Succeeds when every named file is gone afterwards.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already missing counts as deleted, and with no paths the result is
            // true.
            if (!file.delete() && file.exists()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With a null callback the result is simply dropped.
        if (callback != null) callback.onDeleteFinished(success);
    }

}
