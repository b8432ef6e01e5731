/*
 * Base class for tab fragments that counts nested busy work and shows a progress bar while the
 * count is above zero. Each setBusy(true) must be matched by a setBusy(false), and the bar's
 * visibility is synced both when the view is created and on busy changes. The snackbar helpers
 * forward to the hosting MainActivity and do nothing when there is none.
 */
package com.melvenia.ftpclientlibrary;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

public abstract class TabFragment extends MainFragment
{
	/**
	 * Number of setBusy(true) calls not yet matched by setBusy(false); never negative.
	 */
	private int busyCount;
	private View busyView;

	public boolean isBusy(boolean showMessage)
	{
		boolean busy;
		if (busyCount > 0)
		{
			if (showMessage)
				showBusyMessage();
			busy = true;
		}
		else
			busy = false;
		return busy;
	}

	public boolean isSelectedTab()
	{
		MainActivity activity = getMainActivity();
		return activity != null? activity.isSelectedTab(this) : false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The view may be created while work is already pending, so visibility is restored from
		// busyCount here.
		this.busyView = view.findViewById(R.id.progress_bar);
		if (busyCount > 0)
			busyView.setVisibility(View.VISIBLE);
	}

	public void setBusy(boolean busy)
	{
		if (busy)
			++busyCount;
		else
		{
			--busyCount;
			// An unmatched setBusy(false) drives the count below zero and fails here.
			if (busyCount < 0)
				throw new AssertionError();
		}

		// Only the transitions change visibility: 0 to 1 shows the bar and 1 to 0 hides it, so a
		// nested second setBusy(true), taking the count to 2, leaves it alone.
		if (busyView == null)
		{
			/* Don't change visibility. The busy view hasn't been created yet; its visibility
			will be set in onViewCreated() based on busyCount. */
		}
		else if (busyCount == 1)
			busyView.setVisibility(View.VISIBLE);
		else if (busyCount == 0)
			busyView.setVisibility(View.GONE);
	}

	/**
	 * Names the tab in the message through the title resource from getTitleRes().
	 */
	public void showBusyMessage()
	{
		MainActivity activity = getMainActivity();
		if (activity != null)
			activity.showSnackbar(
					Utils.formatString(R.string.tab_busy_s, Utils.getString(getTitleRes())),
					-1, false);
	}

	public void showSnackbar(int textResourceId, int duration, boolean updateExisting)
	{
		showSnackbar(getString(textResourceId), duration, updateExisting, null, null);
	}

	public void showSnackbar(String text, int duration, boolean updateExisting)
	{
		showSnackbar(text, duration, updateExisting, null, null);
	}

	public void showSnackbar(
			String text, int duration, boolean updateExisting, @Nullable String action,
			@Nullable View.OnClickListener listener)
	{
		MainActivity activity = getMainActivity();
		if (activity != null)
			activity.showSnackbar(text, duration, updateExisting, action, listener);
	}

	protected abstract int getTitleRes();

	public abstract void handleAction(int itemId);

	public abstract void populateActionMenu(Menu menu, MenuInflater menuInflater);
}
