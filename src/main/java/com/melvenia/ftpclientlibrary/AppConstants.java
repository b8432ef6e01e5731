package com.melvenia.ftpclientlibrary;

import android.content.DialogInterface;

/**
 * Intent actions and extras passed between the app's components, and the stored values of the
 * file-action and file-exists settings.
 */
public final class AppConstants {
    private static final String PREFIX = "com.melvenia.ftpclient.";

    public static final String advancedSettingsAction = PREFIX + "ADVANCED_SETTINGS";
    public static final String broadcastAction = PREFIX + "TRANSFER_QUEUE";
    public static final String focusAction = PREFIX + "FOCUS";
    public static final String pauseAction = PREFIX + "PAUSE";
    public static final String resumeAction = PREFIX + "RESUME";
    public static final String siteEditorAction = PREFIX + "SITE_EDITOR";

    public static final String clearLocalCacheExtra = PREFIX + "CLEAR_LOCAL_CACHE";
    public static final String clearRemoteCacheExtra = PREFIX + "CLEAR_REMOTE_CACHE";
    public static final String connectedExtra = PREFIX + "CONNECTED";
    public static final String nameExtra = PREFIX + "NAME";
    public static final String restartNeededExtra = PREFIX + "RESTART_NEEDED";
    public static final String siteExtra = PREFIX + "SITE";

    /**
     * Must agree with the FileProvider authority in the manifest.
     */
    public static final String fileProviderAuthority = PREFIX + "fileprovider";

    /**
     * The MIME type of files created through the storage access framework.
     */
    public static final String defaultFileTypeValue = "application/octet-stream";

    public static final String fileActionEditValue = SettingsManager.DEFAULT_FILE_ACTION_EDIT;
    public static final String fileActionTransferValue = SettingsManager.DEFAULT_FILE_ACTION_TRANSFER;
    public static final String fileActionViewValue = SettingsManager.DEFAULT_FILE_ACTION_VIEW;

    /**
     * Entry values of the file-exists setting; any other value means "ask".
     */
    public static final String fileExistsKeepValue = "keep";
    public static final String fileExistsReplaceValue = "replace";
    public static final String fileExistsResumeValue = "resume";

    /**
     * For dialog buttons whose clicks are handled by a listener set after the dialog shows.
     */
    public static final DialogInterface.OnClickListener NO_OP_LISTENER = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    private AppConstants() {
    }
}
