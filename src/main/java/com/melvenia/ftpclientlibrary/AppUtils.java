/*
 * Static helpers for the local side of a file-transfer app: resource and theme lookups, text
 * formatting of sizes, durations and transfer progress, path string handling, local file
 * operations, toasts and list selection. Nearly every method reaches shared state through
 * App.getInstance(), which supplies resources, preferences and settings. File operations first try
 * resolveDocumentFile, which maps a path under the Storage Access Framework tree kept in
 * preferences to a DocumentFile, and fall back to java.io.File when that yields null. Toasts are
 * posted to the main looper, so any thread may request them. formatProgress builds on permille,
 * formatSize and formatDuration.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Silences the lint check on hard-coded Gravity.LEFT and Gravity.RIGHT, which showHintNearView
 * uses because its offsets are measured from absolute screen edges.
 */
@SuppressLint("RtlHardcoded")
public final class AppUtils {

    /**
     * Type and subtype each start with a letter or digit, followed by letters, digits or the
     * listed punctuation, with exactly one slash between them. The anchors make find() behave as a
     * full match, so "text/plain" passes while "text/" and "a/b/c" fail.
     */
    private static final Pattern MIME_TYPE_PATTERN = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9!#$&^_\\-.+]*/[a-zA-Z0-9][a-zA-Z0-9!#$&^_\\-.+]*$");

    static boolean getBooleanResource(int resId) {
        return App.getInstance().getResources().getBoolean(resId);
    }

    public static String[] getStringArrayResource(int resId) {
        return App.getInstance().getResources().getStringArray(resId);
    }

    /**
     * Resolves attr against the activity's theme rather than the application's. Index 0 is the
     * only entry because obtainThemeAttributes requests a single attribute, and the array is
     * recycled once it has been read.
     */
    static Drawable getThemeDrawable(Activity activity, int attr) {
        TypedArray styledAttributes = obtainThemeAttributes(activity, attr);
        Drawable drawable = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        return drawable;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static boolean hasRemovableStorage() {
        // getExternalFilesDirs may hold null entries for volumes that are not mounted, hence the
        // null check. The loop stops at the first removable volume.
        boolean result = false;
        //noinspection ConstantConditions
        for (File dir : App.getInstance().getExternalFilesDirs(null)) {
            if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                result = true;
                break;
            }
        }
        return result;
    }

    static String getExternalStoragePath() {
        // Root of primary shared storage. getTreePath, isOnExternalStorage and the app data
        // directory are all built on it.
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * The file system path of a storage tree picked with ACTION_OPEN_DOCUMENT_TREE: its document id
     * is the volume ("primary" or the SD card's id, mounted under /storage) and the path within it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static String getTreePath(Uri treeUri) {
        // The limit of 2 keeps any later colons inside the path part. For example
        // "primary:Download/x" yields getExternalStoragePath() + "/Download/x", while a volume id
        // with no colon yields "/storage/" followed by that id.
        String[] parts = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
        String root = parts[0].equals("primary") ? getExternalStoragePath() : "/storage/" + parts[0];
        return parts.length > 1 ? joinPath(root, parts[1]) : root;
    }

    static boolean isOnExternalStorage(String path) {
        // Both sides get a trailing slash so that a sibling such as "/storage/emulated/01" does
        // not count as inside "/storage/emulated/0". The storage root itself counts as on it.
        return withTrailingSlash(path).startsWith(withTrailingSlash(getExternalStoragePath()));
    }

    static int getThemeColor(Activity activity, int attr) {
        TypedArray styledAttributes = obtainThemeAttributes(activity, attr);
        // When the attribute is unset or not a colour, the result is 0, a fully transparent
        // colour.
        int color = styledAttributes.getColor(0, 0);
        styledAttributes.recycle();
        return color;
    }

    static float getThemeFloat(Activity activity, int attr) {
        TypedArray styledAttributes = obtainThemeAttributes(activity, attr);
        float result = styledAttributes.getFloat(0, 0f);
        styledAttributes.recycle();
        return result;
    }

    static float getThemeFloatDimension(Activity activity, int attr) {
        TypedArray styledAttributes = obtainThemeAttributes(activity, attr);
        // getDimension converts the theme's dimension unit to pixels for the activity's display
        // metrics, returning 0 when the attribute is unset.
        float result = styledAttributes.getDimension(0, 0f);
        styledAttributes.recycle();
        return result;
    }

    /**
     * Applies the preferred locale to this activity's resources. initLocale does the same for the
     * application's resources.
     */
    static void applyLocale(Activity activity) {
        updateLocale(activity);
    }

    static boolean isSdkBefore(int sdk) {
        return Build.VERSION.SDK_INT < sdk;
    }

    static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    private static TypedArray obtainThemeAttributes(Activity activity, int attr) {
        // A one-element attribute array, so callers read index 0 and must recycle the returned
        // TypedArray.
        return activity.getTheme().obtainStyledAttributes(new int[]{attr});
    }

    static void initLocale() {
        updateLocale(App.getInstance());
    }

    public static void showToastById(final int resId, final int duration) {
        showToastText(getString(resId), duration);
    }

    public static int compareInts(int lhs, int rhs) {
        // Compares instead of subtracting, so extreme inputs such as Integer.MIN_VALUE against 1
        // cannot overflow into the wrong sign.
        return (lhs < rhs) ? -1 : (lhs > rhs) ? 1 : 0;
    }

    static byte toByte(int value) {
        // Accepts 0 to 255 and then casts, so 200 comes back as the signed byte -56. Any other
        // value raises NumberFormatException, which number-parsing callers can catch.
        if (value < 0 || value > 255) {
            throw new NumberFormatException();
        }

        return (byte) value;
    }

    static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        // The buffer size comes from preferences. The loop ends once read reports no bytes.
        // Neither stream is closed here; the caller owns both.
        byte[] buffer = new byte[App.getInstance().getPreferences().getBufferSize()];
        int count;
        while ((count = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, count);
        }
    }

