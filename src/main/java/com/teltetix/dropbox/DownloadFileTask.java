/*
 * Fetches one Dropbox file into the app's files directory on a background thread, then reports to
 * a callback on the main thread. doInBackground keeps any failure in the exception field instead
 * of throwing. onPostExecute reads that field to choose between onDownloadFailed and
 * onFileDownloaded.
 */
package com.teltetix.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Downloads the file given to execute into the app's own storage in the background, then reports on
 * the main thread.
 */
public class DownloadFileTask extends AsyncTask<FileMetadata, Void, File> {
	public interface DownloadCallback {
		void onFileDownloaded(File file);

		void onDownloadFailed(Exception e);
	}

	private final Context context;
	private final DbxClientV2 client;
	private final DownloadCallback callback;
	/**
	 * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground returns.
	 */
	private Exception exception = null;

	public DownloadFileTask(Context context, DbxClientV2 client, DownloadCallback callback) {
		this.context = context;
		this.client = client;
		this.callback = callback;
	}

	@Override
	protected File doInBackground(FileMetadata... params) {
		// Only params[0] is used, and a file of the same name already in the files directory is
		// overwritten.
		File file = new File(context.getFilesDir(), params[0].getName());
		try (OutputStream out = new FileOutputStream(file)) {
			client.files().download(params[0].getPathLower()).download(out);
			return file;
		} catch (Exception e) {
			exception = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(File result) {
		if (exception != null) {
			callback.onDownloadFailed(exception);
		} else {
			callback.onFileDownloaded(result);
		}
	}
}
