package com.bridalia.surahmaryamyusuf.di;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and hands the callback whether the file
 * still exists afterwards.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	private final DeleteCompletionCallback callback;

	public DeleteFileTask(DeleteCompletionCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// The result of delete is ignored. Only existence afterwards counts, so a file that was
		// already gone counts as deleted.
		file.delete();
		return file.exists();
	}

	@Override
	protected void onPostExecute(Boolean exists) {
		this.callback.onComplete(exists);
	}
}
