package com.melvenia.ftpclientlibrary;

/**
 * Keeps the resource id and arguments unformatted together with whether the connection is to be
 * dropped and made again. No message text is passed to the superclass.
 */
final class FormattedException extends TaskException {

	private boolean reconnect;
	private int resId;
	private Object[] args;

	FormattedException() {

	}

	FormattedException(boolean reconnect, int resId, Object... args) {

		this.reconnect = reconnect;
		this.resId = resId;
		this.args = args;
	}

	boolean needsReconnect() {

		return reconnect;
	}

	int getResId() {

		return resId;
	}

	Object[] getArgs() {

		return args;
	}
}
