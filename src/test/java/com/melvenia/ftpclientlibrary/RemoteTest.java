/*
 * Runs the remote page under Robolectric against a local test FTP server. It checks login failure
 * and the password prompt, folder navigation with path history and refresh, sorting, filtering,
 * tree search, disconnect and reconnect, the log page, and a new site built from the session. The
 * UI tests act through helpers of the RemoteSession superclass and then read the page's current
 * path and listed names. setSorting writes the sorting preferences and reloads App's settings,
 * which are what the sorting reads. The last two tests call DirectoryItemComparator and the filter
 * classes directly on hand-built items.
 */
package com.melvenia.ftpclientlibrary;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The remote page: connect from the sites page, browse, refresh, sort, filter, search, log. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest extends RemoteSession {
    /** Stores the sorting settings as the settings screen does. */
    static void setSorting(int mode, boolean foldersFirst, boolean natural) {
        // The mode argument is a string resource id, and its text is stored as the preference
        // value, just as a list preference stores its entry value.
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the values are in preferences before load() reads them
        // on the next statement.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.key_sorting_mode), context.getString(mode))
                .putBoolean(context.getString(R.string.key_sort_folders_before_files), foldersFirst)
                .putBoolean(context.getString(R.string.key_natural_sorting), natural).commit();
        // Reloads App's shared settings so that anything sorting after this call sees the new
        // values.
        App.getInstance().getSettings().load();
    }

    /** Leaves the main screen for the settings screen, changes the sorting there and comes back. */
    void sortBy(int mode, boolean foldersFirst, boolean natural) {
        // Stopping and then restarting the activity runs the same path as returning from the
        // settings screen, so the page sorts again with the new settings; idle() lets the posted
        // listing work finish.
        controller.pause().stop();
        setSorting(mode, foldersFirst, natural);
        controller.restart().start().resume();
        idle();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void connectsFromTheSitesPageRefusesAWrongPasswordAndAsksWhenTheSiteSaysSo() throws Exception {
        serve("pub/guide.txt", "readme.txt");
        // The first site sends a wrong password, so the server answers with reply code 530. The
        // second site, "ask", is stored with an empty password and /pub as its remote folder.
        start(server.site(TestFtpServer.USER, "wrong", true, 0, 0, "", ""), new Site("ask", App.getInstance().protocolByScheme("ftp"),
                "127.0.0.1", server.getPort(), "user", "", "", true, "", "/pub", true, Site.TransferSecurity.PREFER_SECURE,
                false, false, "UTC", "UTF-8", "", false, "", "", false, false, false, false, 0, "", 0, "", ""));
        tapSite("test");
        // Waits until the 530 reply shows up in the dialog message, which must begin with the
        // login-failed text.
        TestApp.until(() -> message().contains("530"));
        assertTrue(message(), message().startsWith(main.getString(R.string.login_failed)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(!remote.isConnected());

        tapSite("ask");
        // The password prompt opens empty, because the site stores no password.
        assertEquals("", ((TextView) TestApp.dialog().findViewById(R.id.password_edit_text)).getText().toString());
        type(R.id.password_edit_text, TestFtpServer.PASSWORD);
        press(DialogInterface.BUTTON_POSITIVE);
        ready();
        // Page 2 of the pager is the remote page. A successful login switches to it and opens the
        // site's folder.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("/pub", remote.getCurrentPath());
        assertEquals(list("guide.txt"), names());
        // The password typed in the prompt is the one the server received.
        assertTrue(server.commands.contains("PASS secret"));
    }

    @Test
    public void opensAFolderGoesUpPicksAPathFromTheHistoryAndRefreshes() throws Exception {
        connect("pub/docs/guide.txt", "readme.txt");
        tapItem("pub");
        assertEquals("/pub", remote.getCurrentPath());
        assertEquals(list("docs"), names());
        tapItem("docs");
        assertEquals(list("guide.txt"), names());
        remote.getView().findViewById(R.id.parentFolderButton).performClick();
        done();
        assertEquals("/pub", remote.getCurrentPath());
        assertEquals(list("docs"), names());

        remote.getView().findViewById(R.id.pathButton).performClick();
        idle();
        // The history lists paths most recent first and shows each path once: the visits /, /pub,
        // /pub/docs, /pub give /pub, /pub/docs, /.
        assertEquals(list("/pub", "/pub/docs", "/"), dialogItems());
        // Position 2 picks "/".
        dialogList().performItemClick(null, 2, 2);
        idle();
        done();
        assertEquals("/", remote.getCurrentPath());
        assertEquals(list("pub", "readme.txt"), names());

        // A file created on the server after the listing shows up only after a refresh, sorted
        // between the folder and readme.txt.
        Files.write(new File(server.home, "new.txt").toPath(), new byte[1]);
        menu(R.id.remote_refresh_item);
        done();
        assertEquals(list("pub", "new.txt", "readme.txt"), names());
    }

    @Test
    public void sortsByNameSizeAndDateWithFoldersFirstAndNaturalOrderOnAndOff() throws Exception {
        serve("b/x9", "b/x10");
        long now = System.currentTimeMillis();
        String[] files = {"c.txt", "a10.txt", "a9.txt"};
        for (int i = 0; i < files.length; i++) {
            File file = new File(server.home, files[i]);
            // Sizes come out as 1, 11 and 21 bytes for c.txt, a10.txt and a9.txt.
            Files.write(file.toPath(), new byte[1 + 10 * i]);
            // Ages come out as 3, 2 and 1 days, so a9.txt is the newest and c.txt the oldest file.
            assertTrue(file.setLastModified(now - (3 - i) * 86400000L));
        }
        // The folder b is the oldest item, at 5 days.
        assertTrue(new File(server.home, "b").setLastModified(now - 5 * 86400000L));
        open();
        // The default order puts folders first and uses natural order, so a9.txt comes before
        // a10.txt.
        assertEquals(list("b", "a9.txt", "a10.txt", "c.txt"), names());
        tapItem("b");
        assertEquals(list("x9", "x10"), names());
        sortBy(R.string.sorting_mode_name_asc, true, false);
        // With natural order off, x10 sorts before x9 because the character '1' is less than '9'.
        assertEquals(list("x10", "x9"), names());
        remote.getView().findViewById(R.id.parentFolderButton).performClick();
        done();
        assertEquals(list("b", "a10.txt", "a9.txt", "c.txt"), names());
        sortBy(R.string.sorting_mode_name_desc, false, true);
        // Descending by name without folders first, the folder b falls between c.txt and a10.txt.
        assertEquals(list("c.txt", "b", "a10.txt", "a9.txt"), names());
        sortBy(R.string.sorting_mode_size_asc, true, true);
        // By size ascending, the folder comes first and the files follow at 1, 11 and 21 bytes.
        assertEquals(list("b", "c.txt", "a10.txt", "a9.txt"), names());
        sortBy(R.string.sorting_mode_last_modified_desc, false, true);
        // Newest first without folders first: a9.txt (1 day), a10.txt, c.txt, and the 5-day-old
        // folder b comes last.
        assertEquals(list("a9.txt", "a10.txt", "c.txt", "b"), names());
    }

    @Test
    public void filtersByPatternModeAndItemTypeInvertedAndClears() throws Exception {
        connect("docs/", "notes.txt", "photo.jpg", "todo.txt");
        menu(R.id.remote_filter_item);
        // With EQUALS, "*.TXT" is matched as a wildcard over the whole name and without regard to
        // case, which keeps both .txt files.
        type(R.id.pattern_edit_text, "*.TXT");
        ((Spinner) TestApp.dialog().findViewById(R.id.pattern_type_spinner)).setSelection(MatchMode.EQUALS.ordinal());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(list("notes.txt", "todo.txt"), names());
        assertEquals(View.VISIBLE, remote.getView().findViewById(R.id.filter_indicator_image_view).getVisibility());

        menu(R.id.remote_filter_item);
        // The filter dialog reopens with the last pattern that was applied.
        assertEquals("*.TXT", ((TextView) TestApp.dialog().findViewById(R.id.pattern_edit_text)).getText().toString());
        type(R.id.pattern_edit_text, "no");
        ((Spinner) TestApp.dialog().findViewById(R.id.pattern_type_spinner)).setSelection(MatchMode.STARTS_WITH.ordinal());
        ((Spinner) TestApp.dialog().findViewById(R.id.item_type_spinner)).setSelection(ObjectType.FILES.ordinal());
        TestApp.dialog().findViewById(R.id.invert_pattern_check_box).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(list("photo.jpg", "todo.txt"), names());

        menu(R.id.remote_filter_item);
        // The neutral button clears the filter, so every item comes back and the indicator is
        // hidden.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(list("docs", "notes.txt", "photo.jpg", "todo.txt"), names());
        assertEquals(View.GONE, remote.getView().findViewById(R.id.filter_indicator_image_view).getVisibility());
    }

    @Test
    public void searchesTheTreeAndLandsOnThePickedHit() throws Exception {
        connect("a/b/Report.txt", "a/reports/", "a/other.txt", "zeta.txt");
        menu(R.id.remote_search_item);
        // With FILES, "report" finds Report.txt despite the case difference and skips the folder
        // a/reports.
        type(R.id.pattern_edit_text, "report");
        ((Spinner) TestApp.dialog().findViewById(R.id.item_type_spinner)).setSelection(ObjectType.FILES.ordinal());
        press(DialogInterface.BUTTON_POSITIVE);
        // The results dialog has no pattern field. The wait ends once it has replaced the search
        // form, holds at least one hit and the page is no longer busy.
        TestApp.until(() -> TestApp.dialog() != null && TestApp.dialog().findViewById(R.id.pattern_edit_text) == null
                && dialogList().getAdapter().getCount() > 0 && !remote.checkBusy(false));
        assertEquals(list("/a/b/Report.txt"), dialogItems());
        dialogList().performItemClick(null, 0, 0);
        // Picking a hit opens the folder that holds it and selects the file there.
        TestApp.until(() -> "/a/b".equals(remote.getCurrentPath()) && !remote.checkBusy(false));
        assertEquals(list("Report.txt"), names(remote.getAdapter().getSelectedItems()));
    }

    @Test
    public void disconnectsAndReconnectsAfterTheConnectionIsLost() throws Exception {
        connect("pub/readme.txt");
        tapItem("pub");
        menu(R.id.remote_disconnect_item);
        done();
        assertFalse(remote.isConnected());
        // Disconnecting sends QUIT to the server.
        assertTrue(server.commands.contains("QUIT"));
        menu(R.id.remote_reconnect_item);
        ready();

        // With the server stopped, the refresh fails with the client-error dialog and a
        // lost-connection message.
        server.stop();
        menu(R.id.remote_refresh_item);
        TestApp.until(() -> message().equals(main.getString(R.string.client_error)));
        assertEquals("The connection to the server was lost.", message());
        assertFalse(remote.isConnected());
        server.start();
        // After the server is back, the positive button reconnects and returns to /pub, the folder
        // that was open when the link dropped.
        press(DialogInterface.BUTTON_POSITIVE);
        ready();
        assertEquals("/pub", remote.getCurrentPath());
        assertEquals(list("readme.txt"), names());
    }

    @Test
    public void theLogPageShowsTheSessionsCommandsAndReplies() throws Exception {
        connect("readme.txt");
        // Page 4 holds the session log as a ListView.
        ListView log = (ListView) ((ConnectionOptions) TestApp.page(main, 4)).getView();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < log.getAdapter().getCount(); i++) {
            lines.add(log.getAdapter().getItem(i).toString());
        }
        // The log holds both the commands sent and the server's replies.
        assertTrue(lines.toString(), lines.contains("USER user"));
        assertTrue(lines.toString(), lines.contains("230 User logged in, proceed."));
        assertTrue(lines.toString(), lines.contains("MLSD"));
    }

    @Test
    public void newSiteFromTheSessionFillsTheEditorWithBothCurrentFolders() throws Exception {
        connect("pub/");
        tapItem("pub");
        // Records the local page's folder before switching to the sites page, so it can be
        // compared with what the editor shows.
        String local = ((LocalBrowser) TestApp.page(main, 1)).getCurrentPath();
        main.selectPage(0);
        idle();
        menu(R.id.sites_new_from_session_item);
        // The menu item starts the site editor; building it from that same intent shows the values
        // it is filled with.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SiteEditorActivity editor = Robolectric.buildActivity(SiteEditorActivity.class, intent).setup().get();
        // The name stays empty, while host, port, user and both folders come from the running
        // session.
        assertEquals("", text(editor, R.id.name_edit_text));
        assertEquals("127.0.0.1", text(editor, R.id.host_edit_text));
        assertEquals(String.valueOf(server.getPort()), text(editor, R.id.port_edit_text));
        assertEquals(TestFtpServer.USER, text(editor, R.id.user_edit_text));
        assertEquals("/pub", text(editor, R.id.remote_directory_edit_text));
        assertEquals(local, text(editor, R.id.local_directory_edit_text));
    }

    static DirectoryItem item(DirectoryItem.ItemKind kind, String name, Long time, Long size) {
        // Only kind, name, time and size matter to the comparator and filters tested here; the
        // other three fields are null.
        return new DirectoryItem(kind, name, time, size, null, null, null);
    }

    static List<String> sorted(int mode, boolean foldersFirst, boolean natural, DirectoryItem... items) {
        setSorting(mode, foldersFirst, natural);
        // Sorts a copy, so every call starts from the same input order.
        DirectoryItem[] copy = items.clone();
        Arrays.sort(copy, new DirectoryItemComparator());
        return names(copy);
    }

    @Test
    public void comparatorSortsUnknownSizesAndTimesFirstAscendingAndKeepsFolderLinksWithFolders() {
        DirectoryItem[] items = {
                item(DirectoryItem.ItemKind.FILE, "b2", 1000L, 300L), item(DirectoryItem.ItemKind.DIRECTORY, "Zed", 5000L, null),
                item(DirectoryItem.ItemKind.FILE_LINK, "a", null, null), item(DirectoryItem.ItemKind.FILE, "B10", 3000L, 20L),
                item(DirectoryItem.ItemKind.DIRECTORY_LINK, "alpha", null, null)};
        // Folders and folder links come first, alpha before Zed by name without regard to case.
        // Then files, where natural order puts b2 before B10.
        assertEquals(list("alpha", "Zed", "a", "b2", "B10"), sorted(R.string.sorting_mode_name_asc, true, true, items));
        // Without natural order, B10 precedes b2 because '1' is less than '2', and the folder Zed
        // sorts among the files by name.
        assertEquals(list("a", "alpha", "B10", "b2", "Zed"), sorted(R.string.sorting_mode_name_asc, false, false, items));
        assertEquals(list("Zed", "alpha", "B10", "b2", "a"), sorted(R.string.sorting_mode_name_desc, true, true, items));
        // By size ascending, the items with no size (a, alpha, Zed) come first in name order, then
        // sizes 20 and 300.
        assertEquals(list("a", "alpha", "Zed", "B10", "b2"), sorted(R.string.sorting_mode_size_asc, false, true, items));
        // By size descending, the items with no size go last but keep their ascending name order.
        assertEquals(list("b2", "B10", "a", "alpha", "Zed"), sorted(R.string.sorting_mode_size_desc, false, true, items));
        // By time ascending within each group: alpha (no time) comes before Zed (5000), then a (no
        // time), b2 (1000) and B10 (3000).
        assertEquals(list("alpha", "Zed", "a", "b2", "B10"), sorted(R.string.sorting_mode_last_modified_asc, true, true, items));
        assertEquals(list("Zed", "alpha", "B10", "b2", "a"), sorted(R.string.sorting_mode_last_modified_desc, true, true, items));
    }

    static List<String> accepted(ItemFilter filter) {
        // Tries the same three items each time, a folder Docs, a file notes.TXT and a file link
        // docs.lnk, and returns the accepted names in that order.
        List<String> names = new ArrayList<>();
        for (DirectoryItem item : new DirectoryItem[]{item(DirectoryItem.ItemKind.DIRECTORY, "Docs", null, null),
                item(DirectoryItem.ItemKind.FILE, "notes.TXT", null, 1L), item(DirectoryItem.ItemKind.FILE_LINK, "docs.lnk", null, 1L)}) {
            if (filter.accept(item)) {
                names.add(item.name());
            }
        }
        return names;
    }

    @Test
    public void filtersMatchByModeCaseItemTypeAndInversion() {
        // CONTAINS ignores case by default and accepts Docs and docs.lnk. With the first flag set,
        // Docs is dropped, so the match then respects case.
        assertEquals(list("Docs", "docs.lnk"), accepted(new BrowserFilter("doc", MatchMode.CONTAINS, ObjectType.ANY, false, false, false, false)));
        assertEquals(list("docs.lnk"), accepted(new BrowserFilter("doc", MatchMode.CONTAINS, ObjectType.ANY, true, false, false, false)));
        assertEquals(list("notes.TXT"), accepted(new BrowserFilter("NO", MatchMode.STARTS_WITH, ObjectType.ANY, false, false, false, false)));
        assertEquals(list("notes.TXT"), accepted(new BrowserFilter(".txt", MatchMode.ENDS_WITH, ObjectType.ANY, false, false, false, false)));
        // "doc?" with EQUALS is a wildcard pattern in which ? matches exactly one character.
        assertEquals(list("Docs"), accepted(new BrowserFilter("doc?", MatchMode.EQUALS, ObjectType.ANY, false, false, false, false)));
        assertEquals(list("Docs"), accepted(new BrowserFilter("^D.*s$", MatchMode.REGULAR_EXPRESSION, ObjectType.ANY, true, false, false, false)));
        // With FOLDERS and the second flag, nothing is accepted; adding the third flag accepts the
        // two items that are not folders.
        assertEquals(list(), accepted(new BrowserFilter("d", MatchMode.CONTAINS, ObjectType.FOLDERS, false, true, false, false)));
        assertEquals(list("notes.TXT", "docs.lnk"), accepted(new BrowserFilter("d", MatchMode.CONTAINS, ObjectType.FOLDERS, false, true, true, false)));
        assertEquals(list("docs.lnk"), accepted(new BrowserFilter("s", MatchMode.CONTAINS, ObjectType.LINKS, false, false, false, false)));
        // With the last flag set, all three items pass even though none of them contains "x".
        assertEquals(list("Docs", "notes.TXT", "docs.lnk"), accepted(new BrowserFilter("x", MatchMode.CONTAINS, ObjectType.FILES, false, false, false, true)));

        // For SearchFilter, FILES accepts the file link docs.lnk. Setting its flag makes "*.txt"
        // reject notes.TXT, so case must then match.
        assertEquals(list("docs.lnk"), accepted(new SearchFilter("DOC", MatchMode.CONTAINS, ObjectType.FILES, false)));
        assertEquals(list("notes.TXT"), accepted(new SearchFilter("*.txt", MatchMode.EQUALS, ObjectType.ANY, false)));
        assertEquals(list(), accepted(new SearchFilter("*.txt", MatchMode.EQUALS, ObjectType.ANY, true)));
        assertEquals(list("Docs"), accepted(new SearchFilter("s", MatchMode.ENDS_WITH, ObjectType.FOLDERS, false)));
        assertEquals(list("docs.lnk"), accepted(new SearchFilter("d", MatchMode.STARTS_WITH, ObjectType.LINKS, true)));
    }
}
