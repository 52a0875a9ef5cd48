/*
 * Deletes the paths on a background thread and hands one combined result to the listener on the
 * main thread.
 */
package com.jallelia.bestanimesongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(final DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean success = true;
        for (final String path : paths) {
            final File file = new File(path);
            // A path that is already missing counts as deleted, and one failure does not stop the
            // remaining deletions. With no paths the result is true.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        listener.onResult(success);
    }
}
