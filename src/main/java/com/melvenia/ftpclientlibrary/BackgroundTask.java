/*
 * Runs onPreExecute on the calling thread, then doInBackground on a new thread, then posts
 * onPostExecute back through a Handler created on the calling thread. A TaskException from the
 * background step is stored for getError rather than thrown out.
 */
package com.melvenia.ftpclientlibrary;

import android.os.Handler;

public abstract class BackgroundTask {

	private Handler handler;
	private TaskException error;

	protected abstract void onPreExecute();

	protected abstract void doInBackground() throws TaskException;

	protected abstract void onPostExecute();

	//----------

	protected TaskException getError() {

		return error;
	}

	//----------

	public boolean execute() {

		// handler stays set until the worker thread ends, so a second call before then throws.
		if (handler != null) {

			throw new RuntimeException();
		}

		handler = new Handler();

		//----------

		error = null;

		//----------

		onPreExecute();

		//----------

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					doInBackground();

				} catch (TaskException e) {

					error = e;
				}

				//----------

				handler.post(new Runnable() {

					@Override
					public void run() {

						onPostExecute();
					}
				});

				handler = null;
			}
		});

		thread.setPriority(3);
		thread.start();

		return true;
	}
}
