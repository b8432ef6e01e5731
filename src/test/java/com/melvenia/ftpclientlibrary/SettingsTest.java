/*
 * Drives the settings screens that open from the drawer, under Robolectric. It checks persistence
 * of theme, sorting, tips and the local home folder, the PIN lock with lockout and fingerprint
 * unlock, the actions on the advanced screen, the file-type editor, logging to a file, and how
 * load corrects stored values. The private helpers open screens by following the intent an
 * activity started, click preferences, pick list values, type into edit preferences and press
 * dialog buttons. Each helper drains the main looper so that posted work has run before the next
 * assertion. restart() builds a fresh SettingsManager over the stored preferences to show what a
 * new start would read.
 */
package com.melvenia.ftpclientlibrary;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, PIN lock, advanced settings, file types and the log file, from the drawer's Settings item. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs all work queued on the main looper, so dialogs and started activities exist before the
     * next step.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one started last, with the intent it used. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // The click that starts an activity may only post the request, so the queue is drained
        // before the started intent is read.
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static PreferenceFragment openSettings(MainActivity main) {
        // Item 0 of the drawer's list opens the Settings screen.
        ListView items = main.getSupportFragmentManager().findFragmentById(R.id.drawer_fragment).getView()
                .findViewById(R.id.list_view);
        items.performItemClick(null, 0, 0);
        SettingsActivity settings = follow(main, SettingsActivity.class);
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
    }

    private static PreferenceFragment advancedScreen(AdvancedSettingsActivity advanced) {
        // Returns the first AdvancedSettingsFragment found and fails the test if the activity
        // holds none.
        for (android.app.Fragment fragment : advanced.getFragmentManager().getFragments()) {
            if (fragment instanceof AdvancedSettingsFragment) {
                return (PreferenceFragment) fragment;
            }
        }
        throw new AssertionError("no advanced settings");
    }

    private static Preference click(PreferenceFragment screen, int key) {
        // Looks the preference up by its key's string; clicking a list or edit preference opens
        // its dialog.
        Preference preference = screen.findPreference(screen.getString(key));
        preference.performClick(screen.getPreferenceScreen());
        idle();
        return preference;
    }

    private static void choose(PreferenceFragment screen, int key, String value) {
        ListPreference list = (ListPreference) click(screen, key);
        ((android.app.AlertDialog) list.getDialog()).getListView().performItemClick(null, list.findIndexOfValue(value), 0);
        idle();
    }

    private static void type(PreferenceFragment screen, int key, String text) {
        EditTextPreference edit = (EditTextPreference) click(screen, key);
        edit.getEditText().setText(text);
        ((android.app.AlertDialog) edit.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void press(Dialog dialog, int button) {
        // Dialogs can be either the support or the framework AlertDialog, and each class has its
        // own getButton.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
        idle();
    }

    private static SettingsManager restart() {
        // A new manager over the same stored preferences shows only what was written to storage.
        return new SettingsManager(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
    }

    /** The folder the local page opens at a new start of the main screen. */
    private static String localHome() {
        // Starts a new main activity, switches to page 1 (the local page) and waits until it has
        // finished loading.
        MainActivity main = TestApp.startMain().get();
        main.selectPage(1);
        LocalBrowser local = TestApp.page(main, 1);
        TestApp.until(() -> !local.checkBusy(false));
        return local.getCurrentPath();
    }

    @Test
    public void themeSortingAndTipsChangedOnTheSettingsScreenSurviveARestart() {
        PreferenceFragment screen = openSettings(TestApp.startMain().get());
        choose(screen, R.string.key_theme, SettingsManager.THEME_LIGHT_DAB);
        choose(screen, R.string.key_sorting_mode, SettingsManager.SORTING_MODE_SIZE_DESC);
        boolean tips = App.getInstance().getSettings().getShowTips();
        // Clicking the checkbox flips the tips setting; it is checked against the value read just
        // before the click.
        click(screen, R.string.key_show_tips);

        click(screen, R.string.key_advanced_settings);
        // The advanced screen opens in the light theme with a dark action bar, matching the stored
        // THEME_LIGHT_DAB.
        assertEquals(R.style.lightDarkActionBarTheme, follow(screen.getActivity(), AdvancedSettingsActivity.class).getThemeResId());

        SettingsManager restarted = restart();
        assertEquals(SettingsManager.THEME_LIGHT_DAB, restarted.getTheme());
        assertEquals(SettingsManager.SORTING_MODE_SIZE_DESC, restarted.getSortingMode());
        assertEquals(!tips, restarted.getShowTips());

        // The local page's home folder: a typed one is made and opened; an empty entry goes back to Download.
        File folder = new File(Environment.getExternalStorageDirectory(), "my/home");
        // A typed home folder is stored, opened on the next start and created as a directory.
        type(screen, R.string.key_default_local_directory, folder.getPath());
        assertEquals(folder.getPath(), restart().getDefaultLocalDirectory());
        assertEquals(folder.getPath(), localHome());
        assertTrue(folder.isDirectory());
        type(screen, R.string.key_default_local_directory, "");
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), localHome());
    }

    @Test
    public void pinSetInSettingsIsAskedAtTheNextStartUntilItIsCleared() {
        // Granted so that the fingerprint option can be used later in this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        PreferenceFragment screen = openSettings(TestApp.startMain().get());
        type(screen, R.string.key_set_pin, "4711");

        MainActivity locked = TestApp.startMain().get();
        // With a PIN set, the main screen finishes itself and starts PinActivity.
        assertTrue(locked.isFinishing());
        PinActivity pin = follow(locked, PinActivity.class);
        EditText field = pin.findViewById(R.id.edit_text);
        Button unlock = pin.findViewById(R.id.button);
        long lockedAt = 0;
        // Three wrong entries in a row. lockedAt ends as the uptime just before the third one,
        // where the lockout begins.
        for (int i = 0; i < 3; i++) {
            idle();
            lockedAt = SystemClock.uptimeMillis();
            field.setText("1234");
            unlock.performClick();
        }
        final Dialog lockout = TestApp.dialog();
        assertTrue(lockout.isShowing());
        // While the lockout dialog shows, the wrong entry stays in the field.
        assertEquals(pin.getString(R.string.pin_lockout),
                ((TextView) lockout.findViewById(R.id.text_view)).getText().toString());
        assertEquals("1234", field.getText().toString());
        TestApp.until(() -> !lockout.isShowing());
        // The lockout lasts at least 15000 ms of uptime after the third try, and the field is
        // cleared when it ends.
        assertTrue(SystemClock.uptimeMillis() - lockedAt >= 15000);
        assertEquals("", field.getText().toString());

        field.setText("4711");
        unlock.performClick();
        // The correct PIN opens a main screen that stays open.
        assertFalse(follow(pin, MainActivity.class).isFinishing());

        click(screen, R.string.key_unlock_with_fingerprint);
        ShadowFingerprintManager fingerprints = Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(Context.FINGERPRINT_SERVICE));
        // Fakes fingerprint hardware with one enrolled fingerprint, so the next start offers
        // fingerprint unlock alongside the PIN.
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        PinActivity again = follow(TestApp.startMain().get(), PinActivity.class);
        fingerprints.authenticationSucceeds();
        assertFalse(follow(again, MainActivity.class).isFinishing());

        // Clearing the PIN lets the main screen start without a lock and removes the PIN from
        // storage.
        click(screen, R.string.key_clear_pin);
        assertFalse(TestApp.startMain().get().isFinishing());
        assertFalse(restart().isPinSet());
    }

    @Test
    public void advancedSettingsSaveClearAndResetThenTellTheMainScreen() throws Exception {
        File cached = new File(AppUtils.getCacheDirectory(), "a.txt");
        Files.write(cached.toPath(), new byte[]{1});
        // The cached file, the stored fingerprint for localhost:21 and the enabled folder cache
        // give the later clear and reset actions something to undo.
        App.getInstance().getDbManager().insertFingerprint("localhost", 21, "AA:BB");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.key_cache_local_directories), true).commit();
        ActivityController<MainActivity> main = TestApp.startMain();
        MainActivity first = main.get();
        PreferenceFragment settings = openSettings(first);
        click(settings, R.string.key_advanced_settings);
        AdvancedSettingsActivity advanced = follow(settings.getActivity(), AdvancedSettingsActivity.class);
        PreferenceFragment screen = advancedScreen(advanced);

        type(screen, R.string.key_default_file_type, "application/x-unknown");
        type(screen, R.string.key_default_dot_file_type, "text/x-dotfile");
        assertEquals("application/x-unknown", restart().getDefaultFileType());
        assertEquals("text/x-dotfile", restart().getDefaultDotFileType());
        // An unknown extension resolves to the default type, while a name starting with a dot
        // resolves to the dot-file type.
        assertEquals("application/x-unknown", App.getInstance().getMimeTypeResolver().getMimeType("a.qqq"));
        assertEquals("text/x-dotfile", App.getInstance().getMimeTypeResolver().getMimeType(".qqq"));

        click(screen, R.string.key_empty_file_cache);
        // The cache is emptied in the background, so the test waits until the file is gone.
        TestApp.until(() -> !cached.exists());

        click(screen, R.string.key_delete_fingerprints);
        // Deleting fingerprints asks for confirmation first and then removes all stored rows.
        press(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, App.getInstance().getDbManager().getFingerprintCount());

        click(screen, R.string.key_heap_usage);
        String heap = message();
        // Heap usage is shown as a message that begins with "Total: ".
        assertTrue(heap, heap.startsWith("Total: "));
        press(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);

        click(screen, R.string.key_load_default_settings);
        press(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
        // After confirming, loading defaults closes the advanced screen and resets the file type
        // and the folder-cache flag.
        assertTrue(advanced.isFinishing());
        assertEquals("application/octet-stream", App.getInstance().getSettings().getDefaultFileType());
        assertFalse(App.getInstance().getSettings().getCacheLocalDirectories());
        // Draining the queue lets the main screen be recreated. The controller then holds a new
        // instance, and the old one is destroyed.
        idle();
        assertNotSame(first, main.get());
        assertTrue(first.isDestroyed());
    }

    @Test
    public void fileTypesEditedOnTheirScreenDecideTheMimeTypeOfAFile() {
        PreferenceFragment settings = openSettings(TestApp.startMain().get());
        click(settings, R.string.key_advanced_settings);
        AdvancedSettingsActivity advanced = follow(settings.getActivity(), AdvancedSettingsActivity.class);
        click(advancedScreen(advanced), R.string.key_file_types);
        FileTypeActivity types = follow(advanced, FileTypeActivity.class);
        ListView list = types.findViewById(R.id.list_view);
        MimeTypeResolver mimeTypes = App.getInstance().getMimeTypeResolver();
        int defaults = list.getAdapter().getCount();
        // The list starts with exactly the default mime types.
        assertEquals(FileTypes.getDefaultMimeTypes().size(), defaults);

        shadowOf(types).clickMenuItem(R.id.ft_new_item);
        idle();
        Dialog editor = TestApp.dialog();
        EditText extension = editor.findViewById(R.id.extension_edit_text);
        EditText type = editor.findViewById(R.id.content_type_edit_text);
        extension.setText("x.y");
        type.setText("text/x-y");
        press(editor, DialogInterface.BUTTON_POSITIVE);
        // An extension that contains a dot is rejected.
        assertEquals(types.getString(R.string.invalid_extension), message());
        extension.setText("xyz");
        type.setText("text");
        press(editor, DialogInterface.BUTTON_POSITIVE);
        // A content type without a subtype is rejected, and the dialog stays open for a
        // correction.
        assertEquals(types.getString(R.string.invalid_content_type), message());
        assertTrue(editor.isShowing());
        type.setText("text/x-y");
        press(editor, DialogInterface.BUTTON_POSITIVE);
        assertFalse(editor.isShowing());
        assertEquals(defaults + 1, list.getAdapter().getCount());
        // After a valid save the list grows by one, and lookup ignores the case of the extension:
        // a.XYZ resolves to text/x-y.
        assertEquals("text/x-y", mimeTypes.getMimeType("a.XYZ"));

        list.performItemClick(null, position(list, "xyz"), 0);
        idle();
        editor = TestApp.dialog();
        // Editing an existing entry locks its extension, so only the content type can change.
        assertFalse(editor.findViewById(R.id.extension_edit_text).isEnabled());
        ((EditText) editor.findViewById(R.id.content_type_edit_text)).setText("text/x-z");
        press(editor, DialogInterface.BUTTON_POSITIVE);
        assertEquals("text/x-z", mimeTypes.getMimeType("a.xyz"));

        // A long click selects the pdf row; delete in the menu and confirming remove it, so pdf
        // falls back to the default type.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, "pdf"), 0);
        shadowOf(types).clickMenuItem(R.id.ft_delete_item);
        idle();
        press(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(defaults, list.getAdapter().getCount());
        assertEquals("application/octet-stream", mimeTypes.getMimeType("a.pdf"));

        shadowOf(types).clickMenuItem(R.id.ft_load_defaults);
        idle();
        // Loading the defaults restores pdf and drops the added xyz entry, which brings the count
        // back to the default size.
        press(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(defaults, list.getAdapter().getCount());
        assertEquals("application/pdf", mimeTypes.getMimeType("a.pdf"));
        assertEquals("application/octet-stream", mimeTypes.getMimeType("a.xyz"));
    }

    private static int position(ListView list, String extension) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are map entries keyed by extension; the test fails if none has the given key.
            if (((Map.Entry<?, ?>) list.getAdapter().getItem(i)).getKey().equals(extension)) {
                return i;
            }
        }
        throw new AssertionError(extension);
    }

    private static String message() {
        return ((TextView) TestApp.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void loggingToFileOnWritesTheLogPageToAFileInTheLogFolder() throws Exception {
        MainActivity main = TestApp.startMain().get();
        // Turns on logging to a file; the entry appended next must be written to the log folder.
        click(openSettings(main), R.string.key_log_to_file);
        ConnectionOptions log = TestApp.page(main, 4);
        log.appendEntry(new LogEntry(LogEntry.LogLevel.GENERAL, "Connected."));
        idle();
        File[] files = new File(AppUtils.getLogDirectory()).listFiles();
        assertEquals(1, files.length);
        // The folder holds exactly one file, whose whole content is the single formatted line.
        assertEquals("A> Connected.\n", new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void loadCorrectsStoredListValuesAndMigratesTheLegacyThemeFlag() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Stores an unknown sorting mode, an invalid file type and the legacy light-theme flag set
        // to true, next to a stored dark theme.
        preferences.edit().putString(app.getString(R.string.key_sorting_mode), "by_colour")
                .putString(app.getString(R.string.key_default_file_type), "no type")
                .putBoolean(app.getString(R.string.key_use_light_theme), true)
                .putString(app.getString(R.string.key_theme), SettingsManager.THEME_DARK).commit();
        SettingsManager settings = restart();
        // Invalid list values are replaced by their defaults and written back to the preferences.
        assertEquals(app.getString(R.string.default_sorting_mode), settings.getSortingMode());
        assertEquals(settings.getSortingMode(), preferences.getString(app.getString(R.string.key_sorting_mode), null));
        assertEquals("application/octet-stream", preferences.getString(app.getString(R.string.key_default_file_type), null));
        // The legacy flag set to true wins over the stored dark theme, and its key is then
        // removed.
        assertEquals(SettingsManager.THEME_LIGHT, settings.getTheme());
        assertEquals(SettingsManager.THEME_LIGHT, preferences.getString(app.getString(R.string.key_theme), null));
        assertFalse(preferences.contains(app.getString(R.string.key_use_light_theme)));

        // The old build showed its dark theme unless the light one was chosen.
        preferences.edit().clear().putBoolean(app.getString(R.string.key_use_light_theme), false).commit();
        assertEquals(SettingsManager.THEME_DARK, restart().getTheme());
    }

    @Test
    public void pinIsStoredEncryptedAsTheOldBuildStoredIt() {
        App.getInstance().getSettings().setPin("4711");
        Context app = RuntimeEnvironment.getApplication();
        // The stored value is not the plain PIN, yet a fresh manager reads the PIN back as "4711".
        assertEquals("8b232b2890fed2176f71dd86023d16cb",
                PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.key_pin), null));
        assertEquals("4711", restart().getPin());
    }
}
