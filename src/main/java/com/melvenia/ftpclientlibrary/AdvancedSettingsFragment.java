/*
 * Builds the advanced settings screen from XML and wires each preference. The two text preferences
 * write through to App settings and show the stored value as their summary. List preferences show
 * the display entry that matches their value. Action preferences empty the file cache in the
 * background, delete fingerprints or load defaults after a confirmation, and show heap usage.
 * defaultsLoaded and the cache flags taken in onCreate feed getResultIntent, which
 * AdvancedSettingsActivity broadcasts when the user leaves.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.widget.EditText;

/**
 * Advanced settings screen. The cache flags are captured on creation so the result intent
 * can tell which caches to clear.
 */
public final class AdvancedSettingsFragment extends PreferenceFragment {
	/**
	 * Found in the hosting activity's support fragment manager and used to show every dialog.
	 * emptyFileCache and confirmDeleteFingerprints skip their dialogs when it is null.
	 */
	private AppFragment appFragment;
	/**
	 * Set true only after the user confirms loading defaults. It is reported as the restart-needed
	 * extra.
	 */
	private boolean defaultsLoaded;
	/**
	 * If caching was on at creation and is off when the result is built, the matching clear extra
	 * is true. Going from off to on yields false.
	 */
	private boolean cacheLocalDirectories;
	private boolean cacheRemoteDirectories;
	private Preference deleteFingerprintsPref;
	private Preference emptyFileCachePref;
	private Preference defaultFileActionPref;
	private Preference fileExistsActionPref;
	private Preference retryDelayPref;
	private Preference streamBufferPref;
	private Preference ioTimeoutPref;
	private Preference ioBufferSizePref;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps its fields across recreation of the activity and skips
		// onCreate then. The cache snapshot and defaultsLoaded are therefore not reset.
		setRetainInstance(true);
		// The cast assumes the host is AdvancedSettingsActivity, and findFragmentById yields null
		// if no app_fragment exists.
		appFragment = (AppFragment) ((AdvancedSettingsActivity) getActivity()).getSupportFragmentManager()
				.findFragmentById(R.id.app_fragment);
		// The preferences must be inflated before any findPreference call below, or those lookups
		// return nothing.
		addPreferencesFromResource(R.xml.advanced_settings);

