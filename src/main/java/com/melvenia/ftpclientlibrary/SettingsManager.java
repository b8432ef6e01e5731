package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.media.RingtoneManager;

import java.io.File;
import java.security.GeneralSecurityException;

/**
 * Holds every app setting read from SharedPreferences, cached in fields by load(). The getters
 * return that cache, so call load() again after the preferences are changed from outside this
 * class.
 */
public final class SettingsManager {

    /**
     * These constants are resolved when the class is first loaded, so Utils must already be able
     * to read resources by then.
     */
    public static final String DEFAULT_FILE_ACTION_EDIT = Utils.getString(R.string.value_default_file_action_edit);
    public static final String DEFAULT_FILE_ACTION_TRANSFER = Utils.getString(R.string.value_default_file_action_transfer);
    public static final String DEFAULT_FILE_ACTION_VIEW = Utils.getString(R.string.value_default_file_action_view);
    private static final String DEFAULT_FILE_TYPE = Utils.getString(R.string.default_default_file_type);
    private static final String DEFAULT_DOT_FILE_TYPE = Utils.getString(R.string.default_default_dot_file_type);

    /**
     * setPin encrypts with this key and load decrypts with it, so changing it stops load from
     * reading PINs stored earlier.
     */
    private static final byte[] PIN_KEY = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final String SORTING_MODE_NAME_DESC = Utils.getString(R.string.sorting_mode_name_desc);
    public static final String SORTING_MODE_SIZE_ASC = Utils.getString(R.string.sorting_mode_size_asc);
    public static final String SORTING_MODE_SIZE_DESC = Utils.getString(R.string.sorting_mode_size_desc);
    public static final String SORTING_MODE_LAST_MODIFIED_ASC = Utils.getString(R.string.sorting_mode_last_modified_asc);
    public static final String SORTING_MODE_LAST_MODIFIED_DESC = Utils.getString(R.string.sorting_mode_last_modified_desc);

    public static final String STREAM_BUFFER_1_MB = Utils.getString(R.string.stream_buffer_1_mb);
    public static final String STREAM_BUFFER_5_MB = Utils.getString(R.string.stream_buffer_5_mb);
    public static final String STREAM_BUFFER_15_MB = Utils.getString(R.string.stream_buffer_15_mb);
    public static final String STREAM_BUFFER_50_MB = Utils.getString(R.string.stream_buffer_50_mb);

    public static final String TIP_APP_MENU = Utils.getString(R.string.tip_app_menu);
    public static final String TIP_ICONS = Utils.getString(R.string.tip_icons);
    public static final String TIP_NEW_SITE = Utils.getString(R.string.tip_new_site);
    public static final String TIP_SAVE_SITE = Utils.getString(R.string.tip_save_site);
    public static final String TIP_UP_DIR = Utils.getString(R.string.tip_up_dir);
    public static final String TIP_DOWNLOAD = Utils.getString(R.string.tip_download);
    public static final String TIP_UPLOAD = Utils.getString(R.string.tip_upload);

    public static final String TRANSFER_TYPE_ASCII = Utils.getString(R.string.transfer_type_ascii);
    public static final String TRANSFER_TYPE_BINARY = Utils.getString(R.string.transfer_type_binary);

    public static final String THEME_DARK = Utils.getString(R.string.theme_dark);
    public static final String THEME_LIGHT = Utils.getString(R.string.theme_light);
    public static final String THEME_LIGHT_DAB = Utils.getString(R.string.theme_light_dab);

    private final SharedPreferences preferences;

