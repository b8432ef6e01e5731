/*
 * Reports true to the result listener reached through the callback's handler.
 */
package com.melvenia.ftpclientlibrary;

class RefreshRunnable implements Runnable
{
	final RefreshCallback callback;
	
	RefreshRunnable(RefreshCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	public void run()
	{
		callback.handler.listener.onResult(true);
	}
}
