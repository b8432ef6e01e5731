package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.widget.EditText;

import javax.crypto.SecretKey;

/**
 * Advanced settings screen. The hidden file flags are captured on creation so the result intent
 * can tell which caches to clear.
 */
public final class AdvancedSettingsFragment extends PreferenceFragment {
	private AppFragment appFragment;
	private boolean defaultsLoaded;
	private boolean hiddenFilesEnabled;
	private boolean hiddenDirsEnabled;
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
		// Kept across configuration changes, so the captured flags and defaultsLoaded survive
		// rotation.
		setRetainInstance(true);
		appFragment = (AppFragment) ((AdvancedSettingsActivity) getActivity()).getSupportFragmentManager()
				.findFragmentById(AppResources.IdRes.app_fragment);
		addPreferencesFromResource(AppResources.XmlRes.advanced_settings);

		// Values at open time, compared against the saved settings in getResultIntent.
		hiddenFilesEnabled = App.getInstance().getSettings().isHiddenFilesEnabled();
		hiddenDirsEnabled = App.getInstance().getSettings().isHiddenDirsEnabled();
		findPreference(getString(AppResources.StringIds.key_fileTypes)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(getActivity(), FileTypeActivity.class));
				return true;
			}
		});
		final EditTextPreference defaultDotFileTypePref = (EditTextPreference) findPreference(getString(AppResources.StringIds.key_defaultDotFileType));
		defaultDotFileTypePref.setSummary(App.getInstance().getSettings().getDefaultDotFileType());
		defaultDotFileTypePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				EditText editText = defaultDotFileTypePref.getEditText();
				// Fills the field with the current setting and selects all of it, so typing
				// replaces the old value.
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				editText.setText(App.getInstance().getSettings().getDefaultDotFileType());
				editText.selectAll();
				return true;
			}
		});
		defaultDotFileTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				App.getInstance().getSettings().setDefaultDotFileType((String) newValue);
				// The summary is read back from settings, not from newValue, so it shows what the
				// setter stored.
				defaultDotFileTypePref.setSummary(App.getInstance().getSettings().getDefaultDotFileType());
				return true;
			}
		});
		final EditTextPreference defaultFileTypePref = (EditTextPreference) findPreference(getString(AppResources.StringIds.key_defaultFileType));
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
		defaultFileActionPref = findPreference(getString(AppResources.StringIds.key_defaultFileAction));
		defaultFileActionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The preference is not stored yet when this listener runs, so the summary is
				// built from newValue; returning true lets the value be stored.
				updateDefaultFileActionSummary((String) newValue);
				return true;
			}
		});
		// Sets the initial summary from the current setting; each list preference below follows
		// the same pattern.
		updateDefaultFileActionSummary(App.getInstance().getSettings().getDefaultFileAction());
		fileExistsActionPref = findPreference(getString(AppResources.StringIds.key_fileExistsAction));
		fileExistsActionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateFileExistsActionSummary((String) newValue);
				return true;
			}
		});
		updateFileExistsActionSummary(App.getInstance().getSettings().getFileExistsAction());
		retryDelayPref = findPreference(getString(AppResources.StringIds.key_retryDelay));
		retryDelayPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateRetryDelaySummary((String) newValue);
				return true;
			}
		});
		updateRetryDelaySummary(App.getInstance().getSettings().getRetryDelay());
		streamBufferPref = findPreference(getString(AppResources.StringIds.key_streamBuffer));
		streamBufferPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateStreamBufferSummary((String) newValue);
				return true;
			}
		});
		updateStreamBufferSummary(App.getInstance().getSettings().getStreamBuffer());
		ioTimeoutPref = findPreference(getString(AppResources.StringIds.key_ioTimeout));
		ioTimeoutPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateIoTimeoutSummary((String) newValue);
				return true;
			}
		});
		updateIoTimeoutSummary(App.getInstance().getSettings().getIoTimeout());
		ioBufferSizePref = findPreference(getString(AppResources.StringIds.key_ioBufferSize));
		ioBufferSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateIoBufferSizeSummary((String) newValue);
				return true;
			}
		});
		updateIoBufferSizeSummary(App.getInstance().getSettings().getIoBufferSize());
		emptyFileCachePref = findPreference(getString(AppResources.StringIds.key_emptyFileCache));
		emptyFileCachePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				emptyFileCache();
				return true;
			}
		});
		refreshEmptyCacheState();
		deleteFingerprintsPref = findPreference(getString(AppResources.StringIds.key_deleteFingerprints));
		deleteFingerprintsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				confirmDeleteFingerprints();
				return true;
			}
		});
		refreshDeleteFingerprintsState();
		Preference heapUsagePref = findPreference(getString(AppResources.StringIds.key_heapUsage));
		heapUsagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showHeapUsage();
				return true;
			}
		});
		Preference loadDefaultSettingsPref = findPreference(getString(AppResources.StringIds.key_loadDefaultSettings));
		loadDefaultSettingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				confirmLoadDefaults();
				return true;
			}
		});
	}

	private void emptyFileCache() {
		// The busy dialog is created in onPreExecute so onPostExecute has the same instance to
		// dismiss.
		new BackgroundTask() {
			BusyDialog dialog;

			@Override
			protected void doInBackground() {
				App.emptyFileCache();
			}

			@Override
			protected void onPostExecute() {
				if (appFragment != null) {
					appFragment.dismissDialog(dialog);
				}
				// Enables the preference again once the cache is no longer busy.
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
		// Disabled while a cache operation is running, so a second empty cannot start.
		emptyFileCachePref.setEnabled(!App.isFileCacheBusy());
	}

	private void updateIoBufferSizeSummary(String value) {
		ioBufferSizePref.setSummary(lookupEntry(AppResources.ArrayRes.ioBufferSizeEntries,
				AppResources.ArrayRes.ioBufferSizeEntryValues, value));
	}

	private void updateIoTimeoutSummary(String value) {
		ioTimeoutPref.setSummary(lookupEntry(AppResources.ArrayRes.ioTimeoutEntries,
				AppResources.ArrayRes.ioTimeoutEntryValues, value));
	}

	private void updateRetryDelaySummary(String value) {
		retryDelayPref.setSummary(lookupEntry(AppResources.ArrayRes.retryDelayEntries,
				AppResources.ArrayRes.retryDelayEntryValues, value));
	}

	private void updateDefaultFileActionSummary(String value) {
		defaultFileActionPref.setSummary(lookupEntry(AppResources.ArrayRes.defaultFileActionEntries,
				AppResources.ArrayRes.defaultFileActionEntryValues, value));
	}

	private void updateFileExistsActionSummary(String value) {
		fileExistsActionPref.setSummary(lookupEntry(AppResources.ArrayRes.fileExistsActionEntries,
				AppResources.ArrayRes.fileExistsActionEntryValues, value));
	}

	private void updateStreamBufferSummary(String value) {
		streamBufferPref.setSummary(lookupEntry(AppResources.ArrayRes.streamBufferEntries,
				AppResources.ArrayRes.streamBufferEntryValues, value));
	}

	// Returns the display entry that matches the given value
	private String lookupEntry(int entriesRes, int entryValuesRes, String value) {
		// Both arrays are matched by index: the position of value in entryValues selects the entry
		// shown.
		String[] entries = AppUtils.getStringArray2(entriesRes);
		String[] entryValues = AppUtils.getStringArray2(entryValuesRes);
		int i = AppUtils.indexOfElement(entryValues, 0, value);
		return entries[i];
	}

	public Intent getResultIntent() {
		// Settings are saved before the intent is built, so receivers read the new values.
		App.getInstance().getSettings().save();
		Intent intent = new Intent(AppConstants.advancedSettingsAction);
		intent.putExtra(AppConstants.restartNeededExtra, defaultsLoaded);
		// Set only when a flag went from enabled to disabled: true then false gives true; false
		// then true gives false.
		intent.putExtra(AppConstants.clearLocalCacheExtra, hiddenFilesEnabled && !App.getInstance().getSettings().isHiddenFilesEnabled());
		intent.putExtra(AppConstants.clearRemoteCacheExtra, hiddenDirsEnabled && !App.getInstance().getSettings().isHiddenDirsEnabled());
		return intent;
	}

	private void showHeapUsage() {
		appFragment.showDialog(new MessageDialog(AppResources.StringIds.heap_usage, AppUtils.getText(
				AppResources.StringIds.heap_usage_s_s_s, new Object[]{
				AppUtils.formatSize(Runtime.getRuntime().totalMemory()),
				AppUtils.formatSize(Runtime.getRuntime().freeMemory()),
				AppUtils.formatSize(Runtime.getRuntime().maxMemory())})));
	}

	private void confirmDeleteFingerprints() {
		if (appFragment != null) {
			appFragment.showDialog(new MessageDialog(null, getString(AppResources.StringIds.delete_fingerprints_prompt),
					null, getString(AppResources.StringIds.delete), getString(AppResources.StringIds.cancel),
					null, new MessageDialog.ChoiceCallback() {
				@Override
				public void onChoice(int value) {
					if (value == Dialog.BUTTON_POSITIVE) {
						App.getInstance().getFingerprints().deleteAll();
						refreshDeleteFingerprintsState();
					}
				}
			}));
		}
	}

	private void refreshDeleteFingerprintsState() {
		// Disabled when no fingerprints are stored, and refreshed after a delete.
		deleteFingerprintsPref.setEnabled(App.getInstance().getFingerprints().getCount() > 0);
	}

	private void confirmLoadDefaults() {
		appFragment.showDialog(new MessageDialog(getString(AppResources.StringIds.confirm),
				getString(AppResources.StringIds.confirm_load_default_settings), null,
				getString(AppResources.StringIds.load), getString(AppResources.StringIds.cancel),
				null, new MessageDialog.ChoiceCallback() {
			@Override
			public void onChoice(int choice) {
				if (choice == Dialog.BUTTON_POSITIVE) {
					// Reported as restartNeeded in the result intent.
					defaultsLoaded = true;
					if (App.getInstance().getSettings().hasSecretKey()) {
						// The old key is read and the fingerprints are moved off it before
						// loadDefaults resets the settings that hold the key and the encryption
						// flag.
						SecretKey oldSecretKey = App.getInstance().getSettings().getSecretKey();
						if (App.getInstance().getSettings().isEncryptionEnabled()) {
							App.getInstance().getFingerprints().changeSecretKey(oldSecretKey, null);
						}
					}
					App.getInstance().getSettings().loadDefaults();
					// The locale is set up again because the defaults may change it.
					AppUtils.initLocale();
					// Closes the screen through onBackPressed, so the result intent is sent.
					getActivity().onBackPressed();
				}
			}
		}));
	}
}