    static void copyFile(String source, String destination) throws IOException {
        copyFile(source, destination, 0);
    }

    /**
     * Copies source from offset on to destination. An offset above 0 appends, which resumes an
     * interrupted copy whose destination holds the first offset bytes; 0 replaces destination.
     */
    static void copyFile(String source, String destination, long offset) throws IOException {
        InputStream inputStream = openInputStream(source);
        try {
            // skip may skip fewer bytes than asked, for example when offset lies past the end of
            // the source. The copy is then refused rather than appending from the wrong place.
            if (inputStream.skip(offset) != offset) {
                throw new IOException();
            }
            OutputStream outputStream = AppUtils.openOutputStream(destination, offset > 0);
            try {
                copyStream(inputStream, outputStream);
            } finally {
                // Nested finally blocks close the output before the input, and each closes even if
                // copying or the other close fails.
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    static boolean isWritable(String path) {
        boolean result = false;

        OutputStream os;
        try {
            // Opening with append false replaces a plain file's content and creates a missing
            // file; inside the SAF tree a missing document is created. The result is true only if
            // both the open and the close succeed.
            os = AppUtils.openOutputStream(path, false);
        } catch (FileNotFoundException ignored) {
            return result;
        }

        try {
            os.close();
            result = true;
        } catch (IOException ignored) {
        }

        return result;
    }

    public static int indexOfIdentity(List list, Object o) {
        for (int i = 0; i < list.size(); i++) {
            // Compares with == rather than equals, so an equal but distinct object is not found
            // and yields -1.
            if (list.get(i) == o) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Extends a selection: every item from the last one selected to item, either way, is added
     * (once). With nothing selected only item is.
     */
    public static <T> void selectRange(List<T> items, List<T> selected, T item) {
        // Worked example: items [a,b,c,d,e], selected [b], item e gives start 1 and end 4, so c, d
        // and e are added. With an empty selection start takes end's value and only item is added.
        int end = indexOfIdentity(items, item);
        int start = selected.isEmpty() ? -1 : indexOfIdentity(items, selected.get(selected.size() - 1));
        if (start < 0) {
            start = end;
        }
        for (int i = Math.min(start, end); i <= Math.max(start, end); i++) {
            // The i >= 0 check skips the -1 index of an item missing from items. contains uses
            // equals, while the indexes above use identity.
            if (i >= 0 && !selected.contains(items.get(i))) {
                selected.add(items.get(i));
            }
        }
    }

    public static <T> int indexOfElement(T[] array, int start, T element) {
        for (int i = start; i < array.length; i++) {
            // Returns the first index from start onward whose element equals element, or -1 if
            // there is none. equals is called on the array element.
            if (array[i].equals(element)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns round(dividend / divisor × 1000), e.g. (5000, 2000) gives 2500. A zero divisor
     * yields Infinity or NaN, which Math.round turns into Long.MAX_VALUE or 0.
     */
    static long permille(long dividend, long divisor) {
        return Math.round((double) dividend / divisor * 1000);
    }

    static Drawable getItemIcon(final Activity activity, final DirectoryItem item) {
        Drawable drawable;

        // Directory kinds get the theme's folder icon and file kinds get an icon chosen by MIME
        // type. Any other kind throws.
        switch (item.kind()) {
            case DIRECTORY:
            case DIRECTORY_LINK:
                drawable = getThemeDrawable(activity, R.attr.folder_icon);
                break;

            case FILE:
            case FILE_LINK:
                drawable = getFileIcon(activity, item.name());
                break;

            default:
                throw new RuntimeException();
        }

        if (item.isLink()) {
            Drawable linkDrawable = getThemeDrawable(activity, R.attr.link_icon);
            // LayerDrawable draws its layers in order, so the link badge lands on top of the base
            // icon. mutate gives this drawable its own state, so later changes do not spill into
            // other drawables loaded from the same resources.
            drawable = new LayerDrawable(new Drawable[]{drawable, linkDrawable}).mutate();
        }

        return drawable;
    }

    private static Drawable getFileIcon(Activity activity, String fileName) {
        // The MIME type is looked up from the file name alone through the app's resolver.
        return getIconForMime(activity, fileName, App.getInstance().getMimeTypeResolver().getMimeType(fileName));
    }

    static Drawable getIconForMime(
            final Activity activity, final String fileName, final String mimeType) {

        Uri uri;
        if (isSdkBefore(Build.VERSION_CODES.N)) {
            // Before Android N a file URI from the bare name is enough for the lookup.
            uri = Uri.fromFile(new File(fileName));
        } else {
            // Only resolved, never sent: a content URI of the provider's authority like those
            // view/edit send, built from the bare name, since getUriForFile throws for a file
            // outside the provider's paths.
            uri = new Uri.Builder().scheme("content")
                    .authority(AppConstants.fileProviderAuthority).path(fileName).build();
        }

        Intent intent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .setDataAndType(uri, mimeType);
        PackageManager pm = activity.getPackageManager();
        // MATCH_DEFAULT_ONLY limits the lookup to activities that accept the default category, the
        // same ones a plain view intent would start.
        ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        Drawable drawable;
        // A result with match 0 is treated like no handler, so the theme's generic file icon is
        // used instead.
        if (resolveInfo != null && resolveInfo.match != 0) {
            drawable = resolveInfo.loadIcon(pm);
        } else {
            drawable = getThemeDrawable(activity, R.attr.file_icon);
        }

        return drawable;
    }

    static String getQuantityText(int resId, int quantity, Object... formatArgs) {
        // Picks the plural form for quantity in the current locale, then formats it with
        // formatArgs.
        return App.getInstance().getResources().getQuantityString(resId, quantity, formatArgs);
    }

    public static String getText(final int resId, Object... formatArgs) {
        return App.getInstance().getResources().getString(resId, formatArgs);
    }

    static String formatDateTime(long time) {
        Date date = new Date(time);
        // Uses the date and time formats from the user's system settings, joined by a single
        // space.
        String dateFormatted = DateFormat.getDateFormat(App.getInstance()).format(date);
        String timeFormatted = DateFormat.getTimeFormat(App.getInstance()).format(date);
        return dateFormatted + " " + timeFormatted;
    }

    static String formatProgress(
            long startTime, Long totalBytes, long doneBytes, long resumedBytes, long currentSpeed) {

        long elapsedTime = System.currentTimeMillis() - startTime;
        // Bytes per millisecond times 1000 gives bytes per second: 5,000,000 bytes in 2,000 ms
        // give 2,500,000 B/s. Zero elapsed time leaves speed null, which avoids dividing by zero.
        Long speed = (elapsedTime > 0) ? AppUtils.permille(doneBytes, elapsedTime) : null;

        Long remainingTime;
        if (totalBytes != null && speed != null && speed > 0) {
            // The result is in seconds. With a total of 10,000,000 bytes, none resumed, 5,000,000
            // done and 2,500,000 B/s, 2 seconds remain. doneBytes covers only this session, while
            // resumedBytes were already present.
            remainingTime = (totalBytes - (resumedBytes + doneBytes)) / speed;
        } else {
            remainingTime = null;
        }

        // The remaining time always uses the average speed; the displayed speed may be the current one.
        if (!App.getInstance().getSettings().getShowAverageSpeed()) {
            speed = currentSpeed;
        }

        String result;
        if (remainingTime != null) {
            // The remaining time is shown only after 10 seconds of elapsed time; before that the
            // line shows amounts and speed alone.
            if (elapsedTime >= 10000) {
                result = getText(
                        R.string.progress_s_s_s_s,
                        formatSize(resumedBytes + doneBytes),
                        formatSize(totalBytes),
                        formatSize(speed),
                        AppUtils.formatDuration(remainingTime));
            } else {
                result = getText(
                        R.string.progress_no_time_s_s_s,
                        formatSize(resumedBytes + doneBytes),
                        formatSize(totalBytes),
                        formatSize(speed));
            }
        } else if (totalBytes != null) {
            // The total is known but no positive average speed exists yet, so neither speed nor
            // time is shown.
            result = getText(
                    R.string.progress_no_speed_s_s,
                    formatSize(resumedBytes + doneBytes),
                    formatSize(totalBytes));
        } else {
            // Without a total, the speed is shown only when positive; otherwise only the amount
            // transferred so far appears.
            if (speed != null && speed > 0) {
                result = getText(
                        R.string.progress_no_total_s_s,
                        formatSize(resumedBytes + doneBytes),
                        formatSize(speed));
            } else {
                result = getText(
                        R.string.progress_no_total_no_speed_s,
                        formatSize(resumedBytes + doneBytes));
            }
        }

        return result;
    }

    static String formatItemInfo(DirectoryItem item) {
        String s;

        // A file with neither time nor size gets a single placeholder. Directories show only the
        // time part, because the size is appended for files only.
        if (item.isFile() && (item.modifiedTime() == null && item.size() == null)) {
            s = AppUtils.getString(R.string.no_info);
        } else {
            if (item.modifiedTime() != null) {
                s = AppUtils.formatDateTime(item.modifiedTime());
            } else {
                s = AppUtils.getString(R.string.unknown_time);
            }

            if (item.isFile()) {
                s += ", ";
                if (item.size() != null) {
                    // Depending on the display setting, the size is shown in exact bytes or in
                    // scaled units.
                    s += AppUtils.formatSizeAuto(item.size());
                } else {
                    s += AppUtils.getString(R.string.unknown_size);
                }
            }
        }

        return s;
    }

    private static String getExternalCacheDirectory() {
        File cacheDir = App.getInstance().getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable. The fallback is a
        // cache folder under the app data directory.
        return cacheDir != null
                ? cacheDir.getPath() : joinPath(getAppDataDirectory(), "cache");
    }

    static String getCacheDirectory() {
        return AppUtils.getExternalCacheDirectory();
    }

    static String getLogDirectory() {
        return joinPath(getAppDataDirectory(), "log");
    }

    static String getBackupDirectory() {
        return joinPath(getAppDataDirectory(), "backup");
    }

    static String getDownloadsDirectory() {
        return getPublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    private static String getAppDataDirectory() {
        // A dot-prefixed folder at the root of primary shared storage. Log, backup and fallback
        // cache directories live under it.
        return joinPath(getExternalStoragePath(), ".ftpclient");
    }

    static String siteDescription(Site site) {
        // Gives "user@host:port (protocol name)". The user part and its "@" are dropped when the
        // user is empty, so host h on port 21 reads "h:21 (…)".
        return (site.getUser().equals("") ? "" : site.getUser() + "@") +
                site.getHost() + ":" + site.getPort() + " (" + site.getProtocol().getName() + ")";
    }

    static String formatSize(long size) {
        String value;
        // Sizes under 1000 stay in bytes. From 1000 to 1023 they already show as KB, so 1000 reads
        // "0.98 KB".
        if (size < 1000) {
            value = AppUtils.formatBytes(size);
        } else if (size < 10234.88) {
            value = String.format(Locale.getDefault(), "%,.2f KB", size / 1024.0);
        } else if (size < 102348.8) {
            value = String.format(Locale.getDefault(), "%,.1f KB", size / 1024.0);
        } else if (size < 1023488.0) {
            value = String.format(Locale.getDefault(), "%,.0f KB", size / 1024.0);
        } else if (size < 10480517.12) {
            value = String.format(Locale.getDefault(), "%,.2f MB", size / (1024 * 1024.0));
        } else if (size < 104805171.2) {
            value = String.format(Locale.getDefault(), "%,.1f MB", size / (1024 * 1024.0));
        } else if (size < 1048051712.0) {
            value = String.format(Locale.getDefault(), "%,.0f MB", size / (1024 * 1024.0));
        } else if (size < 10732049530.88) {
            value = String.format(Locale.getDefault(), "%,.2f GB", size / (1024 * 1024 * 1024.0));
        } else if (size < 107320495308.8) {
            value = String.format(Locale.getDefault(), "%,.1f GB", size / (1024 * 1024 * 1024.0));
        } else {
            value = String.format(Locale.getDefault(), "%,.0f GB", size / (1024 * 1024 * 1024.0));
        }

        return value;
    }

    static String formatSizeAuto(long size) {
        // Chooses exact bytes or scaled units according to the user's setting.
        return App.getInstance().getSettings().getDisplaySizesInBytes()
                ? formatBytes(size) : formatSize(size);
    }

    private static String formatDuration(long timeRemaining) {
        // Seconds to minutes.
        long minutes = Math.round((double) timeRemaining / 60);

        // Convert to hours and minutes.
        long hours = minutes / 60;
        minutes -= hours * 60;

        String result;
        if (hours == 0 && minutes == 0) {
            result = "< 1 min";
        } else if (hours == 0 && minutes < 10) {
            result = minutes + " min";
        } else {
            // For example, 3,420 s is 57 min and becomes 55, while 3,480 s is 58 min and becomes
            // 60, which carries into "1 h". With hours present, 1 h 7 min reads "1 h 5 min".
            minutes = Math.round((double) minutes / 5) * 5;
            if (minutes == 60) {
                hours++;
                minutes = 0;
            }

            if (hours == 0) {
                result = minutes + " min";
            } else if (hours > 24 || (hours == 24 && minutes > 0)) {
                result = "> 24 h";
            } else {
                if (minutes == 0) {
                    result = hours + " h";
                } else {
                    result = hours + " h " + minutes + " min";
                }
            }
        }

        return result;
    }

    /**
     * Left-pads the string with the given character up to the given length.
     */
    static String padStart(String value, char padChar, int length) {
        int padCount = length - value.length();
        // For example ("7", '0', 3) gives "007". A string already at or past length comes back
        // unchanged, so ("1234", '0', 3) stays "1234".
        if (padCount >= 1) {
            StringBuilder builder = new StringBuilder(length);
            for (int i = 0; i < padCount; i++) {
                builder.append(padChar);
            }
            value = builder.append(value).toString();
        }
        return value;
    }

    static String repeat(String value, int count) {
        StringBuilder builder = new StringBuilder();
        // A count of zero or less returns the empty string.
        for (int i = 0; i < count; i++) {
            builder.append(value);
        }
        return builder.toString();
    }

    public static boolean isValidName(String name) {
        // Accepts a single path segment only: non-empty, without a slash, and not one of the two
        // special directory names.
        return name.length() > 0 && !name.contains("/") && !name.equals(".") && !name.equals("..");
    }

    static boolean isValidMimeType(String name) {
        return MIME_TYPE_PATTERN.matcher(name).find();
    }

    /**
     * For example ("/a", "/b") and ("/a/", "b") both give "/a/b". An empty path2, or one that is
     * just "/", returns path1 unchanged.
     */
    public static String joinPath(String path1, String path2) {
        if (path2.startsWith("/")) {
            path2 = path2.substring(1);
        }

        return !path2.equals("") ? withTrailingSlash(path1) + path2 : path1;
    }

    static String qualifiedName(String name) {
        // Prefixes the application's package name, so "x" becomes the package name followed by
        // ".x".
        return App.getInstance().getPackageName() + "." + name;
    }

    public static String withTrailingSlash(String path) {
        // "/" already ends with a slash and stays "/".
        return !path.endsWith("/") ? path + "/" : path;
    }

    public static String lastPathSegment(String path) {
        String result = path;

        // Returns the text after the last slash, so "/a/b/" gives the empty string and a name
        // without a slash comes back whole.
        int separatorIndex = path.lastIndexOf("/");
        if (separatorIndex != -1) {
            result = path.substring(separatorIndex + 1);
        }

        return result;
    }

    public static String relativePath(String basePath, String path) {
        String result = path;

        // Equal paths and paths outside the base come back unchanged. For example ("/a", "/a/b/c")
        // gives "b/c", while "/ab" stays "/ab" because the prefix tested is "/a/".
        if (!path.equals(basePath)) {
            String prefix = withTrailingSlash(basePath);
            if (path.startsWith(prefix)) {
                result = path.substring(prefix.length());
            }
        }

        return result;
    }

    public static String parentPath(String path) {
        String result = null;

        // Returns null for "/" and for relative paths. "/a" gives "/", "/a/b" gives "/a", and
        // "/a/b/" gives "/a/b", since a trailing slash counts as the last separator.
        if (!path.equals("/") && path.startsWith("/")) {
            int separatorIndex = path.lastIndexOf("/");
            if (separatorIndex != -1) {
                result = separatorIndex == 0 ? "/" : path.substring(0, separatorIndex);
            }
        }

        return result;
    }

    public static String normalizePath(String path) {
        // The output is always absolute, even for relative input. For example "/a/./b/../c//d"
        // becomes "/a/c/d", "a/b" becomes "/a/b", and an empty string becomes "/".
        String[] parts = path.split("/");

        ArrayList<String> result = new ArrayList<>();
        for (String part : parts) {
            if (part.equals(".")) {
                continue;
            }

            if (part.equals("..")) {
                // Above the root stays at the root, and the parts after it still count: "/../b" is "/b".
                if (result.size() == 0) {
                    continue;
                }
                result.remove(result.size() - 1);
                continue;
            }

            // Empty parts come from leading, doubled or trailing slashes and are dropped.
            if (!part.equals("")) {
                result.add(part);
            }
        }

        String normalizedPath;
        if (result.size() == 0) {
            normalizedPath = "/";
        } else {
            StringBuilder normalizedPathBuilder = new StringBuilder();
            for (String part : result) {
                normalizedPathBuilder.append("/").append(part);
            }
            normalizedPath = normalizedPathBuilder.toString();
        }

        return normalizedPath;
    }

    static boolean isLocalHost(String hostname) {
        // Matches these exact strings only, including the bracketed IPv6 form. Other loopback
        // addresses and case variants are not recognised.
        return hostname.equals("localhost") || hostname.equals("::1") ||
                hostname.equals("[::1]") || hostname.equals("127.0.0.1");
    }

    static String fileExtension(String name) {
        String result;

        // Takes the text after the last dot, so "archive.tar.gz" gives "gz", ".profile" gives
        // "profile", and a name without a dot gives "".
        int dotIndex = name.lastIndexOf(".");
        if (dotIndex == -1) {
            result = "";
        } else {
            result = name.substring(dotIndex + 1);
        }

        return result;
    }

    static String pathTail(String path) {
        String result = path;

        int slashIndex = path.lastIndexOf("/");
        if (slashIndex != -1) {
            result = path.substring(slashIndex + 1);
        }

        return result;
    }

    static String getTimestampName() {
        // Locale.US keeps the digits ASCII whatever the user's locale, so these names sort by time
        // within a century.
        return new SimpleDateFormat("yy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
    }

    public static String getString(int resId) {
        return App.getInstance().getResources().getString(resId);
    }

    private static void updateLocale(Context context) {
        Locale locale = App.getInstance().getPreferences().getLocale();

        // Setting the JVM default also changes the number grouping that String.format uses in
        // formatSize and formatBytes, not just the resources.
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        // Applies the locale to this context's resources; other contexts keep their configuration
        // until they get the same call.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static void setEmptyMessage(Context context, ListView view, int stringResId) {
        // The message view is added to the list's parent, so the ListView must already sit in a
        // ViewGroup. It starts GONE, and the ListView shows it while its adapter is empty.
        Resources resources = App.getInstance().getResources();

        int padding = resources.getDimensionPixelSize(R.dimen.large_padding);

        TextView textView = new TextView(context);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(padding, padding, padding, padding);
        textView.setEnabled(false);
        textView.setVisibility(View.GONE);

        ((ViewGroup) view.getParent()).addView(textView);

        textView.setText(stringResId);
        view.setEmptyView(textView);
    }

    static void setLongClickHint(View button, final int textResId) {
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showHintNearView(view, textResId);
                // Returning true consumes the long click, so no click or context menu follows it.
                return true;
            }
        });
    }

    /**
     * Shows the string resource as a toast on the side of the view with more room. Offsets
     * are measured from the edge of the visible display frame that the gravity names.
     */
    private static void showHintNearView(final View view, final int textResId) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        Rect anchor = new Rect();
        view.getWindowVisibleDisplayFrame(anchor);

        // Picks the side with more free space in the visible frame. For example, in a frame from 0
        // to 1080 with a 100-px-wide view at x 900, the left gets 900 and the right 80, so the
        // toast goes right with x = 1080 - 900 - 50 = 130, putting its right edge at the view's
        // centre.
        boolean onRightSide = (location[0] - anchor.left) > (anchor.right - location[0] - view.getWidth());
        int x = onRightSide
                ? anchor.right - location[0] - view.getWidth() / 2
                : location[0] - anchor.left + view.getWidth() / 2;

        // With the frame from 0 to 1920 and a 100-px-high view at y 100, there are 1720 px below
        // against 100 above. The toast then hangs from the top with y = 200, just under the view;
        // otherwise its bottom edge sits at the view's top.
        boolean onLowerPart = (anchor.bottom - location[1] - view.getHeight()) > (location[1] - anchor.top);
        int y = onLowerPart
                ? location[1] + view.getHeight() - anchor.top
                : anchor.bottom - location[1];

        int horizontalGravity = onRightSide ? Gravity.RIGHT : Gravity.LEFT;
        int verticalGravity = onLowerPart ? Gravity.TOP : Gravity.BOTTOM;

        showResourceToast(textResId, Toast.LENGTH_SHORT, horizontalGravity | verticalGravity, x, y);
    }

    private static void showResourceToast(final int resId, final int duration,
                                          final int gravity, final int xOffset, final int yOffset) {
        // Resolves the string now, on the calling thread, then hands the text to showToastAt.
        showToastAt(getString(resId), duration, gravity, xOffset, yOffset);
    }

    public static void showToastText(final String text, final int duration) {
        // Posting to the main looper lets background threads show toasts. The application context
        // keeps the toast independent of any activity.
        new Handler(App.getInstance().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.getInstance(), text, duration).show();
            }
        });
    }

    private static void showToastAt(final String text, final int duration,
                                    final int gravity, final int xOffset, final int yOffset) {
        new Handler(App.getInstance().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(App.getInstance(), text, duration);
                toast.setGravity(gravity, xOffset, yOffset);
                toast.show();
            }
        });
    }

    /**
     * @see FileInputStream
     */
    public static FileInputStream openInputStream(String path) throws FileNotFoundException {
        // Opens a plain file only; the SAF tree is not consulted here.
        return new FileInputStream(path);
    }

    /**
     * Supports SAF URIs; the document is created if it does not exist.
     *
     * @see FileOutputStream
     */
    public static FileOutputStream openOutputStream(String path, boolean append)
            throws FileNotFoundException {

        // Mode 1 creates a missing document, together with missing parent folders, inside the SAF
        // tree. A null result, for a path outside the tree or a failed lookup, falls back to a
        // plain FileOutputStream. Mode "w" writes from the start and "wa" appends.
        DocumentFile targetFile = resolveDocumentFile(path, 1);

        return targetFile != null
                ? (FileOutputStream) App.getInstance().getContentResolver().openOutputStream(
                targetFile.getUri(), append ? "wa" : "w") : new FileOutputStream(path, append);
    }

    /**
     * Supports SAF URIs.
     */
    public static void moveFile(File source, File destination) throws IOException {

        DocumentFile sourceFile = resolveDocumentFile(source.getAbsolutePath(), 0);
        if (sourceFile != null) {
            // Inside the SAF tree only the name is changed, to destination's name, so the document
            // stays in its folder. Outside the tree File.renameTo performs the move. A false
            // result from either raises IOException.
            if (!sourceFile.renameTo(destination.getName())) {
                throw new IOException();
            }
        } else {
            if (!source.renameTo(destination)) {
                throw new IOException();
            }
        }
    }

    /**
     * Supports SAF URIs.
     */
    public static void moveFileByPath(String sourcePath, String destinationPath)
            throws IOException {

        moveFile(new File(sourcePath), new File(destinationPath));
    }

    public static void createDirectory(String path, boolean failIfExists) throws IOException {

        DocumentFile file = resolveDocumentFile(path, 0);
        boolean success;
        if (file != null) {
            // An existing document is accepted only when it is a directory and failIfExists is
            // false.
            if (failIfExists || !file.isDirectory()) {
                throw new IOException();
            }
        } else if (resolveDocumentFile(path, 2) == null) {
            File dir = new File(path);
            success = dir.mkdirs();
            // mkdirs also returns false when the directory already exists, so that case is an
            // error only when failIfExists is set.
            if (!success && (failIfExists || !dir.isDirectory())) {
                throw new IOException();
            }
        }
    }

    public static DirectoryItem[] listDirectory(String path) {
        // Returns null when the path is not a listable directory, and an empty array for an empty
        // directory.
        return listFiltered(path, null);
    }

    public static DirectoryItem[] listFiltered(String path, ItemFilter filter) {
        DirectoryItem[] result = null;

        File source = new File(path);
        File[] files = source.listFiles();
        if (files != null) {
            ArrayList<DirectoryItem> items = new ArrayList<>();

            for (File file : files) {
                // File.isFile and isDirectory follow symbolic links, so entries are listed only as
                // FILE or DIRECTORY. Entries that are neither are skipped, and the order is
                // whatever listFiles returns.
                if (file.isFile() || file.isDirectory()) {
                    DirectoryItem.ItemKind itemKind;
                    long size;
                    if (file.isFile()) {
                        itemKind = DirectoryItem.ItemKind.FILE;
                        size = file.length();
                    } else {
                        itemKind = DirectoryItem.ItemKind.DIRECTORY;
                        size = 0;
                    }

                    DirectoryItem item = new DirectoryItem(itemKind, file.getName(),
                            file.lastModified(), size, null, null, null);
                    // The filter sees the finished item, so it can judge by kind, name, time or
                    // size.
                    if (filter != null) {
                        if (!filter.accept(item)) {
                            continue;
                        }
                    }

                    items.add(item);
                }
            }

            result = items.toArray(new DirectoryItem[items.size()]);
        }

        return result;
    }

    static DirectoryItem getFileItem(String path) {
        DirectoryItem result = null;

        File source = new File(path);
        // Null unless the path is an existing regular file; the SAF tree is not consulted.
        if (source.isFile()) {
            result = new DirectoryItem(DirectoryItem.ItemKind.FILE, source.getName(),
                    source.lastModified(), source.length(), null, null, null);
        }

        return result;
    }

    /**
     * @see File#setLastModified(long)
     */
    static boolean setModifiedTime(String path, long time) {
        // Works on plain files only. False means the time was not set.
        return new File(path).setLastModified(time);
    }

    private static String getPublicDirectory(String name) {
        return Environment.getExternalStoragePublicDirectory(name).getPath();
    }

    /**
     * @see File#mkdirs()
     */
    static boolean ensureDirectory(File directory) {
        String path = directory.getAbsolutePath();

        // Mirrors File.mkdirs: false when the path already exists in the tree, and true only when
        // a directory was created. The tree root itself is found by mode 0, so it yields false.
        boolean success = resolveDocumentFile(path, 0) == null;
        if (success) {
            if (resolveDocumentFile(path, 2) == null) {
                success = directory.mkdirs();
            }
        }

        return success;
    }

    public static void deleteFile(String path) throws IOException {

        // Requires a regular file. A missing path, a directory, or a failed delete raises
        // IOException.
        DocumentFile file = resolveDocumentFile(path, 0);
        if (file != null) {
            if (!file.isFile() || !file.delete()) {
                throw new IOException();
            }
        } else {
            File f = new File(path);
            if (!f.isFile() || !f.delete()) {
                throw new IOException();
            }
        }
    }

    static void deleteDirectory(String path) throws IOException {

        DocumentFile file = resolveDocumentFile(path, 0);
        if (file != null) {
            // Requires a directory. On the plain-file path, File.delete removes only an empty
            // directory.
            if (!file.isDirectory() || !file.delete()) {
                throw new IOException();
            }
        } else {
            File f = new File(path);
            if (!f.isDirectory() || !f.delete()) {
                throw new IOException();
            }
        }
    }

    /**
     * Looks the path up in the SAF tree from the preferences.
     * Modes: 0 only finds existing documents, 1 creates a missing file,
     * 2 creates a missing directory (missing parents are always created as directories).
     */
    private static DocumentFile resolveDocumentFile(String path, int createMode) {
        // first holds the file-system path of the tree root and second its tree URI string, as
        // used below.
        Pair<String, String> safTree = App.getInstance().getPreferences().getSafTree();
        DocumentFile targetFile = null;
        if (safTree != null) {
            String basePath = withTrailingSlash(path);
            String safPath = withTrailingSlash(safTree.first);
            // Comparing with trailing slashes keeps "/x/ab" from being taken as inside a tree
            // rooted at "/x/a".
            if (basePath.startsWith(safPath)) {
                DocumentFile rootDocument =
                        DocumentFile.fromTreeUri(App.getInstance(), Uri.parse(safTree.second));
                if (basePath.equals(safPath)) {
                    targetFile = rootDocument;
                } else {
                    DocumentFile currentFile = rootDocument;
                    String relativePath = basePath.substring(safPath.length());
                    // relativePath ends with a slash, and split drops trailing empty strings, so
                    // "a/b/" gives ["a", "b"].
                    String[] pathParts = relativePath.split("/");
                    for (int i = 0; i < pathParts.length; i++) {
                        boolean notFound = true;
                        DocumentFile[] child = currentFile.listFiles();
                        if (child == null) {
                            return null;
                        }
                        for (DocumentFile file : child) {
                            // Names match ignoring case, and the first match wins. Each segment
                            // lists its whole folder through the provider, so lookup cost grows
                            // with depth and folder size.
                            if (pathParts[i].equalsIgnoreCase(file.getName())) {
                                currentFile = file;
                                notFound = false;
                                break;
                            }
                        }
                        if (notFound) {
                            if (createMode == 0) {
                                return null;
                            }
                            // Missing intermediate segments always become directories, whatever
                            // the mode.
                            if (i < pathParts.length - 1) {
                                currentFile = currentFile.createDirectory(pathParts[i]);
                                if (currentFile == null) {
                                    return null;
                                }
                            } else {
                                if (createMode == 1) {
                                    // The new file gets the default MIME type. A null result from
                                    // createFile or createDirectory on the last segment ends the
                                    // lookup with null.
                                    currentFile = currentFile.createFile(AppConstants.defaultFileTypeValue,
                                            pathParts[i]);
                                } else if (createMode == 2) {
                                    currentFile = currentFile.createDirectory(pathParts[i]);
                                } else {
                                    throw new RuntimeException();
                                }
                            }
                        }
                    }

                    targetFile = currentFile;
                }
            }
        }

        return targetFile;
    }

    static void copyToClipboard(String value) {
        ((ClipboardManager) App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(App.getInstance().getAppName(), value));
    }

    static String toAsciiHost(String host) throws UnknownHostException {
        try {
            // IDN.toASCII turns an internationalised host name into its ASCII form. Labels it
            // rejects surface as UnknownHostException, so callers handle them like an unresolvable
            // host.
            return IDN.toASCII(host);
        } catch (IllegalArgumentException e) {
            throw new UnknownHostException();
        }
    }

    static byte[] toUtf8Bytes(String value) {
        try {
            // Every Java platform must support UTF-8, so the checked exception is rethrown
            // unchecked.
            return value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    static Integer getActiveNetworkType() {
        @SuppressWarnings("ConstantConditions") NetworkInfo activeNetworkInfo = ((ConnectivityManager)
                App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();

        // Null when there is no network, or the network is not both connected and available.
        // Otherwise the value is a ConnectivityManager TYPE_ constant.
        Integer activeNetworkType = null;
        if (activeNetworkInfo != null &&
                activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable()) {
            activeNetworkType = activeNetworkInfo.getType();
        }
        return activeNetworkType;
    }

    static boolean isCanonicalPath(String path) {
        // Absolute, without "." or ".." segments, without empty segments, and without a trailing
        // slash except for "/" itself. For example "/a/.hidden" passes, while "/a/b/" and "a/b"
        // fail.
        return path.startsWith("/") && !path.contains("/./") && !path.endsWith("/.") &&
                !path.contains("/../") && !path.endsWith("/..") && !path.contains("//") &&
                (path.length() <= 1 || !path.endsWith("/"));
    }

    static void playNotificationSound() {
        Ringtone ringtone = getNotificationRingtone();
        // Does nothing when no sound is configured or the ringtone cannot be obtained.
        if (ringtone != null) {
            ringtone.play();
        }
    }

    static boolean isScreenOn() {
        return ((PowerManager) App.getInstance().getSystemService(Context.POWER_SERVICE))
                .isScreenOn();
    }

    private static Ringtone getNotificationRingtone() {
        Ringtone ringtone = null;

        String sound = App.getInstance().getSettings().getNotificationRingtone();
        // An empty setting means no sound, so null is returned.
        if (!sound.equals("")) {
            ringtone = RingtoneManager.getRingtone(App.getInstance(), Uri.parse(sound));
        }

        return ringtone;
    }

    private static String formatBytes(long bytes) {
        // Grouping follows the default locale, so 1234567 reads "1,234,567 B" in English.
        return String.format(Locale.getDefault(), "%,d B", bytes);
    }

    /**
     * @see String#matches(String)
     */
    static String globToRegex(String pattern) {
        // Pattern.quote wraps the text in \Q…\E. Each ? and * closes and reopens the quoting
        // around "." or the lazy ".*?", and empty \Q\E pairs are then removed. For example
        // "a*.txt" becomes "^\Qa\E.*?\Q.txt\E$" and "*" becomes "^.*?$".
        return "^" + Pattern.quote(pattern).replace("?", "\\E.\\Q").replace("*", "\\E.*?\\Q")
                .replace("\\Q\\E", "") + "$";
    }

    /**
     * Extends or shrinks the selection around currentItem, using the iteration order of allItems.
     * For example, with [a,b,c,d,e], {a} selected and a click on d, a is the anchor, no long
     * anchor exists, and b, c, d and e get selected.
     */
    static <T> void updateSelection(Collection<T> allItems,
                                    Collection<T> selectedItems,
                                    T currentItem) {

        // A selected current item means the range is deselected; otherwise it is selected. The
        // current item always lies inside the range it changes.
        boolean negativeSelection = selectedItems.contains(currentItem);

        // Nearest items before and after the current one whose selection state differs from it.
        T anchorItem = null;
        T longAnchorItem = null;

        boolean anchorFound = false;
        for (T item : allItems) {
            // Items are matched by identity, while the selection itself is tested with contains.
            if (item == currentItem) {
                anchorFound = true;
            } else if (negativeSelection ? !selectedItems.contains(item) : selectedItems.contains(item)) {
                if (anchorFound) {
                    longAnchorItem = item;
                    break;
                }
                anchorItem = item;
            }
        }

        if (anchorItem == null) {
            // No differing item before the current one. Applying from the start up to the long anchor.
            for (T item : allItems) {
                if (item == longAnchorItem) {
                    break;
                }
                if (negativeSelection) {
                    selectedItems.remove(item);
                } else {
                    selectedItems.add(item);
                }
            }

            return;
        }

        // With both anchors found, every item strictly between them changes, the current one
        // included.
        if (longAnchorItem != null) {
            anchorFound = false;
            for (T item : allItems) {
                if (item == anchorItem) {
                    anchorFound = true;
                } else if (anchorFound) {
                    if (item != longAnchorItem) {
                        if (negativeSelection) {
                            selectedItems.remove(item);
                        } else {
                            selectedItems.add(item);
                        }
                    } else {
                        break;
                    }
                }
            }
        } else {
            // No long anchor. Applying from the anchor to the end.
            anchorFound = false;
            for (T item : allItems) {
                if (item == anchorItem) {
                    anchorFound = true;
                } else if (anchorFound) {
                    if (negativeSelection) {
                        selectedItems.remove(item);
                    } else {
                        selectedItems.add(item);
                    }
                }
            }
        }
    }

    static void sortSites(Site[] sites) {
        // Sorts the array in place by each site's sort key through NaturalOrder.compare.
        // Arrays.sort keeps sites with equal keys in their existing order.
        Arrays.sort(sites, new Comparator<Site>() {
            @Override
            public int compare(Site lhs, Site rhs) {
                return NaturalOrder.compare(lhs.getSortKey(), rhs.getSortKey());
            }
        });
    }
}
