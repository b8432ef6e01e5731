/*
 * Hosts AdvancedSettingsFragment. Leaving by Back or by Up first broadcasts the fragment's result
 * intent through LocalBroadcastManager and only then finishes. That lets listeners react to a
 * restart being needed or caches to clear. The fragment reference is taken in onAttachFragment, so
 * sendSettingsThen needs that fragment to have been attached.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

public final class AdvancedSettingsActivity extends BaseActivity {
	private AdvancedSettingsFragment settingsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When isRedirected() is true, the title, layout and Up button are not set up.
		if (!isRedirected()) {
			setTitle(R.string.advanced_settings);
			setContentView(R.layout.advanced_settings);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onBackPressed() {
		sendSettingsThen(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	@SuppressWarnings("MethodDoesntCallSuperMethod")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasHandled;
		switch (item.getItemId()) {
		case android.R.id.home:
			sendSettingsThen(new Runnable() {
				@Override
				public void run() {
					// With no calling activity, meaning it was not started for a result, Up opens
					// SettingsActivity as the parent screen. Otherwise it just finishes back to
					// the caller.
					if (getCallingActivity() == null) {
						startActivity(prepareIntent(new Intent(AdvancedSettingsActivity.this, SettingsActivity.class)));
					}
					finish();
				}
			});
			wasHandled = true;
			break;
		default:
			wasHandled = false;
		}
		return wasHandled;
	}

	// Broadcasts the changed settings locally, then runs the given action
	private void sendSettingsThen(final Runnable action) {
		// getResultIntent reloads settings before reading them, so the broadcast carries the
		// values as they are now.
		Intent intent = settingsFragment.getResultIntent();
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		action.run();
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		// The support library attaches a fragment of its own here too.
		if (fragment instanceof AdvancedSettingsFragment) {
			settingsFragment = (AdvancedSettingsFragment) fragment;
		}
	}
}
