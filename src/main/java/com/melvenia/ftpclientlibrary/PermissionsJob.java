/*
 * Takes the permission value, recursion flag and scope from the permissions dialog and starts one
 * background task over the selected items.
 */
package com.melvenia.ftpclientlibrary;

class PermissionsJob implements PermissionsDialog.OnApplyListener
{
	final RemoteBrowser browser;
	final DirectoryItem[] items;
	
	PermissionsJob(RemoteBrowser browser, DirectoryItem[] items)
	{
		this.browser = browser;
		this.items = items;
	}

	@Override
	public void onApply(int permissions, boolean recurse, int scope)
	{
		new PermissionsTask(this, recurse, permissions, scope).execute();
	}
}
