/*
 * Lists one Dropbox folder on a background thread. onPostExecute then passes the result, or the
 * exception stored by doInBackground, to the callback on the main thread.
 */
package com.teltetix.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

/**
 * Lists the folder at the path given to execute in the background, then reports on the main thread.
 */
public class ListFolderTask extends AsyncTask<String, Void, ListFolderResult> {
	public interface ListFolderCallback {
		void onFolderListed(ListFolderResult result);

		void onListFailed(Exception e);
	}

	private final DbxClientV2 client;
	private final ListFolderCallback callback;
	private Exception exception = null;

	public ListFolderTask(DbxClientV2 client, ListFolderCallback callback) {
		this.client = client;
		this.callback = callback;
	}

	@Override
	protected ListFolderResult doInBackground(String... params) {
		try {
			// Only the first path is used. Any exception, runtime ones included, becomes an
			// onListFailed call instead of leaving the worker thread.
			return client.files().listFolder(params[0]);
		} catch (Exception e) {
			exception = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ListFolderResult result) {
		if (exception != null) {
			callback.onListFailed(exception);
		} else {
			callback.onFolderListed(result);
		}
	}
}
