/*
 * Changes the owner and group of the selected remote items on a background thread, and walks into
 * subdirectories when recursion is on. The worker writes currentPath, and a timer thread reads it
 * every progress interval to update the dialog. The dialog sets the volatile cancel flag, which is
 * checked before each item. At the end, changedCount decides whether the listing is refreshed, on
 * every outcome except a lost connection.
 */
package com.melvenia.ftpclientlibrary;

import java.util.Timer;
import java.util.TimerTask;

class OwnershipTask extends BackgroundTask
{
	final OwnershipJob job;
	final boolean recursive;
	final String owner;
	final String group;
	ProtocolClient connection;
	TransferProgressDialog progressDialog;
	volatile boolean cancelled;
	String currentPath;
	int changedCount;
	
	OwnershipTask(OwnershipJob job, boolean recurse, String owner, String group)
	{
		this.job = job;
		this.recursive = recurse;
		this.owner = owner;
		this.group = group;
	}

	/**
	 * currentPath is set before the server call, so the progress text and the error both name the
	 * failing path. The first refusal stops the whole run, and later items are left unchanged.
	 */
	private void applyOwnership(String basePath, DirectoryItem item) throws TaskException
	{
		currentPath = AppUtils.joinPath(basePath, item.name());
		if (!connection.setOwner(currentPath, owner, group))
			throw new TaskException(R.string.cannot_apply_ownership_s, currentPath);
		changedCount++;
	}
	
	/**
	 * The directory itself is changed before its children are listed, so a refused directory stops
	 * the walk before any listing is made.
	 */
	private void applyOwnershipRecursive(String basePath, DirectoryItem item) throws TaskException
	{
		applyOwnership(basePath, item);
		String subPath = AppUtils.joinPath(basePath, item.name());
		DirectoryItem[] children = job.browser.listDirectory(subPath);
		if (children == null)
			throw new TaskException(R.string.cannot_read_remote_directory_s, subPath);
		for (DirectoryItem child : children)
		{
			if (cancelled)
				throw new TaskException();
			// Linked directories are not followed
			if (child.isDirectory() && !child.isLink())
				applyOwnershipRecursive(subPath, child); else
				applyOwnership(subPath, child);
		}
	}
	
	/**
	 * A run that fails or is cancelled part-way still refreshes the listing when at least one item
	 * changed.
	 */
	final void notifyIfChanged()
	{
		if (changedCount > 0)
			job.browser.refresh();
	}
	
	final void updateProgress()
	{
		// currentPath is null until the first item starts, so early ticks leave the dialog text as
		// it was.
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
				// Links are handled like files, even in a recursive run.
				if (recursive && item.isDirectory() && !item.isLink())
					applyOwnershipRecursive(job.browser.getCurrentPath(), item); else
					applyOwnership(job.browser.getCurrentPath(), item);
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
		// A connection failure is checked first. Every other outcome refreshes when something
		// changed; in the error case this happens when the dialog is closed.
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
		// server reply from it.
		connection = job.browser.engine;
		progressDialog = new TransferProgressDialog(
			AppUtils.getString(R.string.applying_ownership),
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
