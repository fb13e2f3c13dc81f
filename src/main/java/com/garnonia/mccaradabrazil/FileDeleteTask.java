/*
 * Deletes the given paths on a background thread and hands one combined result to the listener on
 * the main thread.
 */
package com.garnonia.mccaradabrazil;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells its listener whether all of them went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted; the non-short-circuit &= keeps trying
            // the rest after a failure, while one failure makes the whole result false.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null listener is allowed; the result is then dropped.
        if (listener != null) {
            listener.onDeleteResult(success);
        }
    }
}
