/*
 * Static helpers for the device side of an FTP client: path string handling, local file
 * operations, size, duration and date formatting, and UI and theme conveniences. Most file
 * operations first try plain java.io or an unprivileged "sh" command through Sh. When that fails
 * and Settings.getEnableRootAccess() is on, they repeat the same action through "su". Directory
 * listings come either from File.listFiles or from parsing terse stat output into DirectoryItem
 * values, and copyDirectory and stat build on listDirectory. Resources, storage paths and the main
 * looper are reached through App.instance(), so those methods need the application object to exist
 * first.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Util {
	/**
	 * Charset names for byte/String conversions such as getRawResourceAsString.
	 */
	public static final String UTF_8 = "UTF-8";
	public static final String US_ASCII = "US-ASCII";
	public static final String ISO_8859_1 = "ISO-8859-1";
	/**
	 * Time zone ID string.
	 */
	public static final String UTC = "UTC";
	
	/**
	 * Private constructor; the class only holds static helpers.
	 */
	private Util() {
	}
	
	/**
	 * Bytes per second from a byte count and elapsed milliseconds, rounded: 5000 bytes in 2000 ms
	 * gives 2500. A zero ms with positive len divides to infinity, which Math.round turns into
	 * Long.MAX_VALUE.
	 */
	public static long calcBps(long len, long ms) {
		return (long)Math.round(((double)len / ms) * 1000);
	}
	
	/**
	 * The light theme needs API level 15 or higher.
	 */
	public static boolean canUseLightTheme() {
		return isApiLevelAtLeast(15);
	}

	/**
	 * Only the text after the last dot is replaced, and the dot itself is kept, so newExt is given
	 * without a dot: ("a.txt", "md") gives "a.md". With no dot, oldExt is empty and newExt is
	 * appended directly: ("readme", "md") gives "readmemd".
	 */
	public static String changeFilenameExtension(String filename, String newExt) {
		String oldExt = extractFilenameExtension(filename);

		return
			filename.substring(0, filename.length() - oldExt.length()) +
			newExt;
	}
	
	/**
	 * Runs chmod as the normal shell user first and retries through su only when that fails and
	 * root access is enabled in Settings.
	 */
	public static boolean changeMode(String filename, int mode, boolean recursive) {
		boolean result = changeMode(filename, mode, recursive, false);
		
		if (!result && Settings.getEnableRootAccess()) {
			result = changeMode(filename, mode, recursive, true);
		}
		
		return result;
	}

	public static boolean changeMode(String filename, int mode, boolean recursive, boolean useRoot) {
		Sh sh = new Sh();
		
		if (!sh.execute(
			useRoot ? "su" : "sh",
			"chmod " + (recursive ? "-R " : "") + Integer.toOctalString(mode) + " " + Sh.quoteArgument(filename)
		)) {
			return false;
		}
		
		return sh.getExitStatus() == 0;
	}

	/**
	 * Same sh-then-su fallback as changeMode, applied to chown.
	 */
	public static boolean changeOwner(String filename, String user, String group, boolean recursive) {
		boolean result = changeOwner(filename, user, group, recursive, false);

		if (!result && Settings.getEnableRootAccess()) {
			result = changeOwner(filename, user, group, recursive, true);
		}

		return result;
	}

	public static boolean changeOwner(String filename, String user, String group, boolean recursive, boolean useRoot) {
		Sh sh = new Sh();
		
		if (!sh.execute(
			useRoot ? "su" : "sh",
			"chown " + (recursive ? "-R " : "") +
				Sh.quoteArgument(user + (group.equals("") ? "" : ":" + group)) + " " +
				Sh.quoteArgument(filename)
		)) {
			return false;
		}
		
		return sh.getExitStatus() == 0;
	}

	/**
	 * One leading slash is stripped from path2 so the join never doubles it: ("/sdcard", "/x")
	 * gives "/sdcard/x". An empty path2 returns path1 untouched, without a trailing slash added.
	 */
	public static String concatPaths(String path1, String path2) {
		if (path2.startsWith("/")) {
			path2 = path2.substring(1);
		}
		
		if (!path2.equals("")) {
			path1 = ensurePathEndsWithSlash(path1) + path2;
		}
		
		return path1;
	}
	
	/**
	 * Recursive copy that walks the tree depth-first through listDirectory, so it uses stat or
	 * root exactly as listing does. An unreadable source throws IOException. The destination is
	 * made with failIfAlreadyExists false, so copying into an existing folder merges into it.
	 */
	public static void copyDirectory(String src, String dest) throws IOException {
		DirectoryItem[] items = listDirectory(src, null);
		
		if (items == null) {
			throw new IOException();
		}
		
		makeDirectory(dest, false);
		
		for (DirectoryItem item : items) {
			String oldName = concatPaths(src, item.getName());
			String newName = concatPaths(dest, item.getName());
			
			if (item.isDirectory()) {
				copyDirectory(oldName, newName);
			} else {
				copyFile(oldName, newName);
			}
		}
	}

	/**
	 * Each end opens with java.io first. If that throws FileNotFoundException and root is enabled,
	 * the read side becomes "su cat src" and the write side "su cat > dest". The writer is closed
	 * before the reader. Shell-backed ends are closed through their Sh rather than through the
	 * stream.
	 */
	public static void copyFile(String src, String dest) throws IOException {
		InputStream inputStream = null;
		Sh inputSh = null;
		
		try {
			inputStream = new FileInputStream(src);
		} catch (FileNotFoundException e) {
			if (!Settings.getEnableRootAccess()) {
				throw e;
			}
			
			inputSh = new Sh();
			inputSh.open("su", "cat " + Sh.quoteArgument(src));
			inputStream = inputSh.getInputStream();
		}
		
		try {
			OutputStream outputStream = null;
			Sh outputSh = null;
			
			try {
				outputStream = new FileOutputStream(dest);
			} catch (FileNotFoundException e) {
				if (!Settings.getEnableRootAccess()) {
					throw e;
				}

				outputSh = new Sh();
				
				// A failed su start rethrows the original FileNotFoundException, so the caller
				// sees the same error type as in the non-root case.
				if (!outputSh.open("su", "cat > " + Sh.quoteArgument(dest))) {
					throw e;
				}
				
				outputStream = outputSh.getOutputStream();
			}
			
			try {
				copyStream(inputStream, outputStream);
			} finally {
				if (outputSh != null) {
					outputSh.close();
				} else {
					outputStream.close();
				}
			}
		} finally {
			if (inputSh != null) {
				inputSh.close();
			} else {
				inputStream.close();
			}
		}
	}

	/**
	 * Copies in 8 KB chunks until read returns 0 or -1. If the current thread is interrupted, it
	 * returns early without an exception and leaves the output partial, so callers must check the
	 * interrupt flag themselves.
	 */
	public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		
		while ((len = inputStream.read(buf)) > 0) {
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
			
			outputStream.write(buf, 0, len);
		}
	}
	
	/**
	 * Creates or truncates the file with java.io. Root fallback happens only when both the root
	 * argument and the setting are true; it runs "su cat > file", which creates the file empty
	 * because the command gets no input.
	 */
	public static boolean createFile(String filename, boolean root) {
		FileOutputStream stream;
		
		try {
			stream = new FileOutputStream(filename);
		} catch (FileNotFoundException e) {
			if (!root || !Settings.getEnableRootAccess()) {
				return false;
			}
			
			Sh sh = new Sh();
			
			if (!sh.execute("su", "cat > " + Sh.quoteArgument(filename))) {
				return false;
			}
			
			return sh.getExitStatus() == 0;
		}
		
		boolean success = true;
		
		try {
			stream.close();
		} catch (IOException e) {
			success = false;
		}
		
		return success;
	}

	/**
	 * Converts a hostname to its ASCII (punycode) form.
	 * @param hostname The hostname to convert
	 * @return ASCII encoded hostname
	 */
	public static String decodeHostname(String hostname) {
		// IDN is available only from API 9, so older devices get the hostname back unchanged.
		if (isApiLevelAtLeast(9)) {
			return decodeIdn(hostname);
		} else {
			return hostname;
		}
	}
	
	/**
	 * IDN.toASCII throws IllegalArgumentException for labels it cannot convert, so callers of
	 * decodeHostname should expect it.
	 */
	@TargetApi(9)
	public static String decodeIdn(String hostname) {
		return IDN.toASCII(hostname);
	}

	/**
	 * Scales by densityDpi / 160 and truncates: 16 dips at 480 dpi gives 48 px.
	 */
	public static int dipsToPixels(int dips) {
		Resources r = App.instance().getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		
		return (int) (dips * (metrics.densityDpi / 160f));
	}

	/**
	 * Enables the Up button (top left) on the Action Bar.
	 * @param activity The activity
	 */
	@TargetApi(11)
	public static void enableUpButton(Activity activity) {
		// getActionBar returns null when the activity's window has no action bar, hence the check.
		ActionBar actionBar = activity.getActionBar();
		
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	/**
	 * Enables the Up button (top left) on the Action Bar.
	 * @param activity The activity
	 */
	public static void enableUpButton(ActionBarActivity activity) {
		// Support-library variant, for activities that use the compat action bar.
		android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
		
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Adds a single "/" only if it is missing, so "/a" and "/a/" both become "/a/".
	 */
	public static String ensurePathEndsWithSlash(String path) {
		if (!path.endsWith("/")) {
			path += "/";
		}
		
		return path;
	}
	
	/**
	 * Text after the last "/", or the whole string if there is none. "/a/b/" yields "".
	 */
	public static String extractFilename(String path) {
		int i = path.lastIndexOf("/");
		
		return i != -1
			? path.substring(i + 1)
			: path;
	}
	
	/**
	 * Drops the last dot and what follows: "x.tar.gz" gives "x.tar".
	 */
	public static String extractFilenameBase(String filename) {
		int i = filename.lastIndexOf(".");
		
		return i != -1
			? filename.substring(0, i)
			: filename;
	}
	
	/**
	 * Text after the last dot, without the dot; "" when there is none. "x.tar.gz" gives "gz".
	 */
	public static String extractFilenameExtension(String filename) {
		int i = filename.lastIndexOf(".");
		
		return i == -1
			? ""
			: filename.substring(i + 1);
	}
	
	/**
	 * Parent of an absolute path: "/a/b" gives "/a", and "/a" gives "/". The root "/" and relative
	 * paths return null.
	 */
	public static String extractPath(String fullPath) {
		String path = null;
		
		if (!fullPath.equals("/") && fullPath.startsWith("/")) {
			int i = fullPath.lastIndexOf("/");
			
			if (i != -1) {
				path = i == 0 ? "/" : fullPath.substring(0, i);
			}
		}
		
		return path;
	}

	/**
	 * Uses the user's date format setting through the app context.
	 */
	public static String formatDate(long ts) {
		Date date = new Date(ts);
		return DateFormat.getDateFormat(App.instance()).format(date);
	}

	public static String formatDateTime(long ts) {
		Date date = new Date(ts);
		
		return
			DateFormat.getDateFormat(App.instance()).format(date) +
			" " +
			DateFormat.getTimeFormat(App.instance()).format(date)
		;
	}

	/**
	 * Rounds to whole minutes first. Under an hour it shows exact minutes below 10, otherwise
	 * multiples of 5: 3000 s is 50 min. From an hour up, the remainder is rounded to quarter hours
	 * shown as fraction characters: 5400 s is 90 min, which is 1 h 30 min, shown as "1½ h".
	 */
	public static String formatDuration(long seconds) {
		String result;
		
		long minutes = (long) Math.round(seconds / 60.0);
		long hours = minutes / 60L;
		minutes -= hours * 60L;

		if (hours == 0L && minutes == 0L) {
			result = "< 1 min";
		} else if (hours == 0L) {
			if (minutes < 10L) {
				result = String.valueOf(minutes) + " min";
			} else {
				// 58 min rounds to 60 here, which is why 60 is shown as an hour instead.
				minutes = (long) Math.round(minutes / 5.0) * 5L;
				
				if (minutes == 60L) {
					// 55 min -> 60 min ...
					result = "1 h";
				} else {
					result = String.valueOf(minutes) + " min";
				}
			}
		} else {
			String minutesAsFraction;
			
			// The largest remainder is 59 min; 59/15 ≈ 3.93 rounds to 4, which adds an hour with
			// no fraction. So case 4 is the highest value reachable.
			switch (Math.round(minutes / 15.0f)) {
			case 0:
				minutesAsFraction = "";
				break;
			case 1:
				minutesAsFraction = "\u00bc";
				break;
			case 2:
				minutesAsFraction = "\u00bd";
				break;
			case 3:
				minutesAsFraction = "\u00be";
				break;
			case 4:
				minutesAsFraction = "";
				hours += 1;
				break;
			default:
				// Can't happen
				minutesAsFraction = "";
				break;
			}
			
			result = String.valueOf(hours) + minutesAsFraction + " h";
		}

		return result;
	}

	/**
	 * Each bound is the point where the value would round up to the next digit at the current
	 * precision. 10234.88 is 9.995 × 1024, so 10234 B still shows "9.99 KB" while 10240 B shows
	 * "10.0 KB". Sizes from 1000 to 1023 B show below 1 KB, e.g. 1000 B gives "0.98 KB".
	 */
	public static String formatSize(long sizeInBytes) {
		if (sizeInBytes < 1000L) {
			return formatSizeBytes(sizeInBytes);
		}

		if (sizeInBytes < 10234.88) {
			return String.format(Locale.getDefault(), "%,.2f KB", sizeInBytes / 1024.0);
		}

		if (sizeInBytes < 102348.8) {
			return String.format(Locale.getDefault(), "%,.1f KB", sizeInBytes / 1024.0);
		}

		if (sizeInBytes < 1023488.0) {
			return String.format(Locale.getDefault(), "%,.0f KB", sizeInBytes / 1024.0);
		}

		if (sizeInBytes < 10480517.12) {
			return String.format(Locale.getDefault(), "%,.2f MB", sizeInBytes / 1048576.0);
		}

		if (sizeInBytes < 104805171.20) {
			return String.format(Locale.getDefault(), "%,.1f MB", sizeInBytes / 1048576.0);
		}

		if (sizeInBytes < 1048051712.0) {
			return String.format(Locale.getDefault(), "%,.0f MB", sizeInBytes / 1048576.0);
		}

		if (sizeInBytes < 10732049530.88) {
			return String.format(Locale.getDefault(), "%,.2f GB", sizeInBytes / 1073741824.0);
		}

		if (sizeInBytes < 107320495308.8) {
			return String.format(Locale.getDefault(), "%,.1f GB", sizeInBytes / 1073741824.0);
		}

		// Everything from about 99.95 GB up is shown in whole gigabytes with grouping separators.
		return String.format(Locale.US, "%,.0f GB", sizeInBytes / 1073741824.0);
	}

	public static String formatSizeBytes(long sizeInBytes) {
		return String.format(Locale.getDefault(), "%,d B", sizeInBytes);
	}
	
	/**
	 * Honours the user setting to show every size as exact bytes instead of scaled units.
	 */
	public static String formatSizeUser(long sizeInBytes) {
		return Settings.getDisplaySizesInBytes()
			? formatSizeBytes(sizeInBytes)
			: formatSize(sizeInBytes);
	}
	
	/**
	 * Formats with the default locale against a string resource used as the format pattern.
	 */
	public static String formatString(int stringId, Object... objects) {
		return String.format(getString(stringId), objects);
	}
	
	/**
	 * Backups go in a "backup" folder under the app folder on external storage.
	 */
	public static String getBackupDirPath() {
		return concatPaths(getExternalAppDirPath(), "backup");
	}
	
	/**
	 * Gets the generic cache directory path.
	 * @return The generic cache directory path
	 */
	public static String getCacheDirPath() {
		return getExternalCacheDirPath();
	}

	/**
	 * API 8 added the public Downloads folder; older devices fall back to "download" in the
	 * external storage root.
	 */
	public static String getDownloadDirPath() {
		return Build.VERSION.SDK_INT >= 8
			? getDownloadDirPathFroyo()
			: concatPaths(getExternalStorageDirPath(), "download");
	}

	@TargetApi(8)
	public static String getDownloadDirPathFroyo() {
		return getExternalStoragePublicDirPathFroyo(Environment.DIRECTORY_DOWNLOADS);
	}
	
	/**
	 * Resources.getDrawable(int) without a theme, resolved against the application context.
	 */
	public static Drawable getDrawable(int resId) {
		return App.instance().getResources().getDrawable(resId);
	}

	/**
	 * ContentType maps the MIME type to a drawable resource ID, which is then loaded.
	 */
	public static Drawable getDrawableForContentType(String mimeType) {
		return getDrawable(ContentType.getDrawableId(mimeType));
	}

	/**
	 * Gets the app specific directory path, on the external storage.
	 * The path will be in the following format: [external storage]/.ftpclient
	 * @return The app specific directory path, on the external storage
	 */
	public static String getExternalAppDirPath() {
		return concatPaths(getExternalStorageDirPath(), ".ftpclient");
	}
	
	/**
	 * Gets the full path to the app's cache directory on the external storage (eg. SD card).
	 * Falls back to a "cache" folder in the app specific directory if it isn't available.
	 * @return Full path to the cache dir on external storage
	 */
	@TargetApi(8)
	public static String getExternalCacheDirPath() {
		// getExternalCacheDir returns null when external storage is not mounted, which leads to
		// the fallback below.
		if (Build.VERSION.SDK_INT >= 8) {
			File file = App.instance().getExternalCacheDir();
			
			if (file != null) {
				return file.getPath();
			}
		}
		
		return concatPaths(getExternalAppDirPath(), "cache");
	}

	/**
	 * Gets the full path to the app's files directory on the external storage (eg. SD card).
	 * Falls back to a "files" folder in the app specific directory if it isn't available.
	 * @return Full path to the files dir on external storage
	 */
	@TargetApi(8)
	public static String getExternalFilesDirPath() {
		if (Build.VERSION.SDK_INT >= 8) {
			// A null type asks for the root of the app's external files folder; null comes back
			// when storage is unavailable.
			File file = App.instance().getExternalFilesDir(null);
			
			if (file != null) {
				return file.getPath();
			}
		}
		
		return concatPaths(getExternalAppDirPath(), "files");
	}
	
	public static String getInternalCacheDirPath() {
		// Internal cache and files folders are private to the app and always present, unlike the
		// external ones.
		return App.instance().getCacheDir().getPath();
	}
	
	public static String getExternalStorageDirPath() {
		// Root of the primary shared storage, whether or not it is currently mounted.
		return Environment.getExternalStorageDirectory().getPath();
	}
	
	@TargetApi(8)
	public static String getExternalStoragePublicDirPathFroyo(String type) {
		return Environment.getExternalStoragePublicDirectory(type).getPath();
	}
	
	public static String getInternalFilesDirPath() {
		return App.instance().getFilesDir().getPath();
	}

	/**
	 * Expects an AdapterContextMenuInfo whose target row's parent is the AbsListView. The item
	 * comes from that view's adapter at the reported position. A null menuInfo, as for menus not
	 * opened on a list row, returns null.
	 */
	public static Object getListViewItemByMenuInfo(ContextMenu.ContextMenuInfo menuInfo) {
		if (menuInfo == null) {
			return null;
		}
		
		AbsListView view =
			(AbsListView)((AdapterView.AdapterContextMenuInfo)menuInfo)
				.targetView
				.getParent()
		;
		
		return view
			.getAdapter()
			.getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position)
		;
	}
	
	public static Object getListViewItemByMenuItem(MenuItem menuItem) {
		return getListViewItemByMenuInfo(menuItem.getMenuInfo());
	}
	
	/**
	 * Log files go in a "log" folder under the app folder on external storage.
	 */
	public static String getLogDirPath() {
		return concatPaths(getExternalAppDirPath(), "log");
	}
	
	/**
	 * Same result as extractFilename: text after the last "/".
	 */
	public static String getPathFilename(String path) {
		int i = path.lastIndexOf("/");
		
		return i != -1 ? path.substring(i + 1) : path;
	}
	
	/**
	 * Uses File.separator rather than a literal "/".
	 */
	public static String getPathWithEndSeparator(String path) {
		return !path.endsWith(File.separator) ? path + File.separator : path;
	}

	/**
	 * Sizes the buffer from available() and fills it with a single read call. Returns null if
	 * reading throws, and the stream is closed in every case.
	 */
	public static byte[] getRawResource(int resId) {
		InputStream is = App.instance().getResources().openRawResource(resId);
		
		byte[] buffer = null;
		
		try {
			buffer = new byte[is.available()];
			is.read(buffer);
		} catch (IOException e) {
			buffer = null;
		} finally {
			try {
				is.close();
			} catch (IOException ignored) {
			}
		}
		
		return buffer;
	}
	
	/**
	 * Returns null when the resource could not be read or the encoding name is unknown.
	 */
	public static String getRawResourceAsString(int resId, String encoding) {
		String string = null;
		byte[] buffer = getRawResource(resId);
		
		if (buffer != null) {
			try {
				string = new String(buffer, encoding);
			} catch (UnsupportedEncodingException e) {
			}
		}
		
		return string;
	}

	public static String getString(int resId) {
		return App.instance().getResources().getString(resId);
	}

	public static String[] getStringArray(int resId) {
		return App.instance().getResources().getStringArray(resId);
	}

	/**
	 * Resolves one attribute against the activity's current theme. The returned TypedArray must be
	 * recycled by the caller, as the three helpers below do.
	 */
	public static TypedArray getThemeAttribute(Activity activity, int resId) {
		return activity
			.getTheme()
			.obtainStyledAttributes(new int[] { resId })
		;
	}

	public static int getThemeColor(Activity activity, int resId) {
		TypedArray a = getThemeAttribute(activity, resId);
		
		// A missing or non-color attribute yields 0, which is fully transparent.
		int color = a.getColor(0, 0);
		a.recycle();
		
		return color;
	}

	public static Drawable getThemeDrawable(Activity activity, int resId) {
		TypedArray a = getThemeAttribute(activity, resId);
		
		Drawable drawable = a.getDrawable(0);
		a.recycle();
		
		return drawable;
	}

	/**
	 * 0 means the attribute did not resolve to a resource.
	 */
	public static int getThemeResourceId(Activity activity, int resId) {
		TypedArray a = getThemeAttribute(activity, resId);
		
		int resourceId = a.getResourceId(0, 0);
		a.recycle();
		
		return resourceId;
	}

	/**
	 * Locale.US keeps the digits ASCII whatever the user's locale is. The pattern has no
	 * characters that are invalid in filenames.
	 */
	public static String getTimestampFilename() {
		return new SimpleDateFormat("yy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
	}
	
	/**
	 * Maps user/group IDs to names in the same way as Android does it.
	 * @param uid The user or group ID
	 * @return The user/group name
	 */
	public static String getUserNameFromId(int uid) {
		String userName;
		
		switch (uid) {
		// root_platform
		case 0: userName = "root"; break;
		case 1000: userName = "system"; break;
		case 1001: userName = "radio"; break;
		case 1002: userName = "bluetooth"; break;
		case 1003: userName = "graphics"; break;
		case 1004: userName = "input"; break;
		case 1005: userName = "audio"; break;
		case 1006: userName = "camera"; break;
		case 1007: userName = "log"; break;
		case 1008: userName = "compass"; break;
		case 1009: userName = "mount"; break;
		case 1010: userName = "wifi"; break;
		case 1011: userName = "adb"; break;
		case 1012: userName = "install"; break;
		case 1013: userName = "media"; break;
		case 1014: userName = "dhcp"; break;
		case 1015: userName = "sdcard_rw"; break;
		case 1016: userName = "vpn"; break;
		case 1017: userName = "keystore"; break;
		// root_device
		case 2000: userName = "shell"; break;
		case 2001: userName = "cache"; break;
		case 2002: userName = "diag"; break;
		// everybody
		case 3001: userName = "net_bt_admin"; break;
		case 3002: userName = "net_bt"; break;
		case 3003: userName = "inet"; break;
		case 3004: userName = "net_raw"; break;
		case 3005: userName = "net_admin"; break;
		// misc
		case 9998: userName = "misc"; break;
		case 9999: userName = "nobody"; break;
		// app user IDs
		default:
			// App IDs 10000–19999 are shown relative to 10000: 10042 becomes "app_42" before API
			// 16 and "u0_a42" from API 16 on. Any other unknown ID is shown as its decimal number.
			userName = (uid >= 10000 && uid <= 19999)
				? (Build.VERSION.SDK_INT < 16 ? "app_" + (uid - 10000) : "u0_a" + (uid - 10000))
				: Integer.toString(uid);
			break;
		}
		
		return userName;
	}

	/**
	 * The app's own package is always installed while this code runs, so NameNotFoundException is
	 * treated as impossible.
	 */
	public static PackageInfo getVersionInfo() {
		try {
			return App.instance().getPackageManager().getPackageInfo(App.instance().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError();
		}
	}

	public static String getVersionName() {
		return getVersionInfo().versionName;
	}

	public static int getVersionCode() {
		return getVersionInfo().versionCode;
	}

	/**
	 * Linear search from startIndex using the elements' equals. A null element in the scanned
	 * range throws NullPointerException, and a startIndex past the end returns -1.
	 */
	public static <T> int indexOf(T[] array, int startIndex, T value) {
		for (int i = startIndex; i < array.length; i++) {
			if (array[i].equals(value)) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Finds the first position whose byte equals any one of values, treating values as a set
	 * rather than a sequence: in {1,5,7} with values {7,5}, the result is 1.
	 */
	public static int indexOf(byte[] array, int startIndex, byte[] values) {
		for (int i = startIndex; i < array.length; i++) {
			for (int j = 0; j < values.length; j++) {
				if (array[i] == values[j]) {
					return i;
				}
			}
		}
		
		return -1;
	}
	
	@TargetApi(11)
	public static void invalidateActionBar(Activity activity) {
		activity.invalidateOptionsMenu();
	}

	/**
	 * new Handler() binds to the calling thread's looper, so this must run on a thread that has
	 * one, normally the UI thread.
	 */
	public static void invalidateActionBar(final ActionBarActivity activity) {
		activity.supportInvalidateOptionsMenu();
		
		// On older Android versions, invalidate once more after a short delay
		if (Util.isApiLevelLessThan(11)) {
			new Handler()
				.postDelayed(new Runnable() {
					@Override public void run() {
						activity.supportInvalidateOptionsMenu();
					}
				}, 500)
			;
		}
	}

	@TargetApi(11)
	public static void invalidateActionMode(ActionMode actionMode) {
		actionMode.invalidate();
	}

	public static void invalidateActionMode(android.support.v7.view.ActionMode actionMode) {
		actionMode.invalidate();
	}
	
	public static boolean isApiLevelAtLeast(int apiLevel) {
		return Build.VERSION.SDK_INT >= apiLevel;
	}

	/**
	 * Both bounds are inclusive.
	 */
	public static boolean isApiLevelInRange(int minLevel, int maxLevel) {
		return Build.VERSION.SDK_INT >= minLevel && Build.VERSION.SDK_INT <= maxLevel;
	}
	
	public static boolean isApiLevelLessThan(int apiLevel) {
		return Build.VERSION.SDK_INT < apiLevel;
	}
	
	/**
	 * Only the child gets a trailing slash, so a child equal to the parent directory itself
	 * ("/a/b" against parent "/a/b/") counts as a match. parentPath is compared as given.
	 */
	public static boolean isChildOf(String parentPath, String childPath) {
		return ensurePathEndsWithSlash(childPath).startsWith(parentPath);
	}
	
	/**
	 * Slashes on both sides make the check stop at a folder boundary: "/sdcard" matches
	 * "/sdcard/", but "/sdcard2" does not match "/sdcard/".
	 */
	public static boolean isExternalStorageDirPath(String dir) {
		return ensurePathEndsWithSlash(dir).startsWith(ensurePathEndsWithSlash(getExternalStorageDirPath()));
	}
	
	/**
	 * Rejects empty names, either slash character, and the "." and ".." entries.
	 */
	public static boolean isValidFilename(String filename) {
		return
			filename.length() > 0 &&
			!filename.contains("/") &&
			!filename.contains("\\") &&
			!filename.equals(".") &&
			!filename.equals("..")
		;
	}

	/**
	 * Returns an array with entries for each file and folder in a specified folder.
	 * If <code>stat</code> is available it is used, otherwise <code>File.listFiles()</code> is used.
	 * If the folder is unreadable and <code>stat</code> is available, it will attempt to read the folder
	 * using root access, if enabled.
	 * @param directory The folder to list
	 * @param filter Only return files matching the specified regular expression
	 * @return An <code>array</code> with entries for each file and folder, or <code>null</code> if the folder can't be read
	 */
	public static DirectoryItem[] listDirectory(String directory, String filter) {
		// Readable folders use stat without root when possible, or File.listFiles otherwise.
		// Unreadable folders are tried only through stat as root, and only when both stat and root
		// access are available; every other case returns null.
		if (new File(directory).canRead()) {
			if (App.canStat()) {
				// If possible, use stat as it retrieves additional info like permissions & ownership
				return listDirectoryStat(directory, false, filter);
			}
			
			return listDirectoryNative(directory, filter);
		} else {
			if (!App.canStat() || !Settings.getEnableRootAccess()) {
				return null;
			}
			
			return listDirectoryStat(directory, true, filter);
		}
	}
	
	/**
	 * Entries that are neither files nor directories are skipped, directories report size 0, and
	 * owner, group and mode stay null because java.io does not expose them. The filter uses
	 * String.matches, so it has to match the whole name.
	 */
	public static DirectoryItem[] listDirectoryNative(String directory, String filter) {
		File[] files = new File(directory).listFiles();
		
		if (files == null) {
			return null;
		}
		
		ArrayList<DirectoryItem> items = new ArrayList<DirectoryItem>();
		
		for (File file : files) {
			if (filter != null) {
				if (!file.getName().matches(filter)) {
					continue;
				}
			}
			
			if (!file.isFile() && !file.isDirectory()) {
				continue;
			}
			
			int itemType;
			long size;
			
			// Item types: 1 = directory, 2 = file
			if (file.isFile()) {
				itemType = 2;
				size = file.length();
			} else {
				itemType = 1;
				size = 0;
			}
			
			items.add(new DirectoryItem(itemType, file.getName(), file.lastModified(), size, null, null, null));
		}
		
		return items.toArray(new DirectoryItem[items.size()]);
	}

	/**
	 * cd first so stat prints short names. "--" stops names starting with "-" being read as
	 * options, -L follows symlinks, and -t gives one space-separated line per entry. A failed
	 * start or empty output returns null.
	 */
	public static DirectoryItem[] listDirectoryStat(String directory, boolean useRoot, String filter) {
		Sh sh = new Sh();
		
		if (!sh.open(useRoot ? "su" : "sh", "cd " + Sh.quoteArgument(directory) + " && stat -Lt -- . .* *")) {
			return null;
		}
		
		byte[] buffer = sh.getOutput();
		sh.close();
		
		if (buffer == null || buffer.length == 0) {
			return null;
		}
		
		return parseStatOutput(new String(buffer), filter);
	}
	
	/**
	 * Creates a folder specified by the path, including any missing parent folders.
	 * If <code>failIfAlreadyExists</code> is <code>true</code>, it fails if the folder was not created.
	 * If <code>failIfAlreadyExists</code> is <code>false</code>, it succeeds if an existing folder
	 * already exists or fails if another file with the same name already exists.
	 * If it fails, nothing with that name exists and root access is enabled, the creation of the folder is retried as root.
	 * @param path Full path to the folder to create
	 * @param failIfAlreadyExists Whether to fail if the folder already exists
	 * @throws IOException If the folder was not created
	 */
	public static void makeDirectory(String path, boolean failIfAlreadyExists) throws IOException {
		File file = new File(path);
		
		// mkdirs returns false both on real failure and when the folder already exists. When an
		// existing folder is acceptable, that case simply returns.
		if (!file.mkdirs()) {
			if (failIfAlreadyExists || !file.isDirectory()) {
				// Try again as root if file or folder doesn't exist
				if (file.exists() || !Settings.getEnableRootAccess()) {
					throw new IOException();
				}
				
				makeDirectoryRoot(path, failIfAlreadyExists);
			}
		}
	}
	
	public static void makeDirectoryRoot(String path, boolean failIfAlreadyExists) throws IOException {
		Sh sh = new Sh();
		
		// With failIfAlreadyExists, the "test ! -e" guard makes the command exit non-zero when the
		// path already exists, which becomes an IOException below.
		if (!sh.execute("su",
			(failIfAlreadyExists ? "test ! -e " + Sh.quoteArgument(path) + " && " : "") +
			"mkdir -p " + Sh.quoteArgument(path)
		)) {
			throw new IOException();
		}
		
		if (sh.getExitStatus() != 0) {
			throw new IOException();
		}
	}

	/**
	 * Collapses ".", ".." and empty segments into an absolute path: "/a/./b/../c/" gives "/a/c".
	 * Relative input is treated as absolute ("a/b" gives "/a/b"). A ".." above the root returns
	 * "/" immediately, ignoring the rest: "/../x" gives "/".
	 */
	public static String normalizeAbsolutePath(String path) {
		String[] inParts = path.split("/");
		ArrayList<String> outParts = new ArrayList<String>();
		
		for (int i = 0; i < inParts.length; i++) {
			if (inParts[i].equals(".")) {
				continue;
			} else if (inParts[i].equals("..")) {
				if (outParts.size() == 0) {
					return "/";
				}
				
				outParts.remove(outParts.size() - 1);
			} else if (inParts[i].equals("")) {
				// Ignore
			} else {
				outParts.add(inParts[i]);
			}
		}
		
		if (outParts.size() == 0) {
			return "/";
		}
		
		StringBuilder builder = new StringBuilder();
		
		for (String outPart : outParts) {
			builder.append("/").append(outPart);
		}
		
		return builder.toString();
	}
	
	/**
	 * Converts the specified octet value (0..255) into the equivalent
	 * byte value (-128..127).
	 * @param octet Octet value to be converted
	 * @throws NumberFormatException If octet is not 0..255
	 * @return Octet as a byte
	 */
	public static byte octetToByte(int octet) throws NumberFormatException {
		// Out-of-range values throw; 200 becomes the byte -56 through two's-complement narrowing.
		if (octet < 0 || octet > 255) {
			throw new NumberFormatException();
		}
		
		return (byte) octet;
	}

	/**
	 * The greedy first group takes everything before the last 14 space-separated fields, so names
	 * containing spaces stay whole. The anchors make the match cover the whole line.
	 */
	private static final Pattern STAT_PATTERN = Pattern.compile("^(.+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+)$");
	
	private static DirectoryItem parseStatLine(String line, String filterRegexp) {
		Matcher matcher = STAT_PATTERN.matcher(line);
		
		if (!matcher.find()) {
			return null;
		}
		
		// The name column may hold a path, so only its last component is kept.
		String filename = extractFilename(matcher.group(1));
		
		if (filterRegexp != null) {
			if (!filename.matches(filterRegexp)) {
				return null;
			}
		}
		
		// Field 13 holds seconds and is converted to milliseconds. Size is decimal, the mode is
		// parsed as hexadecimal, and uid and gid are mapped to names. A field that is not a number
		// throws NumberFormatException up to the caller.
		long ts = Long.parseLong(matcher.group(13)) * 1000;
		long sizeAsLong = Long.parseLong(matcher.group(2));
		int mode = Integer.parseInt(matcher.group(4), 16);
		String user = getUserNameFromId(Integer.parseInt(matcher.group(5)));
		String group = getUserNameFromId(Integer.parseInt(matcher.group(6)));
		int itemType;
		
		// Item types: 1 = directory, 2 = file, 3 = other
		if ((mode & 0x0000c000) == 0x00004000) {
			itemType = 1;
		} else if ((mode & 0x0000c000) == 0x00008000) {
			itemType = 2;
		} else {
			itemType = 3;
		}
		
		if (filterRegexp != null && !filterRegexp.matches(filename)) {
		}
		
		return new DirectoryItem(
			itemType,
			filename,
			ts,
			sizeAsLong,
			user,
			group,
			Integer.valueOf(mode)
		);
	}
	
	/**
	 * Lines the pattern rejects or the filter excludes are dropped, so the array can be shorter
	 * than the output.
	 */
	private static DirectoryItem[] parseStatOutput(String output, String filterRegexp) {
		ArrayList<DirectoryItem> items = new ArrayList<DirectoryItem>();
		LineReader reader = new LineReader(output);
		
		// Skip first line
		reader.readLine();

		while (true) {
			String line = reader.readLine();
			
			if (line == null) {
				break;
			}
			
			DirectoryItem item = parseStatLine(line, filterRegexp);
			
			if (item != null) {
				items.add(item);
			}
		}
		
		return items.toArray(new DirectoryItem[items.size()]);
	}

	/**
	 * Inverse of dipsToPixels, also truncating: 48 px at 480 dpi gives 16 dips.
	 */
	public static int pixelsToDips(int pixels) {
		Resources r = App.instance().getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		
		return (int) (pixels / (metrics.densityDpi / 160f));
	}

	/**
	 * File.delete removes only empty directories. If the path is not a directory or the delete
	 * fails, "rmdir" is retried through su when root is enabled; otherwise IOException is thrown.
	 */
	public static void removeDirectory(String path) throws IOException {
		File file = new File(path);
		
		if (!file.isDirectory() || !file.delete()) {
			if (!Settings.getEnableRootAccess()) {
				throw new IOException();
			}
			
			removeDirectoryRoot(path);
		}
	}
	
	public static void removeDirectoryRoot(String path) throws IOException {
		Sh sh = new Sh();
		
		if (!sh.execute("su", "rmdir " + Sh.quoteArgument(path))) {
			throw new IOException();
		}
		
		if (sh.getExitStatus() != 0) {
			throw new IOException();
		}
	}
	
	/**
	 * The native path refuses directories. Any failure falls back to "su rm -f" when root is
	 * enabled, otherwise IOException.
	 */
	public static void removeFile(String path) throws IOException {
		File file = new File(path);
		
		if (file.isDirectory() || !file.delete()) {
			if (!Settings.getEnableRootAccess()) {
				throw new IOException();
			}
			
			removeFileRoot(path);
		}
	}
	
	public static void removeFileRoot(String path) throws IOException {
		Sh sh = new Sh();
		
		if (!sh.execute("su", "rm -f " + Sh.quoteArgument(path))) {
			throw new IOException();
		}
		
		if (sh.getExitStatus() != 0) {
			throw new IOException();
		}
	}

	/**
	 * File.renameTo reports failure only as false, which renameNative turns into IOException so
	 * that the su "mv" fallback can catch it.
	 */
	public static void rename(String src, String dest) throws IOException {
		try {
			renameNative(new File(src), new File(dest));
		} catch (IOException e) {
			if (!Settings.getEnableRootAccess()) {
				throw e;
			}
			
			renameRoot(src, dest);
		}
	}
	
	private static void renameNative(File src, File dest) throws IOException {
		if (!src.renameTo(dest)) {
			throw new IOException();
		}
	}
	
	private static void renameRoot(String src, String dest) throws IOException {
		Sh sh = new Sh();
		
		if (!sh.execute("su", "mv " + Sh.quoteArgument(src) + " " + Sh.quoteArgument(dest))) {
			throw new IOException();
		}
		
		if (sh.getExitStatus() != 0) {
			throw new IOException();
		}
	}
	
	/**
	 * A count of zero or less gives "".
	 */
	public static String repeatString(String string, int count) {
		StringBuilder builder = new StringBuilder();
		
		for (int i = 0; i < count; i++) {
			builder.append(string);
		}
		
		return builder.toString();
	}

	/**
	 * Long-pressing the view shows a toast anchored top-right. The x offset is half the view's
	 * width, and the y offset is the view's bottom edge measured from the top of the visible
	 * window frame, so the toast appears just below the view. Returning true consumes the long
	 * click.
	 */
	public static void setViewTooltip(final Activity activity, View view, final int resourceId) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				
				Rect frame = new Rect();
				activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				
				Util.toast(
					resourceId,
					false,
					Gravity.TOP | Gravity.RIGHT,
					(v.getWidth() / 2),
					(location[1] + v.getHeight() - frame.top)
				);
				
				return true;
			}
		});
	}

	/**
	 * The list view must already have a ViewGroup parent. The empty view is added there GONE, and
	 * ListView switches its visibility as the adapter empties or fills.
	 */
	public static void setListViewEmptyView(Context context, ListView listView, int stringResId) {
		TextView emptyView = new TextView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		emptyView.setLayoutParams(params);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setEnabled(false);
		emptyView.setVisibility(View.GONE);
		((ViewGroup)listView.getParent()).addView(emptyView);
		emptyView.setText(stringResId);
		listView.setEmptyView(emptyView);
	}

	/**
	 * "auto" follows the system locale. Any other value must equal a Locale.toString() form such
	 * as "de" or "pt_BR", and an unknown value leaves everything unchanged. The default locale and
	 * the application resources' configuration are both updated.
	 */
	public static void setLocale() {
		String language = Settings.getLanguage();
		Locale locale;
		
		if (!language.equals("auto")) {
			locale = null;
			
			for (Locale l : Locale.getAvailableLocales()) {
				if (l.toString().equals(language)) {
					locale = l;
				}
			}
			
			if (locale == null) {
				return;
			}
		} else {
			locale = App.getSystemLocale();
		}
		
		Locale.setDefault(locale);
		
		Configuration config = App.instance().getResources().getConfiguration();
		config.locale = locale;
		App.instance().getResources().updateConfiguration(config, App.instance().getResources().getDisplayMetrics());
	}

	/**
	 * Sets the activated state of a view.
	 * Note that this method is only available on API level 11 and larger.
	 * @param view The view to set
	 * @param activated The value to set
	 */
	@TargetApi(11)
	public static void setViewActivated(View view, boolean activated) {
		view.setActivated(activated);
	}

	/**
	 * Makes path relative to basePath when it lies below it: ("/sdcard", "/sdcard/dl/x") gives
	 * "dl/x". An equal or unrelated path is returned unchanged.
	 */
	public static String shortenPath(String basePath, String path) {
		if (!path.equals(basePath)) {
			String basePathWithSlash = ensurePathEndsWithSlash(basePath);
			
			if (path.startsWith(basePathWithSlash)) {
				path = path.substring(basePathWithSlash.length());
			}
		}
		
		return path;
	}
	
	public static DirectoryItem stat(String fullPath) {
		// Lists the parent with an anchored, quoted regex, so only the exact name matches, even if
		// it contains regex characters. Returns null if the parent cannot be read or the entry is
		// not there.
		DirectoryItem[] items = listDirectory(
			extractPath(fullPath),
			"^" + Pattern.quote(extractFilename(fullPath)) + "$"
		);
		
		if (items == null || items.length == 0) {
			return null;
		}
		
		return items[0];
	}

	/**
	 * Displays a text in the UI thread.
	 * @param text The text to display
	 * @param longDuration Whether to display for a long duration
	 */
	public static void toast(final String text, final boolean longDuration) {
		// Posting to the main looper lets this be called from any thread, including transfer
		// threads.
		new Handler(App.instance().getMainLooper())
			.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(App.instance(), text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
				}
			})
		;
	}

	public static void toast(int stringId, boolean longDuration) {
		toast(getString(stringId), longDuration);
	}

	public static void toast(final String text, final boolean longDuration, final int gravity, final int xOffset, final int yOffset) {
		new Handler(App.instance().getMainLooper())
			.post(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(App.instance(), text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
					toast.setGravity(gravity, xOffset, yOffset);
					toast.show();
				}
			})
		;
	}

	public static void toast(int stringId, boolean longDuration, int gravity, int xOffset, int yOffset) {
		toast(getString(stringId), longDuration, gravity, xOffset, yOffset);
	}

	/**
	 * Activity.setTheme only affects views inflated after it, so this has to run before the
	 * content view is set.
	 */
	public static boolean tryApplyLightTheme(Activity activity) {
		if (!Settings.getUseLightTheme()) {
			return false;
		}
		
		activity.setTheme(R.style.app_theme_light);
		
		return true;
	}

	/**
	 * Calls {@link #enableUpButton(Activity)} on API level 11 and larger.
	 * @param activity The activity
	 */
	public static void tryEnableUpButton(Activity activity) {
		// The parameter's static type is Activity, so this always picks the Activity overload of
		// enableUpButton, even for an ActionBarActivity.
		if (Build.VERSION.SDK_INT >= 11) {
			enableUpButton(activity);
		}
	}

	/**
	 * Like tryEnableUpButton, this always resolves to the Activity overload, never the
	 * support-library one.
	 */
	public static void tryInvalidateActionBar(Activity activity) {
		if (isApiLevelAtLeast(11)) {
			invalidateActionBar(activity);
		}
	}
}
