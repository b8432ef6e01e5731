/*
 * Keeps the app's settings in memory, backed by one SharedPreferences store. load reads every
 * setting into a field, falling back to resource defaults. It also resets any stored list value
 * that is not in its allowed resource array, and replaces invalid MIME types, an empty directory
 * or the ringtone marker with usable values that it writes back. The getters return these cached
 * fields, while the PIN fail count and tip flags are read straight from preferences on each call.
 * The public setters write to preferences and then update or reload the matching field, so the
 * cache follows the store. The constructor runs load, so every getter is valid once an instance
 * exists.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.util.Pair;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Locale;

public final class SettingsManager {

    /**
     * These constants are resolved when the class is first loaded, so AppUtils must already be able
     * to read resources by then.
     */
    public static final String DEFAULT_FILE_ACTION_EDIT = AppUtils.getString(R.string.value_default_file_action_edit);
    public static final String DEFAULT_FILE_ACTION_TRANSFER = AppUtils.getString(R.string.value_default_file_action_transfer);
    public static final String DEFAULT_FILE_ACTION_VIEW = AppUtils.getString(R.string.value_default_file_action_view);
    /**
     * Used twice by loadDefaultFileType: as the default when the key is missing, and as the
     * replacement when the stored value fails the MIME check. DEFAULT_DOT_FILE_TYPE plays the same
     * part for loadDefaultDotFileType.
     */
    private static final String DEFAULT_FILE_TYPE = AppUtils.getString(R.string.default_default_file_type);
    private static final String DEFAULT_DOT_FILE_TYPE = AppUtils.getString(R.string.default_default_dot_file_type);

    /**
     * load uses this key to decrypt the stored PIN and setPin uses it to encrypt, so a PIN written
     * by setPin is read back by load under the same key.
     */
    private static final byte[] PIN_KEY = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * getSortingMode returns whatever load accepted, and load checks it against the
     * sorting_mode_entry_values array, not against these constants.
     */
    public static final String SORTING_MODE_NAME_DESC = AppUtils.getString(R.string.sorting_mode_name_desc);
    public static final String SORTING_MODE_SIZE_ASC = AppUtils.getString(R.string.sorting_mode_size_asc);
    public static final String SORTING_MODE_SIZE_DESC = AppUtils.getString(R.string.sorting_mode_size_desc);
    public static final String SORTING_MODE_LAST_MODIFIED_ASC = AppUtils.getString(R.string.sorting_mode_last_modified_asc);
    public static final String SORTING_MODE_LAST_MODIFIED_DESC = AppUtils.getString(R.string.sorting_mode_last_modified_desc);

    public static final String STREAM_BUFFER_1_MB = AppUtils.getString(R.string.stream_buffer_1_mb);
    public static final String STREAM_BUFFER_5_MB = AppUtils.getString(R.string.stream_buffer_5_mb);
    public static final String STREAM_BUFFER_15_MB = AppUtils.getString(R.string.stream_buffer_15_mb);
    public static final String STREAM_BUFFER_50_MB = AppUtils.getString(R.string.stream_buffer_50_mb);

    public static final String TIP_APP_MENU = AppUtils.getString(R.string.tip_app_menu);
    public static final String TIP_ICONS = AppUtils.getString(R.string.tip_icons);
    public static final String TIP_NEW_SITE = AppUtils.getString(R.string.tip_new_site);
    public static final String TIP_SAVE_SITE = AppUtils.getString(R.string.tip_save_site);
    public static final String TIP_UP_DIR = AppUtils.getString(R.string.tip_up_dir);
    public static final String TIP_DOWNLOAD = AppUtils.getString(R.string.tip_download);
    public static final String TIP_UPLOAD = AppUtils.getString(R.string.tip_upload);

    public static final String TRANSFER_TYPE_ASCII = AppUtils.getString(R.string.transfer_type_ascii);
    public static final String TRANSFER_TYPE_BINARY = AppUtils.getString(R.string.transfer_type_binary);

    /**
     * loadTheme writes THEME_LIGHT when it migrates the old light theme flag, so this constant
     * must be one of theme_entry_values or the next load resets the theme to the default.
     */
    public static final String THEME_DARK = AppUtils.getString(R.string.theme_dark);
    public static final String THEME_LIGHT = AppUtils.getString(R.string.theme_light);
    public static final String THEME_LIGHT_DAB = AppUtils.getString(R.string.theme_light_dab);

    /**
     * The backing store for every setting. The fields below are snapshots of it, refreshed by load
     * and by the setters. A value written to it by other code only shows up here after the next
     * load.
     */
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
    /**
     * Never empty after load: an empty or missing stored value is replaced in memory by a fixed
     * fallback.
     */
    private String anonymousPassword;
    private String defaultFileAction;
    private String defaultDotFileType;
    private String defaultFileType;
    private String defaultLocalDirectory;
    private String language;
    private String notificationRingtone;
    private boolean unlockWithFingerprint;
    /**
     * The plain-text PIN, decrypted in load or taken from setPin. Only the encrypted form is
     * written to preferences.
     */
    private String pin;
    private String sortingMode;
    private String streamBuffer;
    private String retryDelay;
    private String theme;
    private String transferType;
    private boolean cacheTreeListings;
    private boolean checkNetworkBeforeConnect;
    private boolean secureWindows;
    private boolean serviceEnabled;
    private boolean swipeRefreshEnabled;
    /**
     * This and the list-valued fields below hold only entries of their resource arrays or their
     * defaults, because load passes each through getStringArrayValue.
     */
    private String fileExistsAction;
    /**
     * Both are kept as the stored strings and parsed on each call to getBufferSize or getTimeout.
     */
    private String ioBufferSize;
    private String ioTimeout;
    /**
     * Empty string means no SD card is set up. load defaults both to "", so neither field is null
     * after load unless setSdCard is given null.
     */
    private String sdCardPath;
    private String sdCardUri;

    /**
     * load runs here, so the resources read through AppUtils, and the log file handling in load,
     * must be usable when the first instance is built.
     */
    public SettingsManager(SharedPreferences preferences) {
        this.preferences = preferences;
        load();
    }

    /**
     * Goes through setPin, so the empty PIN is stored encrypted like any other, and isPinSet then
     * returns false.
     */
    public void clearPin() {
        setPin("");
    }

    /**
     * Listings read while walking a folder tree (download, delete, search) go to the folder cache
     * too.
     */
    public boolean cacheTreeListings() {
        return cacheTreeListings;
    }

    /**
     * A connection to a host that is not local first checks that a network is active.
     */
    public boolean checkNetworkBeforeConnect() {
        return checkNetworkBeforeConnect;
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

    /**
     * The I/O buffer size setting in bytes.
     */
    public int getBufferSize() {
        // Parses the stored string on every call. For example, a stored "8192" gives 8192.
        return Integer.parseInt(ioBufferSize);
    }

    /**
     * One of AppConstants.fileExists*Value; any other value means ask.
     */
    public String getFileExistsAction() {
        return fileExistsAction;
    }

    public String getIoBufferSize() {
        return ioBufferSize;
    }

    /**
     * Seconds, as stored; getTimeout gives it in milliseconds.
     */
    public String getIoTimeout() {
        return ioTimeout;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * The locale of the language setting. "auto", or a language no locale matches, gives the
     * system locale captured at start.
     */
    public Locale getLocale() {
        // Compares Locale.toString forms such as "en_US" with the stored language. For example,
        // "en_US" returns the en_US locale, and "auto" matches no locale and falls through.
        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale.toString().equals(language)) {
                return locale;
            }
        }
        return App.getInstance().getLocale();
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
        // Not cached: each call reads the stored count, and it is 0 when nothing has been stored
        // yet.
        return preferences.getInt(AppUtils.getString(R.string.key_pin_fail_count), 0);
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

    /**
     * The SD card's root path and the tree URI granted for it, or null when none is set up.
     */
    public Pair<String, String> getSafTree() {
        // Only the URI decides whether an SD card is set up. For example, after setSdCard("", "")
        // this returns null even if a path was stored before.
        return sdCardUri.equals("") ? null : new Pair<>(sdCardPath, sdCardUri);
    }

    /**
     * The tree URI granted for the SD card, or null when none is set up.
     */
    public String getSdCardUri() {
        return sdCardUri.equals("") ? null : sdCardUri;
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
        final String key = AppUtils.getString(resKey);
        String defValue = AppUtils.getString(resDefValue);
        String value = preferences.getString(key, null);
        // A missing key returns the default without writing anything. Only a stored value that is
        // not in the array is overwritten. For example, a stored "xx" absent from the array makes
        // this write the default and return it.
        if (value != null) {
            for (String element : AppUtils.getStringArrayResource(resStringArray)) {
                if (element.equals(value)) {
                    // found it, return it
                    return value;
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

    /**
     * The I/O timeout setting in milliseconds.
     */
    public int getTimeout() {
        // Converts the stored seconds to milliseconds. For example, "30" gives 30000.
        return Integer.parseInt(ioTimeout) * 1000;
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

    public boolean isSecureWindows() {
        return secureWindows;
    }

    /**
     * Off, a start of the transfer service stops it again.
     */
    public boolean isServiceEnabled() {
        return serviceEnabled;
    }

    public boolean isSwipeRefreshEnabled() {
        return swipeRefreshEnabled;
    }

    public boolean  isPinSet() {
        // The PIN counts as set when its decrypted form is not empty, which is how clearPin turns
        // it off.
        return ! pin.equals("");
    }

    public boolean isTipShown(String id) {
        // The tip id is used directly as the preference key, so tip flags share the key space with
        // the settings. loadDefaults clears them along with everything else.
        return preferences.getBoolean(id, false);
    }

    public void load() {
        // Each boolean falls back to its resource default when the key is absent. The order of
        // these reads does not matter, because none depends on another.
        confirmBeforeExiting = preferences.getBoolean(AppUtils.getString(R.string.key_confirm_before_exiting), AppUtils.getBooleanResource(R.bool.default_confirm_before_exiting));
        cacheLocalDirectories = preferences.getBoolean(AppUtils.getString(R.string.key_cache_local_directories), AppUtils.getBooleanResource(R.bool.default_cache_local_directories));
        cacheRemoteDirectories = preferences.getBoolean(AppUtils.getString(R.string.key_cache_remote_directories), AppUtils.getBooleanResource(R.bool.default_cache_remote_directories));
        displaySizesInBytes = preferences.getBoolean(AppUtils.getString(R.string.key_display_sizes_in_bytes), AppUtils.getBooleanResource(R.bool.default_display_sizes_in_bytes));
        fastSorting = preferences.getBoolean(AppUtils.getString(R.string.key_fast_sorting), AppUtils.getBooleanResource(R.bool.default_fast_sorting));
        logCrashes = preferences.getBoolean(AppUtils.getString(R.string.key_log_crashes), AppUtils.getBooleanResource(R.bool.default_log_crashes));
        logToFile = preferences.getBoolean(AppUtils.getString(R.string.key_log_to_file), AppUtils.getBooleanResource(R.bool.default_log_to_file));
        naturalSorting = preferences.getBoolean(AppUtils.getString(R.string.key_natural_sorting), AppUtils.getBooleanResource(R.bool.default_natural_sorting));
        backNavUp = preferences.getBoolean(AppUtils.getString(R.string.key_back_nav_up), AppUtils.getBooleanResource(R.bool.default_back_navigates_up));
        showTips = preferences.getBoolean(AppUtils.getString(R.string.key_show_tips), AppUtils.getBooleanResource(R.bool.default_show_tips));
        logDebugMessages = preferences.getBoolean(AppUtils.getString(R.string.key_log_debug_messages), AppUtils.getBooleanResource(R.bool.default_log_debug_messages));
        logDirectoryListings = preferences.getBoolean(AppUtils.getString(R.string.key_log_directory_listings), AppUtils.getBooleanResource(R.bool.default_log_directory_listings));
        sortFoldersBeforeFiles = preferences.getBoolean(AppUtils.getString(R.string.key_sort_folders_before_files), AppUtils.getBooleanResource(R.bool.default_sort_folders_before_files));
        acceptValidAndTrustedCertificates = preferences.getBoolean(AppUtils.getString(R.string.key_accept_valid_and_trusted_certificates), AppUtils.getBooleanResource(R.bool.default_accept_valid_and_trusted_certificates));
        requireWifi = preferences.getBoolean(AppUtils.getString(R.string.key_require_wifi), AppUtils.getBooleanResource(R.bool.default_require_wifi));
        alwaysReplaceExistingFiles = preferences.getBoolean(AppUtils.getString(R.string.key_always_replace_existing_files), AppUtils.getBooleanResource(R.bool.default_always_replace_existing_files));
        skipPermissionsCheck = preferences.getBoolean(AppUtils.getString(R.string.key_skip_permissions_check), AppUtils.getBooleanResource(R.bool.default_skip_permissions_check));
        showAverageSpeed = preferences.getBoolean(AppUtils.getString(R.string.key_show_average_speed), AppUtils.getBooleanResource(R.bool.default_show_average_speed));
        tabs = preferences.getBoolean(AppUtils.getString(R.string.key_tabs), AppUtils.getBooleanResource(R.bool.default_tabs));
        truncateLongPaths = preferences.getBoolean(AppUtils.getString(R.string.key_truncate_long_paths), AppUtils.getBooleanResource(R.bool.default_truncate_long_paths));
        unlockWithFingerprint = preferences.getBoolean(AppUtils.getString(R.string.key_unlock_with_fingerprint), AppUtils.getBooleanResource(R.bool.default_unlock_with_fingerprint));
        cacheTreeListings = preferences.getBoolean(AppUtils.getString(R.string.key_cache_tree_listings), AppUtils.getBooleanResource(R.bool.default_cache_tree_listings));
        checkNetworkBeforeConnect = preferences.getBoolean(AppUtils.getString(R.string.key_check_network_before_connect), AppUtils.getBooleanResource(R.bool.default_check_network_before_connect));
        secureWindows = preferences.getBoolean(AppUtils.getString(R.string.key_secure_windows), AppUtils.getBooleanResource(R.bool.default_secure_windows));
        serviceEnabled = preferences.getBoolean(AppUtils.getString(R.string.key_service_enabled), AppUtils.getBooleanResource(R.bool.default_service_enabled));
        swipeRefreshEnabled = preferences.getBoolean(AppUtils.getString(R.string.key_swipe_refresh), AppUtils.getBooleanResource(R.bool.default_swipe_refresh));
        // The default here is "" rather than null, so the equals calls in getSafTree and
        // getSdCardUri do not meet null after load.
        sdCardPath = preferences.getString(AppUtils.getString(R.string.key_sd_card_path), "");
        sdCardUri = preferences.getString(AppUtils.getString(R.string.key_sd_card_uri), "");

        language = getStringArrayValue(R.string.key_language, R.array.language_entry_values, R.string.default_language);

        try {
            // Any GeneralSecurityException from Crypto becomes an AssertionError, so load never
            // returns with the PIN field left from an earlier state.
            pin = Crypto.decryptString(PIN_KEY, preferences.getString(AppUtils.getString(R.string.key_pin), ""));
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }

        // Each value is checked against its entry array. An unknown stored value is replaced with
        // the resource default and written back before the field is set.
        sortingMode = getStringArrayValue(R.string.key_sorting_mode, R.array.sorting_mode_entry_values, R.string.default_sorting_mode);
        transferType = getStringArrayValue(R.string.key_transfer_type, R.array.transfer_type_entry_values, R.string.default_transfer_type);
        streamBuffer = getStringArrayValue(R.string.key_stream_buffer, R.array.stream_buffer_entry_values, R.string.default_stream_buffer);
        retryDelay = getStringArrayValue(R.string.key_retry_delay, R.array.retry_delay_entry_values, R.string.default_retry_delay);
        defaultFileAction = getStringArrayValue(R.string.key_default_file_action, R.array.default_file_action_entry_values, R.string.default_default_file_action);
        fileExistsAction = getStringArrayValue(R.string.key_file_exists_action, R.array.file_exists_action_entry_values, R.string.default_file_exists_action);
        ioTimeout = getStringArrayValue(R.string.key_io_timeout, R.array.io_timeout_entry_values, R.string.default_io_timeout);
        ioBufferSize = getStringArrayValue(R.string.key_io_buffer_size, R.array.io_buffer_size_entry_values, R.string.default_io_buffer_size);

        // These helpers validate and may write back, so a single load can change preferences.
        // loadDefaultLocalDirectory also creates the directory on disk on every load.
        loadTheme();
        loadAnonymousPassword();
        loadDefaultDotFileType();
        loadDefaultFileType();
        loadDefaultLocalDirectory();
        loadNotificationRingtone();

        // Runs on each load, so turning logging off and reloading closes the log file, and turning
        // it on opens one if none is open.
        if (getLogToFile()) {
            // Already open: the run keeps its one log file.
            if (!LogFile.isOpen()) {
                LogFile.open();
            }
        } else {
            LogFile.close();
        }
    }

    private void loadAnonymousPassword() {
        final String empty = "";
        anonymousPassword = preferences.getString(AppUtils.getString(R.string.key_anonymous_password), empty);
        if (empty.equals(anonymousPassword)) {
            // The fallback is applied only in memory and is not written back, so the stored value
            // stays empty.
            anonymousPassword = "anonymous@";
        }
    }

    private void loadDefaultFileType() {
        defaultFileType = preferences.getString(AppUtils.getString(R.string.key_default_file_type), DEFAULT_FILE_TYPE);
        // AppUtils.isValidMimeType decides validity. A failing value is both replaced in memory
        // and saved, so the next load reads the default directly.
        if (! AppUtils.isValidMimeType(defaultFileType)) {
            defaultFileType = DEFAULT_FILE_TYPE;
            saveDefaultFileType(DEFAULT_FILE_TYPE);
        }
    }

    private void loadDefaultLocalDirectory() {
        defaultLocalDirectory = preferences.getString(AppUtils.getString(R.string.key_default_local_directory), "");
        // A missing or empty value becomes the downloads directory from AppUtils and is saved.
        // That is why setDefaultLocalDirectory("") resets it to that directory.
        if ("".equals(defaultLocalDirectory)) {
            defaultLocalDirectory = AppUtils.getDownloadsDirectory();
            saveDefaultLocalDirectory(defaultLocalDirectory);
        }
        // Creates the directory and any missing parents. mkdirs returns false when the directory
        // already exists, and its result is not checked here.
        new File(defaultLocalDirectory).mkdirs();
    }

    /**
     * Clear all preferences and load the defaults.
     */
    public void loadDefaults() {
        // apply updates the in-memory store at once, so the load that follows already sees the
        // cleared values. This also removes the PIN, the PIN fail count, the tip flags and the SD
        // card settings, and load then closes the log file unless logging defaults to on.
        preferences.edit().clear().apply();
        load();
    }

    private void loadDefaultDotFileType() {
        defaultDotFileType = preferences.getString(AppUtils.getString(R.string.key_default_dot_file_type), DEFAULT_DOT_FILE_TYPE);
        // Same check and write-back as loadDefaultFileType, under the dot file type key.
        if (! AppUtils.isValidMimeType(defaultDotFileType)) {
            defaultDotFileType = DEFAULT_DOT_FILE_TYPE;
            saveDefaultDotFileType(DEFAULT_DOT_FILE_TYPE);
        }
    }

    private void loadNotificationRingtone() {
        final String key = AppUtils.getString(R.string.key_notification_ringtone);
        final String defaultValue = AppUtils.getString(R.string.default_ringtone);
        notificationRingtone = preferences.getString(key, defaultValue);
        // The resource default acts as a marker. Once replaced by the system default notification
        // URI and stored, later loads read that URI and skip this branch.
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
        final String oldKey = AppUtils.getString(R.string.key_use_light_theme);
        final boolean migrate = preferences.getBoolean(oldKey, false);
        // Only a stored true migrates. A stored false stays under the old key and the theme is
        // read normally. After migration the old key is removed, so this branch runs once.
        // A false meant the old dark look, which default_theme gives.
        if (migrate) {
            theme = THEME_LIGHT;
            preferences.edit().remove(oldKey).putString(AppUtils.getString(R.string.key_theme), THEME_LIGHT).apply();
        } else {
            // The theme is checked against theme_entry_values, so an unknown stored theme is reset
            // to default_theme and written back.
            theme = getStringArrayValue(R.string.key_theme, R.array.theme_entry_values, R.string.default_theme);
        }
    }

    private void saveDefaultDotFileType(String value) {
        // These three savers only write. The public setters pair each with the matching load
        // helper, which validates what was written.
        preferences.edit().putString(AppUtils.getString(R.string.key_default_dot_file_type), value).apply();
    }

    private void saveDefaultFileType(String value) {
        preferences.edit().putString(AppUtils.getString(R.string.key_default_file_type), value).apply();
    }

    private void saveDefaultLocalDirectory(String value) {
        preferences.edit().putString(AppUtils.getString(R.string.key_default_local_directory), value).apply();
    }

    public void setAnonymousPassword(String value) {
        // Reloads so the field gets the same fallback as at load: setting "" stores an empty
        // string but leaves the field at the fallback.
        preferences.edit().putString(AppUtils.getString(R.string.key_anonymous_password), value).apply();
        loadAnonymousPassword();
    }

    public void setDefaultFileType(String value) {
        // The value is stored first and then checked. An invalid MIME type is therefore
        // overwritten with the default by loadDefaultFileType before this returns.
        saveDefaultFileType(value);
        loadDefaultFileType();
    }

    public void setDefaultLocalDirectory(String value) {
        saveDefaultLocalDirectory(value);
        // The reload also creates the new directory on disk, or resets it to the downloads
        // directory when the value is empty.
        loadDefaultLocalDirectory();
    }

    public void setDefaultDotFileType(String value) {
        saveDefaultDotFileType(value);
        loadDefaultDotFileType();
    }

    public void setPin(String pin) {
        try {
            // The field is updated only after the encrypted value has been handed to the editor. A
            // failure in Crypto leaves both the stored and the cached PIN unchanged.
            preferences.edit().putString(AppUtils.getString(R.string.key_pin), Crypto.encryptString(PIN_KEY, pin)).apply();
        } catch (GeneralSecurityException e) {
            throw new AssertionError();
        }
        this.pin = pin;
    }

    /**
     * Stores the SD card's root path with the tree URI granted for it; empty strings forget it.
     */
    public void setSdCard(String path, String uri) {
        // Both keys go through one editor and one apply, so the path and the URI are stored
        // together.
        preferences.edit().putString(AppUtils.getString(R.string.key_sd_card_path), path)
                .putString(AppUtils.getString(R.string.key_sd_card_uri), uri).apply();
        sdCardPath = path;
        sdCardUri = uri;
    }

    public void setPinFailCount(int count) {
        // Not cached in a field, to match getPinFailCount, which reads preferences on each call.
        preferences.edit().putInt(AppUtils.getString(R.string.key_pin_fail_count), count).apply();
    }

    @SuppressLint("CommitPrefEdits")
    public void setSkipPermissionsCheck(boolean value) {
        skipPermissionsCheck = value;
        // Uses commit, so the value reaches storage before this method returns, unlike the apply
        // used by the other setters.
        preferences.edit().putBoolean(AppUtils.getString(R.string.key_skip_permissions_check), value).commit();
    }

    public void setTipShown(String id, boolean value) {
        // Writes under the raw tip id, the same key isTipShown reads.
        preferences.edit().putBoolean(id, value).apply();
    }

    public boolean skipPermissionsCheck() {
        // Reflects the value set by load or by setSkipPermissionsCheck.
        return skipPermissionsCheck;
    }

}
