/*
 * Deletes files in the background and reports one combined result to a FileDeleteCallback on the
 * main thread.
 */
package net.mivorio.dev24266.app204666;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells the callback whether all are gone.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	final FileDeleteCallback callback;

	DeleteFileTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			File file = new File(path);
			// A file that no longer exists counts as gone even if delete failed; one real failure
			// makes the result false, but the loop still tries the rest.
			deleted &= file.delete() || !file.exists();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onFileDeleted(deleted);
	}
}
