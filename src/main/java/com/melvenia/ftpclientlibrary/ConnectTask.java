/*
 * Opens a session to a saved site on a background thread and applies the result to the remote
 * browser. onPreExecute puts a new protocol client on browser.engine and shows a cancellable
 * progress dialog. doInBackground cleans the site's saved directories, sets the logger and
 * callback, connects, and records the starting path. onPostExecute either loads the first listing
 * or reports the failure and tears the session down.
 */
package com.melvenia.ftpclientlibrary;

class ConnectTask extends BackgroundTask
{
	final RemoteBrowser browser;
	final Site site;
	final boolean showPrompt;
	boolean cancelled;
	TransferProgressDialog progressDialog;
	
	ConnectTask(RemoteBrowser browser, Site site, boolean showPrompt)
	{
		this.browser = browser;
		this.site = site;
		this.showPrompt = showPrompt;
	}
	
	@Override
	protected void doInBackground() throws FtpException
	{
		// A saved remote or local directory that is not canonical is reset to an empty string;
		// empty ones are left alone.
		String path = site.getRemoteDirectory();
		if (!path.equals(""))
			if (!AppUtils.isCanonicalPath(path))
				site.setRemoteDirectory("");
		String localPath = site.getLocalDirectory();
		if (!localPath.equals(""))
			if (!AppUtils.isCanonicalPath(localPath))
				site.setLocalDirectory("");
		// Page 4 supplies the connection options; when it is not found, setLogger is not called.
		ConnectionOptions options = browser.findPage(4);
		if (options != null)
			browser.engine.setLogger(options);
		browser.engine.setCallback(browser.getEngineCallback());
		browser.engine.connect(site);
		browser.setCurrentPath(browser.engine.getCurrentDirectory());
	}

	@Override
	protected void onPostExecute()
	{
		browser.dismissDialog(progressDialog);
		// Success needs all three: no error, no user cancel, and an engine that is still open.
		if (getError() == null && !cancelled && !browser.engine.isClosed())
		{
			if (showPrompt)
			{
				browser.runWithActivity(new ActivityAction()
				{
					@Override
					public void perform(MainActivity mainActivity)
					{
						mainActivity.selectPage(2);
					}
				}, false);
			}
			browser.site = site;
			browser.onConnected();
			// A path with no cached listing is fetched, and the selection is restored only if the
			// load reports a change. A cached listing is redrawn at once.
			if (!browser.hasCachedPath(browser.getCurrentPath()))
			{
				browser.loadDirectory(new AbstractBrowserFragment.BooleanCallback()
				{
					@Override
					public void onResult(boolean changed)
					{
						if (changed)
							browser.restoreSelection();
					}
				});
			}
			else
			{
				browser.refreshCachedListing();
				browser.restoreSelection();
			}
		}
		else
		{
			// A cancel closes the engine, so a cancelled connect shows no error dialog.
			// disconnectSession runs on every failed or cancelled outcome.
			if (browser.engine != null && !browser.engine.isClosed() && !cancelled)
			{
				browser.showMessage(R.string.cannot_connect_log);
				// The engine's message says what failed, e.g. a refused login with the server's reply.
				String message = getError() != null ? getError().getMessage() : null;
				if (message != null)
					browser.showDialog(new MessageDialog(R.string.error, message)); else
				browser.showDialog(new MessageDialog(R.string.error, R.string.cannot_connect));
			}
			browser.disconnectSession();
		}
	}

	@Override
	protected void onPreExecute()
	{
		try
		{
			// The new client replaces the engine before the dialog is shown, so the cancel
			// listener closes this client and not an earlier one.
			browser.engine = site.getProtocol().getClientClass().newInstance();
		}
		catch (Exception e)
		{
			throw new RuntimeException();
		}
		String siteName = site.getName();
		progressDialog = new TransferProgressDialog(
			siteName.equals("") ? AppUtils.getString(R.string.connecting) :
				AppUtils.getText(R.string.connecting_to_s, siteName),
			null, null, null,
			new TransferProgressDialog.ProgressCancelListener()
			{
				@Override
				public void onCancel()
				{
					cancelled = true;
					// Closing the engine is what ends a connect that hangs on the network.
					browser.engine.close();
				}
			});
		browser.showDialog(progressDialog);
	}
}
