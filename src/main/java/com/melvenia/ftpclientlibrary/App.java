/*
 * Application base class that holds process-wide objects and build-specific hooks for a
 * file-transfer client. onCreate publishes the instance for the static getInstance, builds the
 * fixed protocol table, records the startup locale, installs a crash logger that chains to the
 * previous handler, and prepares the cache directory. Settings, database, queue, notifier, wake
 * lock, MIME resolver and key are each created on first request and then reused. Concrete
 * subclasses supply the abstract hooks for activities, pro checks and site lookup, and may
 * override getProtocolClass to choose client classes. The protocol lookups depend on onCreate
 * having filled the table first.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Locale;

public abstract class App extends Application {
    /**
     * Set in onCreate; until then getInstance returns null, and getPackageInfo, which goes through
     * it, would fail.
     */
    private static App instance;
    /**
     * Filled by getKey with 32 random bytes and held only in memory, so each new process gets a
     * new key.
     */
    private byte[] key;
    private SettingsManager settings;
    private MimeTypeResolver mimeTypes;
    private Protocol[] protocols;
    private TransferQueue transferQueue;
    private Notifier notifier;
    private PowerManager.WakeLock wakeLock;
    private DbManager dbManager;
    private Locale locale;

    /**
     * Maps only the three FTP schemes to client classes; any other scheme gets null, and a null
     * scheme throws. It is public and not final, so a subclass can override it, and initProtocols
     * calls it once for each table entry.
     */
    public Class<? extends ProtocolClient> getProtocolClass(String scheme) {
        return scheme.equals("ftp") ? FtpClient.class
                : scheme.equals("ftps") ? FtpsImplicitClient.class
                : scheme.equals("ftpse") ? FtpsExplicitClient.class
                : null;
    }

    /**
     * Build-specific hooks supplied by the concrete subclass; of these, the base class itself
     * calls only showProFeatureDialog, from the three pro-only actions.
     */
    public abstract boolean isDebug();

    public abstract long getBuildTime();

    public abstract void setUpAboutActivity(AboutActivity activity);

    public abstract void onMainActivityPause(MainActivity activity);

    public abstract void onMainActivityResume(MainActivity activity);

    public abstract void onLocalBrowserResume(LocalBrowser browser);

    public abstract void onMainActivityCreate(MainActivity activity);

    public abstract void onLocalBrowserCreate(LocalBrowser browser);

    public abstract void onMainActivityDestroy(MainActivity activity);

    public abstract void onLocalBrowserPause(LocalBrowser browser);

    public abstract boolean isProVersion();

    public abstract boolean canStartMainActivity(MainActivity activity);

    public abstract void showProFeatureDialog(AppFragment fragment);

    public abstract boolean canOpenItem(DirectoryItem item);

    public abstract boolean canEditItem(DirectoryItem item);

    public abstract Site getSiteForUri(Uri uri);

    public abstract String getAppName();

    /**
     * Pro-only local actions (archive, checksum, extract). LocalBrowser offers them only when
     * isProVersion() is true; this build has no implementation and shows the pro-feature dialog.
     */
    public void startArchive(LocalBrowser browser) {
        showProFeatureDialog(browser);
    }

    public void startChecksum(LocalBrowser browser) {
        showProFeatureDialog(browser);
    }

    public void startExtract(LocalBrowser browser) {
        showProFeatureDialog(browser);
    }

    /**
     * The base class answers false for every item; a subclass can override these two checks.
     */
    public boolean isArchivable(DirectoryItem item) {
        return false;
    }

    public boolean isExtractable(DirectoryItem item) {
        return false;
    }

    public String getAppTitle() {
        // Takes the label resource from this package's own PackageInfo and appends a suffix, e.g.
        // a label "X" gives "X (Android)".
        return AppUtils.getString(getPackageInfo(0).applicationInfo.labelRes) + " (Android)";
    }

    /**
     * Looks up the running package through the instance; the checked NameNotFoundException is
     * rethrown unchecked so callers need no try block.
     */
    private PackageInfo getPackageInfo(int flags) {
        try {
            return getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException();
        }
    }

    /**
     * Each call queries the package manager again; nothing is cached.
     */
    public final int getVersionCode() {
        return getPackageInfo(0).versionCode;
    }

    public final String getVersionName() {
        return getPackageInfo(0).versionName;
    }

    public final boolean hasProtocol(String scheme) {
        return protocolByScheme(scheme) != null;
    }

    /**
     * Linear scan in table order that returns the first entry whose scheme matches exactly, case
     * included, or null when none does.
     */
    public final Protocol protocolByScheme(String scheme) {
        for (Protocol protocol : protocols) {
            if (protocol.getScheme().equals(scheme)) {
                return protocol;
            }
        }
        return null;
    }

    /**
     * Same first-match scan as protocolByScheme, but compared on getName(); null when no entry
     * matches.
     */
    public final Protocol protocolByName(String name) {
        for (Protocol protocol : protocols) {
            if (protocol.getName().equals(name)) {
                return protocol;
            }
        }
        return null;
    }

    public final byte[] getKey() {
        // Created on the first call and kept; every later call returns the same array object,
        // which all callers share.
        if (key == null) {
            key = generateKey();
        }
        return key;
    }

    private static byte[] generateKey() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] bytes = new byte[32];
        secureRandom.nextBytes(bytes);
        return bytes;
    }

    /**
     * The extra name that marks an intent as coming from inside this process after the PIN was
     * entered; it changes with every process, like getKey.
     */
    public final String getAuthToken() {
        StringBuilder token = new StringBuilder();
        // Each byte becomes two lower-case hex digits, with a leading zero where needed, e.g. 0x0a
        // gives "0a" and -1 gives "ff", so the token is always 64 characters long.
        for (byte b : getKey()) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    /**
     * The one settings object, on the default SharedPreferences that the preference screens write.
     */
    public final SettingsManager getSettings() {
        if (settings == null) {
            settings = new SettingsManager(PreferenceManager.getDefaultSharedPreferences(App.this));
        }
        return settings;
    }

    /**
     * Sites, file types, certificate fingerprints and the transfer queue.
     */
    public final DbManager getDbManager() {
        if (dbManager == null) {
            dbManager = new DbManager();
        }
        return dbManager;
    }

    public final Protocol getDefaultProtocol() {
        // The first entry that initProtocols builds, ftp; reordering the table changes the
        // default.
        return protocols[0];
    }

    public final MimeTypeResolver getMimeTypeResolver() {
        if (mimeTypes == null) {
            mimeTypes = new MimeTypeResolver();
        }
        return mimeTypes;
    }

    /**
     * List of available protocols.
     */
    public final Protocol[] getProtocols() {
        return protocols;
    }

    public final TransferQueue getTransferQueue() {
        if (transferQueue == null) {
            transferQueue = new TransferQueue();
        }
        return transferQueue;
    }

    /**
     * Posts the status and transfer notifications.
     */
    public final Notifier getNotifier() {
        if (notifier == null) {
            notifier = new Notifier(this);
        }
        return notifier;
    }

    /**
     * The partial wake lock held while transfers run, by the service and by the remote page;
     * reference-counted: each acquire needs its own release.
     */
    public final PowerManager.WakeLock getWakeLock() {
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getPackageName() + ":transfers");
        }
        return wakeLock;
    }

    /**
     * Alias that returns the same object as getSettings.
     */
    public final SettingsManager getPreferences() {
        return getSettings();
    }

    /**
     * The default locale as it stood in onCreate, read before AppUtils.initLocale ran; null before
     * onCreate.
     */
    public final Locale getLocale() {
        return locale;
    }

    /**
     * Writes the throwable's toString, then one tab-indented "at" line per frame, then recurses
     * into each cause behind "Caused by: " until getCause returns null. Unlike printStackTrace, it
     * does not shorten repeated frames and does not print suppressed exceptions.
     */
    private static void appendStackTrace(Throwable t, StringBuilder builder) {
        builder.append(t.toString()).append("\n");
        for (StackTraceElement element : t.getStackTrace()) {
            builder.append("\tat ").append(element.toString()).append("\n");
        }
        Throwable cause = t.getCause();
        if (cause != null) {
            builder.append("Caused by: ");
            appendStackTrace(cause, builder);
        }
    }

    private static String stackTraceToString(Throwable t) {
        StringBuilder builder = new StringBuilder();
        appendStackTrace(t, builder);
        return builder.toString();
    }

    /**
     * Creates the log directory if needed, ignoring the result, and names the file from
     * AppUtils.getTimestampName, so crashes whose timestamp names differ land in separate files.
     */
    private static String getCrashLogPath() {
        String path = AppUtils.getLogDirectory();
        File file = new File(path);
        file.mkdirs();
        return AppUtils.joinPath(path, "crash-" + AppUtils.getTimestampName() + ".txt");
    }

    /**
     * Walks the tree depth-first and returns false at the first non-directory entry found anywhere
     * below. An empty directory counts as true, and so does a path whose listFiles returns null
     * because it is not a directory or cannot be listed.
     */
    private static boolean containsOnlyDirectories(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    if (!containsOnlyDirectories(file)) {
                        return false;
                    }
                } else {
                    // contains a file, so it does not contain only directories
                    return false;
                }
            }
        }
        // no files found
        return true;
    }

    private static void clearDirectory(String path) {
        deleteRecursively(new File(path));
    }

    /**
     * Deletes every file in the tree but leaves the directories themselves in place. After a
     * clear, the cache keeps its directory structure, and cacheHasOnlyDirectories reports true
     * unless some deletion failed.
     */
    private static void deleteRecursively(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteRecursively(file);
                } else {
                    file.delete();
                }
            }
        }
    }

    /**
     * Entries are kept in this order, with index 0 serving as the default protocol. Each client
     * class comes from getProtocolClass at the time onCreate runs, so the table reflects any
     * override in the subclass.
     */
    private void initProtocols() {
        protocols = new Protocol[]{
                new Protocol("ftp", R.string.ftp, R.string.ftp,
                        getProtocolClass("ftp"), 21,
                        false, false, true, false, false, "ftp"),

                new Protocol("ftps", R.string.ftps_implicit, R.string.ftps,
                        getProtocolClass("ftps"), 990,
                        true, false, true, false, false, "ftps"),

                new Protocol("ftpse", R.string.ftps_explicit, R.string.ftpse,
                        getProtocolClass("ftpse"), 21,
                        true, false, true, false, false, "ftpes"),

                new Protocol("sftp", R.string.sftp, R.string.sftp,
                        getProtocolClass("sftp"), 22,
                        true, true, false, true, false, "sftp"),

                new Protocol("smb", R.string.smb, R.string.smb,
                        getProtocolClass("smb"), 445,
                        false, false, false, false, true, "smb"),

                new Protocol("webdav", R.string.webdav, R.string.webdav,
                        getProtocolClass("webdav"), 80,
                        false, false, false, false, true, "http"),

                new Protocol("webdavs", R.string.webdavs, R.string.webdavs,
                        getProtocolClass("webdavs"), 443,
                        false, false, false, false, true, "https")};
    }

    private void installCrashHandler() {
        // Captures the handler that was installed before this one, so each crash can be passed on
        // after logging.
        final Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // The setting is read at crash time, so turning logging on or off applies without
                // a restart.
                if (getSettings().getLogCrashes()) {
                    try {
                        // Opened with append set to false, so an existing file of the same name is
                        // overwritten. The header carries the package, the version name and the
                        // API level, followed by the full trace.
                        OutputStream stream = new FileOutputStream(getCrashLogPath(), false);
                        stream.write(("Package/version: " + getPackageName() + "/" + getVersionName() + "\n").getBytes());
                        stream.write(("API level: " + Build.VERSION.SDK_INT + "\n\n").getBytes());
                        stream.write(stackTraceToString(e).getBytes());
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
                // Reached after logging whether or not the log was written, because an IOException
                // while writing is swallowed; the previous handler receives the original thread
                // and throwable.
                defaultUEH.uncaughtException(thread, e);
            }
        });
    }

    /**
     * The cache directory exists after this call; on each launch where it already existed, its
     * files are emptied and its directories are kept.
     */
    private static void ensureCacheDirectory() {
        // mkdirs fails when the directory already exists; then empty it
        if (!new File(AppUtils.getCacheDirectory()).mkdirs()) {
            clearCacheDirectory();
        }
    }

    /**
     * Public so other code can empty the cache; like deleteRecursively, it removes files only.
     */
    public static void clearCacheDirectory() {
        clearDirectory(AppUtils.getCacheDirectory());
    }

    /**
     * Also true when the cache directory is missing or empty.
     */
    public static boolean cacheHasOnlyDirectories() {
        return containsOnlyDirectories(new File(AppUtils.getCacheDirectory()));
    }

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies AppUtils' locale handling again after every configuration change.
        AppUtils.initLocale();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so that code reaching the app through getInstance finds it, such as
        // getPackageInfo, which the crash handler uses.
        instance = this;
        initProtocols();
        // Captured before AppUtils.initLocale runs, so getLocale reports the default from the
        // start of the process.
        locale = Locale.getDefault();
        AppUtils.initLocale();
        installCrashHandler();
        // Runs after the crash handler is installed, so an uncaught failure while clearing the
        // cache is logged when logging is enabled.
        ensureCacheDirectory();
    }
}
