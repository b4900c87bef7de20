/*
 * Only paths[0] is used; any further paths are ignored. File.delete returns false when the file is
 * missing or cannot be removed, and that value reaches the listener unchanged. With a null
 * listener the result is simply dropped.
 */
package com.brameno.mobilelegendsoundboard;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() off the main thread, then reports on the main
 * thread whether it was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteFinished(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return Boolean.valueOf(new File(paths[0]).delete());
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onDeleteFinished(success.booleanValue());
        }
    }
}
