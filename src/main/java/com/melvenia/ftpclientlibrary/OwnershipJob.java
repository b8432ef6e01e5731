/*
 * Takes the owner, group and recursion choice from the ownership dialog and starts one background
 * task over the selected items.
 */
package com.melvenia.ftpclientlibrary;

class OwnershipJob implements OwnershipDialog.OnApplyListener
{
	final RemoteBrowser browser;
	final DirectoryItem[] items;
	
	OwnershipJob(RemoteBrowser browser, DirectoryItem[] items)
	{
		this.browser = browser;
		this.items = items;
	}

	@Override
	public void onApply(String owner, String group, boolean recurse)
	{
		new OwnershipTask(this, recurse, owner, group).execute();
	}
}
