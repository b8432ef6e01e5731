/*
 * Robolectric tests that drive the app's local file page through its real widgets, menus and
 * dialogs. Each UI test first calls start, which writes files under a home folder and opens the
 * main activity on page 1; later steps tap items, click menu items and answer dialogs, then check
 * the listing, the files on disk or the intents started. After almost every action the helpers
 * poll with TestApp.until until the page stops reporting busy, so assertions see a settled state.
 * Tests that need the remote page start a TestFtpServer, store its site in the database and
 * connect from the sites page, and the @After hook stops that server.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local page: browse, manage, paste with conflicts, search, share, compare and sync with the remote page. */
@RunWith(RobolectricTestRunner.class)
public class LocalTest {

    /**
     * Set by start, which every UI test calls before anything else; home is the folder the test
     * writes into and the page opens on.
     */
    private MainActivity main;
    private LocalBrowser local;
    private File home;

    /** The home folder (the default local folder) in the device storage. */
    private static File home() {
        // Besides building the path, this stores it as the default local folder, so the page
        // opened later by start lands here.
        File home = new File(Environment.getExternalStorageDirectory(), "home");
        App.getInstance().getSettings().setDefaultLocalDirectory(home.getPath());
        return home;
    }

    /** Makes the given files in the home folder, then opens the local page. */
    private void start(String... files) throws IOException {
        start(home(), files);
    }

    /** Makes the given files in a folder, then opens the local page, which shows its home folder. */
    private void start(File folder, String... files) throws IOException {
        // Assigned before writing, so the helpers and assertions that build paths from home see
        // the same folder; this overload does not touch the default-folder setting.
        home = folder;
        for (String file : files) {
            // Each file's content is its own relative path, so "docs/a.txt" holds 10 bytes and
            // "b.txt" holds 5; several checks below rely on these lengths and on reading back
            // where a copy came from.
            write(new File(home, file), file);
        }
        // The page must be selected before its fragment is fetched, and idle then waits for the
        // first listing of home.
        main = TestApp.startMain().get();
        main.selectPage(1);
        local = TestApp.page(main, 1);
        idle();
    }

    private static void write(File file, String text) throws IOException {
        // Creates any missing parent folders for nested names such as "src/d/y.txt"; the result is
        // ignored, so an existing folder is fine.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private void idle() {
        // Polls until the local page reports it is no longer busy, so the listing and current path
        // are settled before the caller goes on.
        TestApp.until(() -> !local.checkBusy(false));
    }

    private void menu(int itemId) {
        // The click is dispatched to the activity's options menu, which handles it for the current
        // page.
        shadowOf(main).clickMenuItem(itemId);
        idle();
    }

    private static ListView list(AbstractBrowserFragment browser) {
        return browser.getView().findViewById(R.id.list_view);
    }

    /**
     * The names come in display order and only for visible items, so assertions on this list also
     * check sorting and filtering.
     */
    private static List<String> names(AbstractBrowserFragment browser) {
        List<String> names = new ArrayList<>();
        for (DirectoryItem item : browser.getAdapter().getVisibleItems()) {
            names.add(item.name());
        }
        return names;
    }

    private List<String> names() {
        return names(local);
    }

    /** Taps an item of a page's list. */
    private static void click(AbstractBrowserFragment browser, String name) {
        // The name itself is the assertion message, so a missing item fails with that name; the
        // list view is passed as null to the click, which the tap handling tolerates here.
        int position = names(browser).indexOf(name);
        assertTrue(name, position >= 0);
        list(browser).performItemClick(null, position, position);
        // Waits on the page that was tapped, so this also works for the remote page.
        TestApp.until(() -> !browser.checkBusy(false));
    }

    /** Opens a folder of the local page, or its parent for "..". */
    private void cd(String name) {
        // The listing has no ".." entry, so going up uses the parent-folder button instead of the
        // list.
        if (name.equals("..")) {
            local.getView().findViewById(R.id.parentFolderButton).performClick();
            idle();
        } else {
            click(local, name);
        }
    }

