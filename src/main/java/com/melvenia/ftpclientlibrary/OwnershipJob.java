package com.melvenia.ftpclientlibrary;

/**
 * Keeps the browser and the selection until the ownership dialog returns, then starts the task.
 */
class OwnershipJob implements OwnershipDialog.OwnershipListener
{
	final RemoteBrowser browser;
	final DirectoryItem[] items;
	
	OwnershipJob(RemoteBrowser browser, DirectoryItem[] items)
	{
		this.browser = browser;
		this.items = items;
	}

	@Override
	public void onOwnershipChosen(String owner, String group, boolean recurse)
	{
		new OwnershipTask(this, recurse, owner, group).execute();
	}
}