    private boolean alwaysReplaceExistingFiles;
    private boolean acceptValidAndTrustedCertificates;
    private boolean skipPermissionsCheck;
    private boolean backNavUp;
    private boolean cacheLocalDirectories;
    private boolean cacheRemoteDirectories;
    private boolean confirmBeforeExiting;
    private boolean displaySizesInBytes;
    private boolean fastSorting;
    private boolean logCrashes;
    private boolean logToFile;
    private boolean logDebugMessages;
    private boolean logDirectoryListings;
    private boolean naturalSorting;
    private boolean showAverageSpeed;
    private boolean showTips;
    private boolean sortFoldersBeforeFiles;
    private boolean requireWifi;
    private boolean tabs;
    private boolean truncateLongPaths;
    private String anonymousPassword;
    private String defaultFileAction;
    private String defaultDotFileType;
    private String defaultFileType;
    private String defaultLocalDirectory;
    private String language;
    private String notificationRingtone;
    private boolean unlockWithFingerprint;
    private String pin;
    private String sortingMode;
    private String streamBuffer;
    private String retryDelay;
    private String theme;
    private String transferType;

    public SettingsManager(SharedPreferences preferences) {
        this.preferences = preferences;
        load();
    }

    public void clearPin() {
        setPin("");
    }

    public boolean getAcceptValidAndTrustedCertificates() {
        return acceptValidAndTrustedCertificates;
    }

    public boolean getAlwaysReplaceExistingFiles() {
        return alwaysReplaceExistingFiles;
    }

    public String getAnonymousPassword() {
        return anonymousPassword;
    }

    public boolean getCacheLocalDirectories() {
        return cacheLocalDirectories;
    }

    public boolean getCacheRemoteDirectories() {
        return cacheRemoteDirectories;
    }

    public boolean getConfirmBeforeExiting() {
        return confirmBeforeExiting;
    }

    public String getDefaultFileAction() {
        return defaultFileAction;
    }

    public String getDefaultDotFileType() {
        return defaultDotFileType;
    }

    public String getDefaultFileType() {
        return defaultFileType;
    }

    public String getDefaultLocalDirectory() {
        return defaultLocalDirectory;
    }

    public boolean getDisplaySizesInBytes() {
        return displaySizesInBytes;
    }

    public boolean getFastSorting() {
        return fastSorting;
    }

    public String getLanguage() {
        return language;
    }

    public boolean getLogCrashes() {
        return logCrashes;
    }

    public boolean getLogDebugMessages() {
        return logDebugMessages;
    }

    public boolean getLogDirectoryListings() {
        return logDirectoryListings;
    }

    public boolean getLogToFile() {
        return logToFile;
    }

    public boolean getNaturalSorting() {
        return naturalSorting;
    }

    public boolean getBackNavUp() {
        return backNavUp;
    }

    public String getNotificationRingtone() {
        return notificationRingtone;
    }

    public String getPin() {
        return pin;
    }

