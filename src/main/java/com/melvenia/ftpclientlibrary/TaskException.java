/*
 * Checked error for background tasks; its message is given directly or formatted from a string
 * resource.
 */
package com.melvenia.ftpclientlibrary;

public class TaskException extends Exception {

	public TaskException() {

	}

	public TaskException(String message) {

		super(message);
	}

	public TaskException(int resId) {

		super(AppUtils.getString(resId));
	}

	public TaskException(int resId, Object... args) {

		super(AppUtils.getText(resId, args));
	}
}
