package com.QuariBex;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes cached files off the main thread, then tells its callback whether all were deleted.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    private final DeleteCallback callback;

    DeleteFileTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths)
        {
            // &= is used rather than && so every path is tried even after a failure. With no paths
            // the result is true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onDeleted(deleted);
    }
}
