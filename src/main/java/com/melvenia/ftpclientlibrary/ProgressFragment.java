/*
 * Base for the pager's tab pages, with four jobs. It keeps a busy counter that drives a progress
 * bar and lets actions refuse new work. It keeps a one-shot CountDownLatch that other threads can
 * wait on until loading ends. It has helpers that reach sibling pages, log entries, notifications
 * and the activity's status bar. setBusy(true) and setBusy(false) must be paired, and the bar
 * stays visible while the count is above zero, even across view recreation. The latch is acquired,
 * then released explicitly or in onDestroy, so a thread in awaitLoad is woken once the fragment
 * goes away.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;


import java.util.concurrent.CountDownLatch;

public abstract class ProgressFragment extends BaseFragment {

	private View progressBar;
	private volatile CountDownLatch loadLatch;
	/**
	 * Count of setBusy(true) calls not yet matched by setBusy(false); zero means idle.
	 */
	private int busyCount;

	//----------

	public boolean checkBusy(boolean toast) {

		if (busyCount > 0) {

			if (toast) {

				showBusyTab();
			}

			return true;
		}

		return false;
	}

	public void setBusy(boolean busy) {

		if (busy) {

			busyCount++;

		} else {

			busyCount--;

			// An unmatched setBusy(false) throws instead of letting the count go negative.
			if (busyCount < 0) {

				throw new RuntimeException();
			}
		}

		if (progressBar != null) {

			// Visibility changes only when the count crosses between 0 and 1; e.g. counts going 1,
			// 2, 1 keep the bar shown with one call only.
			if (busyCount == 1) {

				progressBar.setVisibility(View.VISIBLE);

			} else if (busyCount == 0) {

				progressBar.setVisibility(View.GONE);
			}
		}
	}

	//----------

	public void logMessage(int resId, Object... args) {

		logMessageOfType(LogEntry.LogLevel.GENERAL, resId, args);
	}

	public void logMessageOfType(LogEntry.LogLevel logLevel, int resId, Object... args) {

		LogEntry logEntry = new LogEntry(logLevel, AppUtils.getText(resId, args));

		addLogEntry(logEntry);
	}

	public void showTips(final MainActivity activity, final SettingsManager tipTracker) {

	}

	//----------

	public void showMessage(int resId) {

		// A temporary notification timestamped now, with no message or progress; it appears only
		// under the conditions in showNotification.
		showNotification(AppUtils.getString(resId), null, null, true, System.currentTimeMillis(), false);
	}

	public abstract void onMenuAction(int menuId);

	//----------

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		//----------

		progressBar = view.findViewById(R.id.progress_bar);

		//----------

		if (busyCount > 0) {

			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// Wakes any thread blocked in awaitLoad so it is not left waiting after the fragment is
		// destroyed.
		releaseLoadLatch();
	}

	protected abstract int getTitleResId();

	/**
	 * Returns null when detached from a FragmentManager or when no page is registered at that
	 * position. The cast is unchecked, so callers must ask for the type that actually sits at that
	 * position.
	 */
	protected <T extends ProgressFragment> T findPage(int position) {

		FragmentManager fragmentManager = getFragmentManager();

		if (fragmentManager == null) {

			return null;
		}

		// Tag under which the pager adapter registers its pages.
		String tag = "android:switcher:" + R.id.pager + ":" + position;

		@SuppressWarnings("unchecked")
		T fragment = (T) fragmentManager.findFragmentByTag(tag);

		return fragment;
	}

	//----------

	private void addLogEntry(LogEntry logEntry) {

		// Log entries go to the page at position 4, used as ConnectionOptions, and are dropped
		// when that page is not attached.
		ConnectionOptions connectionOptions = findPage(4);

		if (connectionOptions != null) {

			connectionOptions.appendEntry(logEntry);
		}
	}

	@SuppressLint("InlinedApi")
	private void showNotification(String title, String message, Float progress, boolean temporary, long progressTime, boolean allowResize) {

		MainActivity activity = getMainActivity();

		// Posts only when there is no activity or it is in the background; while it is in the
		// foreground the call does nothing.
		if (activity != null && !activity.isInBackground()) {

			return;
		}

		//----------

		Intent intent = new Intent(App.getInstance(), MainActivity.class);

		//----------

		App.getInstance().getNotifier().show(R.drawable.ic_stat_notify, intent, null, title, message, progress, temporary, progressTime, allowResize);
	}

	public void showNotificationAt(String title, String message, Float progress, long progressTime) {

		showNotification(title, message, progress, false, progressTime, false);
	}

	//----------

	public void showInputNeeded() {

		showMessage(R.string.input_needed);
	}

	public void showBusyTab() {

		MainActivity activity = getMainActivity();

		if (activity != null) {

			activity.showStatus(AppUtils.getText(R.string.tab_busy_s, AppUtils.getString(getTitleResId())), Snackbar.LENGTH_SHORT);
		}
	}

	//----------

	public abstract void onCreateTabMenu(Menu menu, MenuInflater inflater);

	//----------

	public void acquireLoadLatch() {

		// Only one pending load is allowed; acquiring twice without a release throws.
		if (loadLatch != null) {

			throw new RuntimeException();
		}

		loadLatch = new CountDownLatch(1);
	}

	public void releaseLoadLatch() {

		// Cleared before the count-down, so the woken thread may acquire a new latch at once.
		CountDownLatch latch = loadLatch;

		if (latch != null) {

			loadLatch = null;
			latch.countDown();
		}
	}

	/**
	 * Blocks until releaseLoadLatch, or returns at once when that has already run. An interrupt is
	 * rethrown unchecked.
	 */
	public void awaitLoad() {

		try {

			// Read once into a local so a concurrent release that nulls the field cannot affect
			// this call.
			CountDownLatch latch = loadLatch;

			if (latch != null) {

				latch.await();
			}

		} catch (InterruptedException e) {

			throw new RuntimeException(e);
		}
	}

	//----------

	public boolean isActiveTab() {

		MainActivity activity = getMainActivity();

		// False when not attached to a MainActivity.
		return activity != null ? activity.isCurrentTab(this) : false;
	}

	public void invalidateMenu() {

		MainActivity activity = getMainActivity();

		if (activity != null) {

			activity.updateOptionsMenu();
		}
	}
}
