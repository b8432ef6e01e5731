/*
 * Hosts the preference fragment that edits the stored settings. It handles the PIN entries
 * specially, and it rebuilds itself when the advanced settings screen returns. While the fragment
 * is resumed it listens to the shared preferences and reloads SettingsManager after every change.
 * A language change also resets the locale.
 */
package com.melvenia.ftpclientlibrary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

/**
 * The settings screen for SettingsManager's settings. The preferences write the default
 * SharedPreferences directly, so every change reloads SettingsManager's cache; a new theme is used
 * by the next screen that starts. Its last entry opens the advanced settings.
 */
public final class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When BaseActivity reports a redirect, none of this screen is built.
        if (isRedirected()) {
            return;
        }
        setTitle(R.string.settings);
        setContentView(R.layout.settings_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After a recreation the FragmentManager restores the fragment, so it is added only on
        // first creation. Replacing it again would discard the restored one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up simply finishes, returning to whichever screen opened the settings.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back from the advanced settings: "Load defaults" there may have changed every value shown
     * here, and the theme.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any request and result code, cancel included, so the values are always re-read.
        recreate();
    }

    public static final class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            findPreference(getString(R.string.key_set_pin)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // An empty entry is ignored and leaves any existing PIN in place. A non-empty
                    // one is handed to SettingsManager, and the Clear entry is then re-enabled.
                    if (!newValue.equals("")) {
                        App.getInstance().getSettings().setPin((String) newValue);
                        updatePinState();
                    }
                    // The plain PIN is never stored under this entry's key.
                    return false;
                }
            });
            findPreference(getString(R.string.key_clear_pin)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // After clearing, updatePinState disables the Clear entry, since there is
                    // nothing left to clear.
                    App.getInstance().getSettings().clearPin();
                    updatePinState();
                    return true;
                }
            });
            findPreference(getString(R.string.key_advanced_settings)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // For a result, so that Up in the advanced settings comes back here.
                    BaseActivity activity = (BaseActivity) getActivity();
                    activity.startActivityForResult(activity.prepareIntent(new Intent(activity, AdvancedSettingsActivity.class)), 0);
                    return true;
                }
            });
            // Sets the Clear entry's initial enabled state from whether a PIN is already set.
            updatePinState();
        }

        private void updatePinState() {
            findPreference(getString(R.string.key_clear_pin)).setEnabled(App.getInstance().getSettings().isPinSet());
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered only while resumed and removed in onPause, so a hidden screen does not
            // reload the settings.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Reloads the whole cache for any key, not only the changed one. The language key
            // additionally reapplies the locale.
            App.getInstance().getSettings().load();
            if (getString(R.string.key_language).equals(key)) {
                AppUtils.initLocale();
            }
        }
    }
}