    /** A long press on the first item starts the selection; a tap adds each further one. */
    private void select(String... names) {
        int first = names().indexOf(names[0]);
        // The long-click listener is called directly to enter selection mode on the first item;
        // once in that mode a tap adds an item instead of opening it.
        list(local).getOnItemLongClickListener().onItemLongClick(list(local), null, first, first);
        for (int i = 1; i < names.length; i++) {
            click(local, names[i]);
        }
    }

    private static void press(Dialog dialog, int button) {
        // A dialog may be either the support or the platform AlertDialog; both expose getButton,
        // and idling the main looper lets the click handlers run.
        Button view = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String message() {
        return ((TextView) TestApp.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private Intent started() {
        // Each call takes the next intent from the activity's queue, so tests read them in the
        // order the actions started them.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** The file's content URI: below the device storage in its form, elsewhere from the file system's root. */
    private Uri contentUri(String path) {
        String storage = Environment.getExternalStorageDirectory().getPath();
        return Uri.parse("content://" + AppConstants.fileProviderAuthority + (AppUtils.isOnExternalStorage(path)
                ? "/external/" + AppUtils.relativePath(storage, path) : "/root" + path));
    }

    /** Waits for the conflict dialog about name and answers it with a radio button, for this file or for all. */
    private static void answer(String name, int radio, boolean all) {
        // Conflict dialogs come one per file and an earlier one may still be current, so this
        // waits until a showing dialog names this file; the null checks cover moments with no
        // dialog or a dialog without that view.
        TestApp.until(() -> {
            Dialog dialog = TestApp.dialog();
            TextView file = dialog == null ? null : dialog.findViewById(R.id.file_text_view);
            return file != null && dialog.isShowing() && file.getText().toString().equals(name);
        });
        Dialog dialog = TestApp.dialog();
        ((RadioButton) dialog.findViewById(radio)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.check_box)).setChecked(all);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Copies (or cuts) items of one folder below home and starts pasting them into another. */
    private void copyAndPaste(String from, String to, int copyOrCut, String... items) {
        // Both folders lie directly in the current folder, so the helper goes back up between
        // them; the paste then runs into the target folder.
        cd(from);
        select(items);
        menu(copyOrCut);
        cd("..");
        cd(to);
        menu(R.id.local_paste_item);
    }

    private void pasted() {
        // An empty clipboard marks the end of the paste; going up afterwards returns to home, so
        // the next copyAndPaste starts from there.
        TestApp.until(() -> local.getClipboardItems().isEmpty());
        idle();
        cd("..");
    }

    private TestFtpServer server;

    @After
    public void stopServer() {
        // Only the remote tests create a server, so other tests leave this null.
        if (server != null) {
            server.stop();
        }
    }

    /** Connects the stored site (of the test server) from the sites page. */
    private RemoteBrowser connect() {
        main.selectPage(0);
        SitesFragment sites = TestApp.page(main, 0);
        ListView list = sites.getView().findViewById(R.id.list_view);
        // The test's site is the only stored one, at position 0 of the sites list.
        list.performItemClick(null, 0, 0);
        RemoteBrowser remote = TestApp.page(main, 2);
        // Waits for the session and for both pages, because connecting can also move the local
        // page to the site's local folder.
        TestApp.until(() -> remote.isSessionActive() && !remote.checkBusy(false) && !local.checkBusy(false));
        return remote;
    }

    @Test
    public void opensHomeFolderGoesUpUsesHistoryAndRefreshShowsNewFile() throws Exception {
        start("docs/a.txt", "b.txt");
        assertEquals(home.getPath(), local.getCurrentPath());
        // Folders are listed before files here.
        assertEquals(Arrays.asList("docs", "b.txt"), names());
        // A tap views a file; below the device storage its content URI keeps the storage's form.
        click(local, "b.txt");
        assertEquals(contentUri(new File(home, "b.txt").getPath()), started().getData());

        cd("docs");
        assertEquals(new File(home, "docs").getPath(), local.getCurrentPath());
        assertEquals(Arrays.asList("a.txt"), names());

        cd("..");
        assertEquals(home.getPath(), local.getCurrentPath());

        // The path button opens a dialog of visited folders; picking an entry navigates there
        // directly.
        local.getView().findViewById(R.id.pathButton).performClick();
        idle();
        ListView history = ((AlertDialog) TestApp.dialog()).getListView();
        assertEquals(new File(home, "docs").getPath(), history.getAdapter().getItem(1));
        history.performItemClick(null, 1, 1);
        idle();
        assertEquals(new File(home, "docs").getPath(), local.getCurrentPath());

        // A file written behind the page's back only appears after a refresh.
        write(new File(home, "docs/new.txt"), "new");
        menu(R.id.local_refresh_item);
        assertEquals(Arrays.asList("a.txt", "new.txt"), names());
    }

    @Test
    public void newFolderNewFileRenameAndDeleteWithContents() throws Exception {
        start("b.txt");
        menu(R.id.local_new_folder_item);
        Dialog folder = TestApp.dialog();
        type(folder, R.id.edit_text, "fresh");
        press(folder, DialogInterface.BUTTON_POSITIVE);
        idle();
        assertTrue(new File(home, "fresh").isDirectory());

        menu(R.id.local_new_file_item);
        Dialog file = TestApp.dialog();
        // The create button stays disabled while the name field is empty.
        assertFalse(((AlertDialog) file).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        type(file, R.id.edit_text, "b.txt");
        press(file, DialogInterface.BUTTON_POSITIVE);
        // An existing name brings up a message dialog; declining keeps b.txt unchanged and leaves
        // the create dialog open for a new name.
        assertEquals(main.getString(R.string.file_exists_s, "b.txt"), message());
        press(TestApp.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("b.txt", read(new File(home, "b.txt")));
        assertTrue(file.isShowing());
        type(file, R.id.edit_text, "c.txt");
        press(file, DialogInterface.BUTTON_POSITIVE);
        idle();
        assertFalse(file.isShowing());
        assertEquals(Arrays.asList("fresh", "b.txt", "c.txt"), names());

        select("c.txt");
        menu(R.id.local_rename_item);
        Dialog rename = TestApp.dialog();
        // The rename dialog is prefilled with the selected item's current name.
        assertEquals("c.txt", ((EditText) rename.findViewById(R.id.edit_text)).getText().toString());
        type(rename, R.id.edit_text, "d.txt");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        idle();
        assertEquals(Arrays.asList("fresh", "b.txt", "d.txt"), names());

        // The folder gets nested content first, so the delete must be recursive to remove it.
        write(new File(home, "fresh/inner/x.txt"), "x");
        select("fresh", "d.txt");
        menu(R.id.local_delete_item);
        press(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
        // Deletion runs behind a dialog that closes when it is done.
        TestApp.until(() -> !TestApp.dialog().isShowing());
        idle();
        assertFalse(new File(home, "fresh").exists());
        assertFalse(new File(home, "d.txt").exists());
        assertEquals(Arrays.asList("b.txt"), names());
    }

    @Test
    public void copyAndCutPasteIntoAnotherFolderAndEachConflictChoiceDoesWhatItSays() throws Exception {
        start("src/d/y.txt", "src/x.txt", "dst/z.txt", "cut/z.txt");
        // Sources hold "source" (6 bytes) with time T; targets hold "SOU" (3 bytes) dated one
        // minute later, so every target is newer and shorter.
        long time = 1600000000000L;
        for (int i = 1; i <= 4; i++) {
            write(new File(home, "src/" + i + ".txt"), "source");
            new File(home, "src/" + i + ".txt").setLastModified(time);
            write(new File(home, "dst/" + i + ".txt"), "SOU");
            new File(home, "dst/" + i + ".txt").setLastModified(time + 60000);
        }
        copyAndPaste("src", "dst", R.id.local_copy_item, "d", "x.txt");
        pasted();
        // The copied file holds its original path as text, so its source is evident; the copy
        // leaves the source in place.
        assertEquals("src/d/y.txt", read(new File(home, "dst/d/y.txt")));
        assertEquals("src/x.txt", read(new File(home, "src/x.txt")));

        copyAndPaste("src", "cut", R.id.local_cut_item, "x.txt");
        // The paste is only checked once the cut folder lists the moved file beside its own.
        TestApp.until(() -> names().equals(Arrays.asList("x.txt", "z.txt")));
        pasted();
        assertEquals("src/x.txt", read(new File(home, "cut/x.txt")));
        assertFalse(new File(home, "src/x.txt").exists());

        copyAndPaste("src", "dst", R.id.local_copy_item, "1.txt", "2.txt", "3.txt", "4.txt");
        answer("1.txt", R.id.replace_radio_button, false);
        answer("2.txt", R.id.replace_if_older_radio_button, false);
        answer("3.txt", R.id.resume_radio_button, false);
        answer("4.txt", R.id.skip_radio_button, false);
        pasted();
        // Replace overwrites; replace-if-older keeps the newer target "SOU"; resume appends the
        // source from offset 3, "SOU" plus "rce" giving "SOUrce"; skip leaves "SOU".
        assertEquals("source", read(new File(home, "dst/1.txt")));
        assertEquals("SOU", read(new File(home, "dst/2.txt")));
        assertEquals("SOUrce", read(new File(home, "dst/3.txt")));
        assertEquals("SOU", read(new File(home, "dst/4.txt")));

        // For all: the first answer holds for 2.txt too, whose target is older than its source.
        int[] radios = {R.id.replace_radio_button, R.id.replace_if_older_radio_button, R.id.resume_radio_button,
                R.id.skip_radio_button};
        // Each row holds the expected contents of 1.txt and 2.txt for one choice; target 1 is
        // newer than its source and target 2 older, so only replace-if-older yields different
        // results for the two.
        String[][] expected = {{"source", "source"}, {"SOU", "source"}, {"SOUrce", "SOUrce"}, {"SOU", "SOU"}};
        for (int i = 0; i < radios.length; i++) {
            for (int n = 1; n <= 2; n++) {
                write(new File(home, "dst/" + n + ".txt"), "SOU");
                new File(home, "dst/" + n + ".txt").setLastModified(n == 1 ? time + 60000 : time - 60000);
            }
            copyAndPaste("src", "dst", R.id.local_copy_item, "1.txt", "2.txt");
            answer("1.txt", radios[i], true);
            pasted();
            assertEquals("choice " + i, expected[i][0], read(new File(home, "dst/1.txt")));
            assertEquals("choice " + i, expected[i][1], read(new File(home, "dst/2.txt")));
        }
    }

    @Test
    public void searchesBelowTheFolderOpensAHitAndFiltersAndSortsTheListing() throws Exception {
        start("logs/a/old.log", "logs/b.txt", "c.log", "zz.txt");
        menu(R.id.local_filter_item);
        Dialog filter = TestApp.dialog();
        // The filter ".log" hides the folder logs and zz.txt in home, leaving only c.log; the
        // neutral button then clears it.
        type(filter, R.id.pattern_edit_text, ".log");
        press(filter, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("c.log"), names());
        menu(R.id.local_filter_item);
        press(TestApp.dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("logs", "c.log", "zz.txt"), names());

        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString(main.getString(R.string.key_sorting_mode), SettingsManager.SORTING_MODE_SIZE_DESC).commit();
        App.getInstance().getSettings().load();
        menu(R.id.local_refresh_item);
        // Folders stay first; files go by size descending, zz.txt (6 bytes) before c.log (5
        // bytes).
        assertEquals(Arrays.asList("logs", "zz.txt", "c.log"), names());

        cd("logs");
        // The search covers everything below logs; of its files only a/old.log matches, so the
        // result list has one entry.
        menu(R.id.local_search_item);
        Dialog search = TestApp.dialog();
        type(search, R.id.pattern_edit_text, ".log");
        press(search, DialogInterface.BUTTON_POSITIVE);
        // Waits for a new dialog, the result list, distinct from the search dialog that opened it.
        TestApp.until(() -> TestApp.dialog() != search && ((AlertDialog) TestApp.dialog()).getListView().getCount() == 1);
        ((AlertDialog) TestApp.dialog()).getListView().performItemClick(null, 0, 0);
        // Tapping the hit opens the folder holding it and selects that file.
        TestApp.until(() -> local.getAdapter().hasSelection() && !local.checkBusy(false));
        assertEquals(new File(home, "logs/a").getPath(), local.getCurrentPath());
        assertEquals("old.log", local.getAdapter().getSelectedItems()[0].name());
    }

    @Test
    public void sizeOfASelectionAndShareViewEditStartIntentsWithContentUris() throws Exception {
        // The folder the page opens at first start, the Download folder: outside the device storage here.
        start(new File(App.getInstance().getSettings().getDefaultLocalDirectory()), "docs/a.txt", "b.txt");
        assertEquals(home.getPath(), local.getCurrentPath());
        assertFalse(AppUtils.isOnExternalStorage(home.getPath()));
        select("docs", "b.txt");
        menu(R.id.local_size_item);
        TestApp.until(() -> TestApp.dialog().findViewById(android.R.id.message) != null);
        // docs/a.txt holds 10 bytes and b.txt 5, giving 15 B in 2 files, and docs counts as one
        // folder.
        assertEquals("1 folder, 15 B in 2 files", message());
        press(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
        main.onBackPressed();

        select("b.txt");
        menu(R.id.local_share_item);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(contentUri(new File(home, "b.txt").getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The share intent grants read access to the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        menu(R.id.local_view_item);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(contentUri(new File(home, "b.txt").getPath()), view.getData());
        assertEquals("text/plain", view.getType());
        // The viewer reaches the file through that URI.
        try (Cursor cursor = main.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(5, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        menu(R.id.local_edit_item);
        Intent edit = started();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(contentUri(new File(home, "b.txt").getPath()), edit.getData());
        // Editing additionally grants write access.
        assertTrue((edit.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
    }

    @Test
    public void compareWithTheRemotePageSelectsTheItemsThatDiffer() throws Exception {
        server = new TestFtpServer(TestFtpServer.Mode.PLAIN).start();
        // same.txt is 4 bytes on both sides but differs in letters; diff.txt is 7 bytes remotely
        // against 8 locally ("diff.txt").
        write(new File(server.home, "same.txt"), "same");
        write(new File(server.home, "diff.txt"), "remote!");
        new File(server.home, "both").mkdirs();
        assertTrue(App.getInstance().getDbManager().insertSite(server.site()));
        start("same.txt", "diff.txt", "only.txt", "both/x", "local/x");
        write(new File(home, "same.txt"), "SAME");
        // The local listing is refreshed so it sees the rewritten same.txt.
        menu(R.id.local_refresh_item);
        connect();
        // The compare item is clicked after switching back to the local page.
        main.selectPage(1);
        menu(R.id.local_compare_item);
        List<String> selected = new ArrayList<>();
        for (DirectoryItem item : local.getAdapter().getSelectedItems()) {
            selected.add(item.name());
        }
        Collections.sort(selected);
        // same.txt, equal in length, and the folder present on both sides are not selected;
        // only.txt and the folder local exist only here.
        assertEquals(Arrays.asList("diff.txt", "local", "only.txt"), selected);
    }

    @Test
    public void synchronizedBrowsingOpensTheMatchingFolderOnTheOtherPage() throws Exception {
        server = new TestFtpServer(TestFtpServer.Mode.PLAIN).start();
        new File(server.home, "pub/inner").mkdirs();
        Site site = server.site();
        site.setSynchronizedBrowsing(true);
        // The site's local folder is home, so connecting moves the local page there from other.
        site.setLocalDirectory(home().getPath());
        assertTrue(App.getInstance().getDbManager().insertSite(site));
        start("pub/inner/x.txt", "other/y.txt");
        cd("other");
        RemoteBrowser remote = connect();
        assertEquals(home.getPath(), local.getCurrentPath());

        main.selectPage(2);
        // Opening a remote folder makes the local page follow to the folder of the same name.
        click(remote, "pub");
        assertEquals("/pub", remote.getCurrentPath());
        assertEquals(new File(home, "pub").getPath(), local.getCurrentPath());

        main.selectPage(1);
        // Browsing locally moves the remote page in turn, both down and back up.
        cd("inner");
        TestApp.until(() -> !remote.checkBusy(false));
        assertEquals("/pub/inner", remote.getCurrentPath());
        assertEquals(new File(home, "pub/inner").getPath(), local.getCurrentPath());
        cd("..");
        TestApp.until(() -> !remote.checkBusy(false));
        assertEquals("/pub", remote.getCurrentPath());
    }

    @Test
    public void manageBackupsOnTheSitesPageOpensTheBackupFolderHere() throws Exception {
        start("b.txt");
        main.selectPage(0);
        menu(R.id.sites_manage_backups_item);
        // Managing backups switches the pager to the local page, index 1.
        assertEquals(1, ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(AppUtils.getBackupDirectory(), local.getCurrentPath());
    }

    @Test
    public void pathHelpersAtTheEdges() {
        // A ".." above the root is dropped, and an empty path normalizes to the root.
        assertEquals("/b", AppUtils.normalizePath("/../b"));
        assertEquals("/a/c", AppUtils.normalizePath("a/./b/../c//"));
        assertEquals("/", AppUtils.normalizePath(""));
        assertEquals("/b", AppUtils.joinPath("/", "/b"));
        assertEquals("/", AppUtils.parentPath("/a"));
        // parentPath returns null for the root and for relative paths.
        assertNull(AppUtils.parentPath("/"));
        assertNull(AppUtils.parentPath("a/b"));
        assertEquals("b/c", AppUtils.relativePath("/a", "/a/b/c"));
        assertEquals("a", AppUtils.relativePath("/", "/a"));
        // "/ab" is not below "/a" at a segment boundary, so the path comes back unchanged.
        assertEquals("/ab", AppUtils.relativePath("/a", "/ab"));
        assertTrue(AppUtils.isCanonicalPath("/"));
        // "..b" is an ordinary name, so the path is canonical; a trailing slash, a ".." segment, a
        // double slash or a relative path make it not canonical.
        assertTrue(AppUtils.isCanonicalPath("/a/..b"));
        assertFalse(AppUtils.isCanonicalPath("/a/"));
        assertFalse(AppUtils.isCanonicalPath("/a/.."));
        assertFalse(AppUtils.isCanonicalPath("/a//b"));
        assertFalse(AppUtils.isCanonicalPath("a"));
    }

    /** Replace-if-older replaces on equal times; resume keeps a target that is not smaller; a cut keeps what is not moved. */
    @Test
    public void conflictDecisionsAtTheEdges() throws Exception {
        start("src/e.txt", "src/big.txt", "src/s.txt", "dst/e.txt", "dst/s.txt");
        // The source big.txt holds "src/big.txt" (11 bytes) while this target has 15, so resume
        // has nothing to append.
        write(new File(home, "dst/big.txt"), "a bigger target");
        write(new File(home, "dst/e.txt"), "old");
        // Equal modification times test the tie case of replace-if-older.
        new File(home, "dst/e.txt").setLastModified(new File(home, "src/e.txt").lastModified());
        copyAndPaste("src", "dst", R.id.local_cut_item, "big.txt", "e.txt", "s.txt");
        answer("big.txt", R.id.resume_radio_button, false);
        answer("e.txt", R.id.replace_if_older_radio_button, false);
        answer("s.txt", R.id.skip_radio_button, false);
        pasted();
        assertEquals("a bigger target", read(new File(home, "dst/big.txt")));
        assertEquals("src/e.txt", read(new File(home, "dst/e.txt")));
        assertEquals("dst/s.txt", read(new File(home, "dst/s.txt")));
        // After the cut only e.txt, which was moved, has left the source folder; the resumed and
        // skipped files remain there.
        assertFalse(new File(home, "src/e.txt").exists());
        assertTrue(new File(home, "src/big.txt").exists());
        assertTrue(new File(home, "src/s.txt").exists());
    }
}