    public int getPinFailCount() {
        // Read straight from preferences on each call, not cached by load(), so it always reflects
        // the latest setPinFailCount.
        return preferences.getInt(Utils.getString(R.string.key_pin_fail_count), 0);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public boolean getRequireWifi() {
        return requireWifi;
    }

    public String getRetryDelay() {
        return retryDelay;
    }

    public boolean getShowAverageSpeed() {
        return showAverageSpeed;
    }

    public boolean getShowTips() {
        return showTips;
    }

    public boolean getSortFoldersBeforeFiles() {
        return sortFoldersBeforeFiles;
    }

    public String getSortingMode() {
        return sortingMode;
    }

    public String getStreamBuffer() {
        return streamBuffer;
    }

    /*
     * Return the stored value if it is one of the array's entries; if a stored value isn't, write back and return the default value.
     */
    private String getStringArrayValue(int resKey, int resStringArray, int resDefValue) {
        final String key = Utils.getString(resKey);
        String defValue = Utils.getString(resDefValue);
        String value = preferences.getString(key, null);
        if (value != null) {
            for (String element : Utils.getStringArray(resStringArray)) {
                if (element.equals(value)) {
                    // found it, return it
                    defValue = value;
                    return defValue;
                }
            }
            // didn't find it, set default value
            preferences.edit().putString(key, defValue).apply();
        }
        return defValue;
    }

    public boolean getTabs() {
        return tabs;
    }

    public String getTheme() {
        return theme;
    }

    public String getTransferType() {
        return transferType;
    }

    public boolean getTruncateLongPaths() {
        return truncateLongPaths;
    }

    public boolean getUnlockWithFingerprint() {
        return unlockWithFingerprint;
    }

    public boolean  isPinSet() {
        // clearPin stores the empty string, so an empty PIN is what counts as "no PIN".
        return ! pin.equals("");
    }

    public boolean isTipShown(String id) {
        // The tip id is used as the preference key itself, so it must not collide with any other
        // setting key.
        return preferences.getBoolean(id, false);
    }

    public void load() {
        confirmBeforeExiting = preferences.getBoolean(Utils.getString(R.string.key_confirm_before_exiting), Utils.getBool(R.bool.default_confirm_before_exiting));
        cacheLocalDirectories = preferences.getBoolean(Utils.getString(R.string.key_cache_local_directories), Utils.getBool(R.bool.default_cache_local_directories));
        cacheRemoteDirectories = preferences.getBoolean(Utils.getString(R.string.key_cache_remote_directories), Utils.getBool(R.bool.default_cache_remote_directories));
        displaySizesInBytes = preferences.getBoolean(Utils.getString(R.string.key_display_sizes_in_bytes), Utils.getBool(R.bool.default_display_sizes_in_bytes));
        fastSorting = preferences.getBoolean(Utils.getString(R.string.key_fast_sorting), Utils.getBool(R.bool.default_fast_sorting));
        logCrashes = preferences.getBoolean(Utils.getString(R.string.key_log_crashes), Utils.getBool(R.bool.default_log_crashes));
        logToFile = preferences.getBoolean(Utils.getString(R.string.key_log_to_file), Utils.getBool(R.bool.default_log_to_file));
        naturalSorting = preferences.getBoolean(Utils.getString(R.string.key_natural_sorting), Utils.getBool(R.bool.default_natural_sorting));
        backNavUp = preferences.getBoolean(Utils.getString(R.string.key_back_nav_up), Utils.getBool(R.bool.default_back_navigates_up));
        showTips = preferences.getBoolean(Utils.getString(R.string.key_show_tips), Utils.getBool(R.bool.default_show_tips));
        logDebugMessages = preferences.getBoolean(Utils.getString(R.string.key_log_debug_messages), Utils.getBool(R.bool.default_log_debug_messages));
        logDirectoryListings = preferences.getBoolean(Utils.getString(R.string.key_log_directory_listings), Utils.getBool(R.bool.default_log_directory_listings));
        sortFoldersBeforeFiles = preferences.getBoolean(Utils.getString(R.string.key_sort_folders_before_files), Utils.getBool(R.bool.default_sort_folders_before_files));
        acceptValidAndTrustedCertificates = preferences.getBoolean(Utils.getString(R.string.key_accept_valid_and_trusted_certificates), Utils.getBool(R.bool.default_accept_valid_and_trusted_certificates));
        requireWifi = preferences.getBoolean(Utils.getString(R.string.key_require_wifi), Utils.getBool(R.bool.default_require_wifi));
        alwaysReplaceExistingFiles = preferences.getBoolean(Utils.getString(R.string.key_always_replace_existing_files), Utils.getBool(R.bool.default_always_replace_existing_files));
        skipPermissionsCheck = preferences.getBoolean(Utils.getString(R.string.key_skip_permissions_check), Utils.getBool(R.bool.default_skip_permissions_check));
        showAverageSpeed = preferences.getBoolean(Utils.getString(R.string.key_show_average_speed), Utils.getBool(R.bool.default_show_average_speed));
        tabs = preferences.getBoolean(Utils.getString(R.string.key_tabs), Utils.getBool(R.bool.default_tabs));
        truncateLongPaths = preferences.getBoolean(Utils.getString(R.string.key_truncate_long_paths), Utils.getBool(R.bool.default_truncate_long_paths));
        unlockWithFingerprint = preferences.getBoolean(Utils.getString(R.string.key_unlock_with_fingerprint), Utils.getBool(R.bool.default_unlock_with_fingerprint));

        // getStringArrayValue can write to preferences, so a load() may change stored values as
        // well as read them.
        language = getStringArrayValue(R.string.key_language, R.array.language_entry_values, R.string.default_language);

        try {
            // Any GeneralSecurityException here becomes an AssertionError, which is an Error, so
            // load() and the constructor throw instead of falling back to a default.
            pin = Crypto.decryptString(PIN_KEY, preferences.getString(Utils.getString(R.string.key_pin), ""));
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }

        sortingMode = getStringArrayValue(R.string.key_sorting_mode, R.array.sorting_mode_entry_values, R.string.default_sorting_mode);
        transferType = getStringArrayValue(R.string.key_transfer_type, R.array.transfer_type_entry_values, R.string.default_transfer_type);
        streamBuffer = getStringArrayValue(R.string.key_stream_buffer, R.array.stream_buffer_entry_values, R.string.default_stream_buffer);
        retryDelay = getStringArrayValue(R.string.key_retry_delay, R.array.retry_delay_entry_values, R.string.default_retry_delay);
        defaultFileAction = getStringArrayValue(R.string.key_default_file_action, R.array.default_file_action_entry_values, R.string.default_default_file_action);

        // These helpers may also write corrected or resolved values back to preferences.
        loadTheme();
        loadAnonymousPassword();
        loadDefaultDotFileType();
        loadDefaultFileType();
        loadDefaultLocalDirectory();
        loadNotificationRingtone();

        // This must run after logToFile is read above. Each load() opens or closes the log file to
        // match the current setting.
        if (getLogToFile()) {
            App.instance().getLogFileManager().open();
        } else {
            App.instance().getLogFileManager().close();
        }
    }

    private void loadAnonymousPassword() {
        final String empty = "";
        anonymousPassword = preferences.getString(Utils.getString(R.string.key_anonymous_password), empty);
        // An empty stored value is replaced only in memory and is never written back, so
        // setAnonymousPassword("") reads back as "anonymous@".
        if (empty.equals(anonymousPassword)) {
            anonymousPassword = "anonymous@";
        }
    }

    private void loadDefaultFileType() {
        defaultFileType = preferences.getString(Utils.getString(R.string.key_default_file_type), DEFAULT_FILE_TYPE);
        // An invalid stored content type is replaced by the default, both in memory and in
        // preferences.
        if (! Utils.isValidContentType(defaultFileType)) {
            defaultFileType = DEFAULT_FILE_TYPE;
            saveDefaultFileType(DEFAULT_FILE_TYPE);
        }
    }

    private void loadDefaultLocalDirectory() {
        defaultLocalDirectory = preferences.getString(Utils.getString(R.string.key_default_local_directory), "");
        // On first run, or after loadDefaults, this resolves to the download directory and stores
        // it, so later loads keep that path.
        if ("".equals(defaultLocalDirectory)) {
            defaultLocalDirectory = Utils.getDownloadDirPath();
            saveDefaultLocalDirectory(defaultLocalDirectory);
        }
        // Called on every load and every setDefaultLocalDirectory. The result is ignored, so a
        // directory that cannot be created still stays the setting.
        new File(defaultLocalDirectory).mkdirs();
    }

    /**
     * Clear all preferences and load the defaults.
     */
    public void loadDefaults() {
        // SharedPreferences updates its in-memory map on apply(), so the load() below already sees
        // the cleared values even though the disk write is asynchronous. load() then writes back
        // the resolved defaults, such as the ringtone and local directory.
        preferences.edit().clear().apply();
        load();
    }

    private void loadDefaultDotFileType() {
        defaultDotFileType = preferences.getString(Utils.getString(R.string.key_default_dot_file_type), DEFAULT_DOT_FILE_TYPE);
        if (! Utils.isValidContentType(defaultDotFileType)) {
            defaultDotFileType = DEFAULT_DOT_FILE_TYPE;
            saveDefaultDotFileType(DEFAULT_DOT_FILE_TYPE);
        }
    }

    private void loadNotificationRingtone() {
        final String key = Utils.getString(R.string.key_notification_ringtone);
        final String defaultValue = Utils.getString(R.string.default_ringtone);
        notificationRingtone = preferences.getString(key, defaultValue);
        // The resource default acts as a placeholder. It is swapped for the system notification
        // URI current at that moment and stored, so later changes to the system default are not
        // followed unless the placeholder is stored again.
        if (defaultValue.equals(notificationRingtone)) {
            // Set the default only once
            notificationRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
            preferences.edit().putString(key, notificationRingtone).apply();
        }
    }

    /*
     * Migrate the legacy light theme flag to the theme preference, otherwise read the theme preference.
     */
    private void loadTheme() {
        final String oldKey = Utils.getString(R.string.key_use_light_theme);
        final boolean migrate = preferences.getBoolean(oldKey, false);
        // Only a stored true migrates. A stored false stays under the old key and the theme is
        // read normally. After migration the old key is removed, so this branch runs once.
        if (migrate) {
            theme = THEME_LIGHT;
            // Removing the old key and writing the new theme in one edit keeps them from being
            // saved separately.
            preferences.edit().remove(oldKey).putString(Utils.getString(R.string.key_theme), THEME_LIGHT).apply();
        } else {
            theme = getStringArrayValue(R.string.key_theme, R.array.theme_entry_values, R.string.default_theme);
        }
    }

    private void saveDefaultDotFileType(String value) {
        preferences.edit().putString(Utils.getString(R.string.key_default_dot_file_type), value).apply();
    }

    private void saveDefaultFileType(String value) {
        preferences.edit().putString(Utils.getString(R.string.key_default_file_type), value).apply();
    }

    private void saveDefaultLocalDirectory(String value) {
        preferences.edit().putString(Utils.getString(R.string.key_default_local_directory), value).apply();
    }

    public void setAnonymousPassword(String value) {
        preferences.edit().putString(Utils.getString(R.string.key_anonymous_password), value).apply();
        loadAnonymousPassword();
    }

    public void setDefaultFileType(String value) {
        // Save first, then load: load validates the value, so an invalid content type is
        // overwritten with the default rather than kept.
        saveDefaultFileType(value);
        loadDefaultFileType();
    }

    public void setDefaultLocalDirectory(String value) {
        // Going through load means an empty value resolves to the download directory, and the
        // directory is created.
        saveDefaultLocalDirectory(value);
        loadDefaultLocalDirectory();
    }

    public void setDefaultDotFileType(String value) {
        saveDefaultDotFileType(value);
        loadDefaultDotFileType();
    }

    public void setPin(String pin) {
        try {
            // Preferences hold only the encrypted form; the field holds the plain PIN.
            preferences.edit().putString(Utils.getString(R.string.key_pin), Crypto.encryptString(PIN_KEY, pin)).apply();
        } catch (GeneralSecurityException e) {
            throw new AssertionError();
        }
        // The field is assigned only after encryption succeeds, so on failure the cached PIN is
        // left unchanged.
        this.pin = pin;
    }

    public void setPinFailCount(int count) {
        preferences.edit().putInt(Utils.getString(R.string.key_pin_fail_count), count).apply();
    }

    /**
     * commit() writes synchronously, so the flag is on disk before this returns, unlike the
     * apply() used elsewhere. Its return value is ignored, hence the suppression.
     */
    @SuppressLint("CommitPrefEdits")
    public void setSkipPermissionsCheck(boolean value) {
        skipPermissionsCheck = value;
        // A failed commit is not reported to the caller, but the field above has already changed.
        preferences.edit().putBoolean(Utils.getString(R.string.key_skip_permissions_check), value).commit();
    }

    public void setTipShown(String id, boolean value) {
        preferences.edit().putBoolean(id, value).apply();
    }

    public boolean skipPermissionsCheck() {
        return skipPermissionsCheck;
    }

}
