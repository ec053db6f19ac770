package com.brameto.laguavrillavignemp3offline;

import android.os.AsyncTask;

import java.io.File;

// Deletes files off the main thread, then tells its callback on the main thread.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        // true when every file was deleted
        void onComplete(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // "&=" lets every path be tried even after a failure. Any failed delete, such as a
            // missing file, makes the result false. No paths gives true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // callback must not be null.
        callback.onComplete(result);
    }
}
