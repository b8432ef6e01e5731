package com.melvenia.ftpclientlibrary;

/**
 * Keeps the resource id and arguments unformatted together with a flag. No message text is passed
 * to the superclass.
 */
final class FormattedException extends TaskException {

	private boolean flag;
	private int resId;
	private Object[] args;

	FormattedException() {

	}

	FormattedException(boolean flag, int resId, Object... args) {

		this.flag = flag;
		this.resId = resId;
		this.args = args;
	}

	boolean getFlag() {

		return flag;
	}

	int getResId() {

		return resId;
	}

	Object[] getArgs() {

		return args;
	}
}
