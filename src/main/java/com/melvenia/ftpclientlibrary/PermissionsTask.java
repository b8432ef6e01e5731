/*
 * Applies one permission value to the selected remote items on a background thread, with an
 * optional recursive walk filtered by scope. The worker writes currentPath, and a timer thread
 * shows it in the progress dialog every interval. Cancel is a volatile flag that is checked before
 * each item. onPostExecute refreshes the listing only when changedCount shows at least one change.
 */
package com.melvenia.ftpclientlibrary;

import java.util.Timer;
import java.util.TimerTask;

class PermissionsTask extends BackgroundTask
{
	final PermissionsJob job;
	final boolean recursive;
	final int permissions;
	final int scope;
	ProtocolClient connection;
	TransferProgressDialog progressDialog;
	volatile boolean cancelled;
	String currentPath;
	int changedCount;
	
	PermissionsTask(PermissionsJob job, boolean recurse, int permissions, int scope)
	{
		this.job = job;
		this.recursive = recurse;
		this.permissions = permissions;
		this.scope = scope;
	}

	/**
	 * The first refusal stops the whole run. Items already changed stay changed and are counted,
	 * so the refresh still happens.
	 */
	private void applyPermissions(String basePath, DirectoryItem item) throws TaskException
	{
		currentPath = AppUtils.joinPath(basePath, item.name());
		if (!connection.setPermissions(currentPath, permissions))
			throw new TaskException(R.string.cannot_apply_permissions_s, currentPath);
		changedCount++;
	}
	
	/**
	 * With scope 2 only, the directory itself is skipped but still walked, so its files change
	 * while it keeps its permissions. Subdirectories are walked whatever the scope.
	 */
	private void applyPermissionsRecursive(String basePath, DirectoryItem item) throws TaskException
	{
		// Scope bit 1: directories, bit 2: files
		if ((scope & 1) != 0)
			applyPermissions(basePath, item);
		String subPath = AppUtils.joinPath(basePath, item.name());
		DirectoryItem[] children = job.browser.listDirectory(subPath);
		if (children == null)
			throw new TaskException(R.string.cannot_read_remote_directory_s, subPath);
		for (DirectoryItem child : children)
		{
			if (cancelled)
				throw new TaskException();
			// Links are never walked and fall under the file bit. For example, with scope 1 a
			// linked directory is left alone.
			if (child.isDirectory() && !child.isLink())
				applyPermissionsRecursive(subPath, child); else
			if ((scope & 2) != 0)
				applyPermissions(subPath, child);
		}
	}
	
	final void notifyIfChanged()
	{
		if (changedCount > 0)
			job.browser.refresh();
	}

	final void updateProgress()
	{
		if (currentPath != null)
			progressDialog.update(AppUtils.relativePath(job.browser.getCurrentPath(), currentPath), null, null);
	}

	@Override
	protected void doInBackground() throws TaskException
	{
		Timer timer = new Timer();
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				updateProgress();
			}
		};
		timer.schedule(task, ProtocolClient.PROGRESS_UPDATE_INTERVAL, ProtocolClient.PROGRESS_UPDATE_INTERVAL);
		try
		{
			for (DirectoryItem item : job.items)
			{
				if (cancelled)
					throw new TaskException();
				// Top-level items ignore scope: without recursion, and for any file or link, they
				// are always changed.
				if (recursive && item.isDirectory() && !item.isLink())
					applyPermissionsRecursive(job.browser.getCurrentPath(), item); else
					applyPermissions(job.browser.getCurrentPath(), item);
			}
		}
		finally
		{
			timer.cancel();
		}
	}


	@Override
	protected void onPostExecute()
	{
		job.browser.dismissDialog(progressDialog);
		TaskException error = getError();
		// A connection failure is handled first. A cancel refreshes at once, and an error
		// refreshes when its dialog is closed.
		if (error instanceof FtpException)
		{
			job.browser.handleConnectionLost();
		}
		else
		if (cancelled)
		{
			notifyIfChanged();
		}
		else
		if (error != null)
		{
			job.browser.showDialog(new MessageDialog(
				AppUtils.getString(R.string.error),
				job.browser.withReply(connection, error.getMessage()), null,
				AppUtils.getString(R.string.close),
				null, null,
				new MessageDialog.ChoiceCallback()
				{
					@Override
					public void onChoice(int choice)
					{
						notifyIfChanged();
					}
				}));
		}
		else
		{
			job.browser.showReply(connection);
			notifyIfChanged();
		}
	}


	@Override
	protected void onPreExecute()
	{
		// The client is captured before the worker starts, and the error dialog later reads the
		// reply from it.
		connection = job.browser.engine;
		progressDialog = new TransferProgressDialog(
			AppUtils.getString(R.string.applying_permissions),
			"",
			null, null,
			new TransferProgressDialog.ProgressCancelListener()
			{
				@Override
				public void onCancel()
				{
					cancelled = true;
				}
			});
		job.browser.showDialog(progressDialog);
	}
}
