package com.lordatra.nokia3310nadaderingjadul;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells its listener whether that worked.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteListener {
		void onDeleted(boolean result);
	}

	private final DeleteListener listener;

	FileDeleteTask(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		listener.onDeleted(result);
	}
}