		// The snapshot is taken before the user can change anything on this screen.
		cacheLocalDirectories = App.getInstance().getSettings().getCacheLocalDirectories();
		cacheRemoteDirectories = App.getInstance().getSettings().getCacheRemoteDirectories();
		findPreference(getString(R.string.key_file_types)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(((BaseActivity) getActivity()).prepareIntent(new Intent(getActivity(), FileTypeActivity.class)));
				return true;
			}
		});
		final EditTextPreference defaultDotFileTypePref = (EditTextPreference) findPreference(getString(R.string.key_default_dot_file_type));
		// The summary shows the value held by the settings object, not the preference's own text.
		defaultDotFileTypePref.setSummary(App.getInstance().getSettings().getDefaultDotFileType());
		defaultDotFileTypePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Each click refills the edit box from the settings and selects it all, so typing
				// replaces the old value.
				EditText editText = defaultDotFileTypePref.getEditText();
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				editText.setText(App.getInstance().getSettings().getDefaultDotFileType());
				editText.selectAll();
				return true;
			}
		});
		defaultDotFileTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The new value goes through the settings setter, and the summary is read back
				// from the settings rather than from newValue. Returning true also lets the
				// preference store it.
				App.getInstance().getSettings().setDefaultDotFileType((String) newValue);
				defaultDotFileTypePref.setSummary(App.getInstance().getSettings().getDefaultDotFileType());
				return true;
			}
		});
		final EditTextPreference defaultFileTypePref = (EditTextPreference) findPreference(getString(R.string.key_default_file_type));
		defaultFileTypePref.setSummary(App.getInstance().getSettings().getDefaultFileType());
		defaultFileTypePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				EditText editText = defaultFileTypePref.getEditText();
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				editText.setText(App.getInstance().getSettings().getDefaultFileType());
				editText.selectAll();
				return true;
			}
		});
		defaultFileTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				App.getInstance().getSettings().setDefaultFileType((String) newValue);
				defaultFileTypePref.setSummary(App.getInstance().getSettings().getDefaultFileType());
				return true;
			}
		});
		defaultFileActionPref = findPreference(getString(R.string.key_default_file_action));
		defaultFileActionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The change listener runs before the new value is saved, so the summary is built
				// from newValue instead of the settings.
				updateDefaultFileActionSummary((String) newValue);
				return true;
			}
		});
		// This sets the initial summary from the current settings, because the listener only fires
		// on later changes.
		updateDefaultFileActionSummary(App.getInstance().getSettings().getDefaultFileAction());
		fileExistsActionPref = findPreference(getString(R.string.key_file_exists_action));
		fileExistsActionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateFileExistsActionSummary((String) newValue);
				return true;
			}
		});
		updateFileExistsActionSummary(App.getInstance().getSettings().getFileExistsAction());
		retryDelayPref = findPreference(getString(R.string.key_retry_delay));
		retryDelayPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateRetryDelaySummary((String) newValue);
				return true;
			}
		});
		updateRetryDelaySummary(App.getInstance().getSettings().getRetryDelay());
		streamBufferPref = findPreference(getString(R.string.key_stream_buffer));
		streamBufferPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateStreamBufferSummary((String) newValue);
				return true;
			}
		});
		updateStreamBufferSummary(App.getInstance().getSettings().getStreamBuffer());
		ioTimeoutPref = findPreference(getString(R.string.key_io_timeout));
		ioTimeoutPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateIoTimeoutSummary((String) newValue);
				return true;
			}
		});
		updateIoTimeoutSummary(App.getInstance().getSettings().getIoTimeout());
		ioBufferSizePref = findPreference(getString(R.string.key_io_buffer_size));
		ioBufferSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateIoBufferSizeSummary((String) newValue);
				return true;
			}
		});
		updateIoBufferSizeSummary(App.getInstance().getSettings().getIoBufferSize());
		emptyFileCachePref = findPreference(getString(R.string.key_empty_file_cache));
		emptyFileCachePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				emptyFileCache();
				return true;
			}
		});
		// The enabled state is set once here and then refreshed after each cache clear.
		refreshEmptyCacheState();
		deleteFingerprintsPref = findPreference(getString(R.string.key_delete_fingerprints));
		deleteFingerprintsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				confirmDeleteFingerprints();
				return true;
			}
		});
		refreshDeleteFingerprintsState();
		Preference heapUsagePref = findPreference(getString(R.string.key_heap_usage));
		heapUsagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showHeapUsage();
				return true;
			}
		});
		Preference loadDefaultSettingsPref = findPreference(getString(R.string.key_load_default_settings));
		loadDefaultSettingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				confirmLoadDefaults();
				return true;
			}
		});
	}

	private void emptyFileCache() {
		// The busy dialog created in onPreExecute is kept in a field, so onPostExecute dismisses
		// that same dialog.
		new BackgroundTask() {
			BusyDialog dialog;

			@Override
			protected void doInBackground() {
				App.clearCacheDirectory();
			}

			@Override
			protected void onPostExecute() {
				if (appFragment != null) {
					appFragment.dismissDialog(dialog);
				}
				// Disables the preference once the cache holds no files.
				refreshEmptyCacheState();
			}

			@Override
			protected void onPreExecute() {
				dialog = new BusyDialog();
				if (appFragment != null) {
					appFragment.showDialog(dialog);
				}
			}
		}.execute();
	}

	private void refreshEmptyCacheState() {
		// Enabled only while the cache holds files.
		emptyFileCachePref.setEnabled(!App.cacheHasOnlyDirectories());
	}

	private void updateIoBufferSizeSummary(String value) {
		ioBufferSizePref.setSummary(lookupEntry(R.array.io_buffer_size_entries,
				R.array.io_buffer_size_entry_values, value));
	}

	private void updateIoTimeoutSummary(String value) {
		ioTimeoutPref.setSummary(lookupEntry(R.array.io_timeout_entries,
				R.array.io_timeout_entry_values, value));
	}

	private void updateRetryDelaySummary(String value) {
		retryDelayPref.setSummary(lookupEntry(R.array.retry_delay_entries,
				R.array.retry_delay_entry_values, value));
	}

	private void updateDefaultFileActionSummary(String value) {
		defaultFileActionPref.setSummary(lookupEntry(R.array.default_file_action_entries,
				R.array.default_file_action_entry_values, value));
	}

	private void updateFileExistsActionSummary(String value) {
		fileExistsActionPref.setSummary(lookupEntry(R.array.file_exists_action_entries,
				R.array.file_exists_action_entry_values, value));
	}

	private void updateStreamBufferSummary(String value) {
		streamBufferPref.setSummary(lookupEntry(R.array.stream_buffer_entries,
				R.array.stream_buffer_entry_values, value));
	}

	// Returns the display entry that matches the given value
	private String lookupEntry(int entriesRes, int entryValuesRes, String value) {
		// entries and entryValues are parallel arrays: the index of value in the values array
		// picks the display text. If value is the third item of the values array, the third item
		// of entries is returned. The value must be present and both arrays must have the same
		// length.
		String[] entries = AppUtils.getStringArrayResource(entriesRes);
		String[] entryValues = AppUtils.getStringArrayResource(entryValuesRes);
		int i = AppUtils.indexOfElement(entryValues, 0, value);
		return entries[i];
	}

	public Intent getResultIntent() {
		// Settings are reloaded before the intent is built, so receivers read the new values.
		App.getInstance().getSettings().load();
		Intent intent = new Intent(AppConstants.advancedSettingsAction);
		// The clear extras are true only when caching was on at creation and is off after the
		// reload.
		intent.putExtra(AppConstants.restartNeededExtra, defaultsLoaded);
		intent.putExtra(AppConstants.clearLocalCacheExtra, cacheLocalDirectories && !App.getInstance().getSettings().getCacheLocalDirectories());
		intent.putExtra(AppConstants.clearRemoteCacheExtra, cacheRemoteDirectories && !App.getInstance().getSettings().getCacheRemoteDirectories());
		return intent;
	}

	private void showHeapUsage() {
		// The dialog shows three formatted sizes. The first is the memory the runtime holds now,
		// the second is the free part of it, and the third is the most it may grow to.
		appFragment.showDialog(new MessageDialog(R.string.heap_usage, AppUtils.getText(
				R.string.heap_usage_s_s_s,
				AppUtils.formatSize(Runtime.getRuntime().totalMemory()),
				AppUtils.formatSize(Runtime.getRuntime().freeMemory()),
				AppUtils.formatSize(Runtime.getRuntime().maxMemory()))));
	}

	private void confirmDeleteFingerprints() {
		if (appFragment != null) {
			appFragment.showDialog(new MessageDialog(null, getString(R.string.delete_fingerprints_prompt),
					null, getString(R.string.delete), getString(R.string.cancel),
					null, new MessageDialog.ChoiceCallback() {
				@Override
				public void onChoice(int value) {
					if (value == Dialog.BUTTON_POSITIVE) {
						// After the deletion, the count is checked again so the preference is
						// disabled once nothing is left.
						App.getInstance().getDbManager().deleteFingerprints();
						refreshDeleteFingerprintsState();
					}
				}
			}));
		}
	}

	private void refreshDeleteFingerprintsState() {
		// Enabled only while at least one fingerprint is stored.
		deleteFingerprintsPref.setEnabled(App.getInstance().getDbManager().getFingerprintCount() > 0);
	}

	private void confirmLoadDefaults() {
		appFragment.showDialog(new MessageDialog(getString(R.string.confirm),
				getString(R.string.confirm_load_default_settings), null,
				getString(R.string.load), getString(R.string.cancel),
				null, new MessageDialog.ChoiceCallback() {
			@Override
			public void onChoice(int choice) {
				if (choice == Dialog.BUTTON_POSITIVE) {
					// The flag is set before onBackPressed, because
					// AdvancedSettingsActivity.onBackPressed builds and broadcasts the result
					// intent and then finishes.
					defaultsLoaded = true;
					App.getInstance().getSettings().loadDefaults();
					// initLocale runs after the defaults are loaded, so it sees the default
					// values.
					AppUtils.initLocale();
					getActivity().onBackPressed();
				}
			}
		}));
	}
}
