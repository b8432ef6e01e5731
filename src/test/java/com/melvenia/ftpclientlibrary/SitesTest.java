/*
 * Robolectric tests that drive the sites page and the site editor the way a user would, through
 * menu items, dialog buttons, spinners and the list's click listeners, and then check what the
 * list shows and what DbManager stored. start() seeds the database before the main screen starts,
 * and every test calls it before doing anything else. After each click the main looper is idled,
 * so dialogs, list refreshes and editor callbacks posted by the click run before the assertions.
 * Work that runs off the main thread, such as import, is waited for with TestApp.until instead.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sites page: the editor, edit, clone/delete/clear, export/import, pro protocols, file chooser, tips. */
@RunWith(RobolectricTestRunner.class)
public class SitesTest {

    /**
     * Set by start(). A test that calls start() twice, as the tips test does, works from then on
     * with the second main screen.
     */
    private MainActivity main;
    /**
     * Page 0 of the main screen's pager, looked up by the pager's fragment tag.
     */
    private SitesFragment sites;

    /** Stores the sites, then starts the main screen on the sites page. */
    private void start(Site... stored) {
        // Sites are inserted before the main screen starts, so the tests can read the list right
        // after start() without refreshing it. A failed insert fails the test here.
        for (Site site : stored) {
            assertTrue(db().insertSite(site));
        }
        main = TestApp.startMain().get();
        sites = TestApp.page(main, 0);
    }

    /**
     * The tests use the app's DbManager to seed sites and to check storage independently of what
     * the list shows.
     */
    private static DbManager db() {
        return App.getInstance().getDbManager();
    }

    /**
     * Default site on ftp.example.org with the password "secret".
     */
    private static Site site(String name) {
        return site(name, "ftp.example.org", "secret");
    }

    /**
     * Fixture with explicit FTPS on port 2121, user joe, and proxy type 3 on px.example.org:3128.
     * The edit test expects these values back in the editor fields and compares a stored site
     * field by field against this fixture.
     */
    private static Site site(String name, String host, String password) {
        return new Site(name, App.getInstance().protocolByScheme("ftpse"), host, 2121, "joe", password, "acct",
                false, "/sdcard/dl", "/pub", true, Site.TransferSecurity.REQUIRE_SECURE, false, false, "UTC", "UTF-8",
                "notes", false, "", "", false, false, false, 3, "px.example.org", 3128, "pu", "pp");
    }

    /**
     * Runs every task queued on the main looper, so work posted by a click has finished before the
     * next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the item on the main screen's menu, then idles so the page's response is visible.
     */
    private void menu(int itemId) {
        shadowOf(main).clickMenuItem(itemId);
        idle();
    }

    /** Follows the intent the sites page started to the editor. */
    private SiteEditorActivity editor() {
        // Robolectric removes the intent from the shadow's queue, so each call needs a new start
        // from the sites page.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SiteEditorActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the editor through create, start and resume with the same intent the page
        // sent, extras included.
        return Robolectric.buildActivity(SiteEditorActivity.class, intent).setup().get();
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idling after the save click lets a refusal dialog appear before message() reads it.
     */
    private static void save(SiteEditorActivity editor) {
        shadowOf(editor).clickMenuItem(R.id.site_editor_save_item);
        idle();
    }

    /**
     * Reads the body text of the latest dialog, where the validation and confirmation messages
     * appear.
     */
    private static String message() {
        return ((TextView) TestApp.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The button is one of the DialogInterface BUTTON_ constants. The click goes to the latest
     * dialog.
     */
    private static void press(int button) {
        ((AlertDialog) TestApp.dialog()).getButton(button).performClick();
        idle();
    }

    /**
     * The list view on the sites page.
     */
    private ListView list() {
        return sites.getView().findViewById(R.id.list_view);
    }

    /**
     * Reads the names through the adapter, so the result follows the order the adapter shows,
     * which is the sorted order.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            names.add(((Site) list().getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * Calls the long-click listener directly with a null view and the position used as the id as
     * well. The tests do this to select the item that the following edit, clone or delete menu
     * item acts on.
     */
    private void longPress(int position) {
        list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
        idle();
    }

    /**
     * Matches the spinner items by toString(). Idling for 100 ms lets the spinner's selection
     * callback run, which fills in a default proxy port. If no item matches, it throws an
     * AssertionError that names the item.
     */
    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return;
            }
        }
        throw new AssertionError(item);
    }

    /**
     * The editor checks fields in a fixed order: name, host, port in 1..65535 (70000 is refused),
     * a local folder without "..", then a remote folder without a trailing slash. Each refusal
     * leaves the database empty.
     */
    @Test
    public void addSiteRefusesBadFieldsAndDuplicateNames() {
        start();
        menu(R.id.sites_new_site_item);
        SiteEditorActivity editor = editor();
        save(editor);
        assertEquals(editor.getString(R.string.name_invalid), message());
        type(editor, R.id.name_edit_text, "Home");
        save(editor);
        assertEquals(editor.getString(R.string.host_invalid), message());
        type(editor, R.id.host_edit_text, "ftp.example.org");
        type(editor, R.id.port_edit_text, "70000");
        save(editor);
        assertEquals(editor.getString(R.string.port_invalid_d_d, 1, 65535), message());
        type(editor, R.id.port_edit_text, "2121");
        type(editor, R.id.local_directory_edit_text, "/sdcard/../dl");
        save(editor);
        assertEquals(editor.getString(R.string.invalid_local_directory), message());
        type(editor, R.id.local_directory_edit_text, "/sdcard/dl");
        type(editor, R.id.remote_directory_edit_text, "/pub/");
        save(editor);
        assertEquals(editor.getString(R.string.invalid_remote_directory), message());
        assertEquals(0, db().getSites().length);

        type(editor, R.id.remote_directory_edit_text, "/pub");
        type(editor, R.id.user_edit_text, "joe");
        type(editor, R.id.password_edit_text, "secret");
        // Choosing SOCKS5 fills in port 1080 by itself. The stored site records this as proxy type
        // 2.
        select((Spinner) editor.findViewById(R.id.proxy_type_spinner), "SOCKS5");
        assertEquals("1080", text(editor, R.id.proxy_port_edit_text));
        type(editor, R.id.proxy_host_edit_text, "proxy.example.org");
        type(editor, R.id.proxy_user_edit_text, "px");
        type(editor, R.id.proxy_password_edit_text, "pxpw");
        save(editor);
        assertTrue(editor.isFinishing());
        assertEquals(Arrays.asList("Home"), names());

        Site home = db().getSite("Home");
        assertEquals("ftp.example.org", home.getHost());
        assertEquals(2121, home.getPort());
        assertEquals("joe", home.getUser());
        assertEquals("secret", home.getPassword());
        assertEquals("/sdcard/dl", home.getLocalDirectory());
        assertEquals("/pub", home.getRemoteDirectory());
        assertEquals(2, home.getProxyType());
        assertEquals("proxy.example.org", home.getProxyHost());
        assertEquals(1080, home.getProxyPort());
        assertEquals("px", home.getProxyUser());
        assertEquals("pxpw", home.getProxyPassword());

        // A second site named "Home" is refused with cannot_save_site. The editor stays open and
        // the stored host stays unchanged.
        menu(R.id.sites_new_site_item);
        SiteEditorActivity again = editor();
        type(again, R.id.name_edit_text, "Home");
        type(again, R.id.host_edit_text, "other.example.org");
        save(again);
        assertEquals(again.getString(R.string.cannot_save_site), message());
        assertFalse(again.isFinishing());
        assertEquals("ftp.example.org", db().getSite("Home").getHost());
    }

    /**
     * The editor opens filled from the stored site, with the password shown in plain text, and the
     * rename replaces the old entry.
     */
    @Test
    public void editedSiteShowsAndPersistsWithItsPasswordEncrypted() {
        start(site("Work"));
        longPress(0);
        menu(R.id.sites_edit_item);
        SiteEditorActivity editor = editor();
        assertEquals("Work", text(editor, R.id.name_edit_text));
        assertEquals("secret", text(editor, R.id.password_edit_text));
        assertEquals("2121", text(editor, R.id.port_edit_text));
        assertEquals("3128", text(editor, R.id.proxy_port_edit_text));
        type(editor, R.id.name_edit_text, "Office");
        type(editor, R.id.host_edit_text, "office.example.org");
        type(editor, R.id.password_edit_text, "n3w pass");
        save(editor);
        assertTrue(editor.isFinishing());
        assertEquals(Arrays.asList("Office"), names());
        // The list line reads user@host:port followed by the protocol name in brackets.
        assertEquals("joe@office.example.org:2121 (" + main.getString(R.string.ftps_explicit) + ")", ((TextView) list().getAdapter().getView(0, null, list())
                .findViewById(R.id.description_text_view)).getText().toString());

        // Opens the app's database file read-only and bypasses DbManager, to see the raw password
        // column. It must be non-empty and must differ from the typed password.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("main.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = raw.rawQuery("SELECT password FROM sites WHERE name = ?", new String[] {"Office"});
        assertTrue(cursor.moveToFirst());
        assertFalse(cursor.getString(0).isEmpty());
        assertNotEquals("n3w pass", cursor.getString(0));
        cursor.close();
        raw.close();
        // Reading back through DbManager gives the plain password again and keeps every field that
        // was not edited.
        assertEquals(site("Office", "office.example.org", "n3w pass"), db().getSite("Office"));
    }

    /**
     * One flow in order: clone A to C, delete A, then delete B and C together, then clear all.
     */
    @Test
    public void cloneDeleteOneAndSeveralAndClearAll() {
        start(site("A"), site("B"), site("D"));
        longPress(0);
        menu(R.id.sites_clone_item);
        EditText name = TestApp.dialog().findViewById(R.id.edit_text);
        assertEquals("A" + main.getString(R.string.clone_suffix), name.getText().toString());
        name.setText("B");
        // While the clone name equals an existing site (B), the OK button is disabled.
        assertFalse(((AlertDialog) TestApp.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("C");
        press(DialogInterface.BUTTON_POSITIVE);
        // The clone is placed in sorted position, between B and D.
        assertEquals(Arrays.asList("A", "B", "C", "D"), names());
        Site clone = db().getSite("C");
        // After its name is set back to A, the clone equals A, which shows that every other field
        // was copied.
        clone.setName("A");
        assertEquals(db().getSite("A"), clone);

        longPress(0);
        menu(R.id.sites_delete_item);
        assertEquals(main.getString(R.string.confirm_delete_site_d), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("B", "C", "D"), names());

        longPress(0);
        // The tap after the long press adds position 1 to the selection, so the confirmation names
        // a count of 2.
        list().performItemClick(null, 1, 1);
        menu(R.id.sites_delete_item);
        assertEquals(main.getString(R.string.confirm_delete_sites_d, 2), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("D"), names());
        assertEquals(1, db().getSites().length);

        // Clearing all empties both the list and the table.
        menu(R.id.sites_clear_item);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, names().size());
        assertEquals(0, db().getSites().length);
    }

    @Test
    public void exportedSitesImportBackIntoAnEmptyList() {
        // The fields hold backslashes and newlines. "/sdcard/a\\n" is a literal backslash followed
        // by n, so the round trip must keep it apart from a real newline.
        Site odd = site("Back\\slash");
        odd.setPassword("pa\\ss\nword");
        odd.setLocalDirectory("/sdcard/a\\n");
        // A second site with most flags set the other way, another time zone and charset, and
        // notes that end in CR and a backslash.
        Site notes = new Site("Notes", odd.getProtocol(), "h", 990, "", "", "", true, "", "", false,
                Site.TransferSecurity.REQUIRE_SECURE, true, true, "Europe/Paris", "ISO-8859-1", "line 1\nline 2\r\\",
                true, "/key", "dom", true, false, true, 3, "proxy", 8080, "pu", "pp");
        start(odd, notes);
        Site[] before = db().getSites();
        menu(R.id.sites_export_item);
        press(DialogInterface.BUTTON_POSITIVE);
        // Exporting with the default name writes exactly one file under .ftpclient/backup in
        // external storage.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), ".ftpclient/backup").listFiles().length);

        // The table is emptied directly, so the import must bring back both sites.
        db().deleteSites();
        menu(R.id.sites_import_item);
        ((AlertDialog) TestApp.dialog()).getListView().performItemClick(null, 0, 0);
        TestApp.until(() -> !sites.checkBusy(false));
        assertEquals(Arrays.asList("Back\\slash", "Notes"), names());
        // Every imported site equals the site stored before export.
        assertEquals(Arrays.asList(before), Arrays.asList(db().getSites()));
    }

    /**
     * For each of sftp, smb and webdav, choosing the protocol shows the pro_feature dialog. OK on
     * that dialog opens the store link with ACTION_VIEW.
     */
    @Test
    public void protocolsWithoutAClientOfferTheProVersion() {
        start();
        for (String scheme : new String[] {"sftp", "smb", "webdav"}) {
            menu(R.id.sites_new_site_item);
            SiteEditorActivity editor = editor();
            select((Spinner) editor.findViewById(R.id.protocol_spinner), App.getInstance().protocolByScheme(scheme).getDisplayName());
            assertEquals(editor.getString(R.string.pro_feature), message());
            press(DialogInterface.BUTTON_POSITIVE);
            Intent store = shadowOf(editor).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(editor.getString(R.string.store_uri), store.getDataString());
        }
    }

    /**
     * Opens the item with the given name in the file chooser dialog: tapping a folder goes into
     * it, and tapping a file picks it. It throws an AssertionError if no such item is listed.
     */
    private static void choose(String name) {
        ListView items = TestApp.dialog().findViewById(R.id.list_view);
        for (int i = 0; i < items.getCount(); i++) {
            if (((DirectoryItem) items.getItemAtPosition(i)).name().equals(name)) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Builds keys/id_rsa and mirror/docs in external storage before the page starts.
     */
    @Test
    public void fileChooserPicksAPrivateKeyAndALocalFolder() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        assertTrue(new File(storage, "keys").mkdirs());
        assertTrue(new File(storage, "keys/id_rsa").createNewFile());
        assertTrue(new File(storage, "mirror/docs").mkdirs());
        start();
        menu(R.id.sites_new_site_item);
        SiteEditorActivity editor = editor();
        select((Spinner) editor.findViewById(R.id.protocol_spinner), App.getInstance().protocolByScheme("sftp").getDisplayName());
        // Dismisses the pro-version prompt that choosing sftp shows, and stays in the editor.
        press(DialogInterface.BUTTON_NEGATIVE);

        editor.findViewById(R.id.private_key_button).performClick();
        idle();
        choose("keys");
        choose("id_rsa");
        // Picking the file puts its full path into the private key field.
        assertEquals(new File(storage, "keys/id_rsa").getPath(), text(editor, R.id.private_key_edit_text));

        editor.findViewById(R.id.local_directory_button).performClick();
        idle();
        choose("mirror");
        choose("docs");
        // In the folder chooser, OK picks the folder that is open, here mirror/docs.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(new File(storage, "mirror/docs").getPath(), text(editor, R.id.local_directory_edit_text));
    }

    /** The tip on screen, or null. */
    private ShowcaseView tip() {
        // Searches the activity's content view for a ShowcaseView that is showing.
        ViewGroup content = main.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ShowcaseView && ((ShowcaseView) content.getChildAt(i)).isShowing()) {
                return (ShowcaseView) content.getChildAt(i);
            }
        }
        return null;
    }

    /** Lets the delayed tip post and place itself, then checks it sits over the target's centre. */
    private ShowcaseView tipOver(View target) {
        // Waits one second so the delayed tip can post and place itself. The expected centre is
        // the target's window position plus half its width and height.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShowcaseView tip = tip();
        assertNotNull(tip);
        int[] at = new int[2];
        target.getLocationInWindow(at);
        assertEquals(at[0] + target.getWidth() / 2, tip.getShowcaseX());
        assertEquals(at[1] + target.getHeight() / 2, tip.getShowcaseY());
        return tip;
    }

    /**
     * Window focus starts the tips. The first points at the toolbar's second child, and dismissing
     * it brings up the tip over the new-site item. Once both are dismissed, no further tip shows.
     */
    @Test
    public void sitesTipsShowOverTheirTargetsOnceAndNotAgain() {
        start();
        main.onWindowFocusChanged(true);
        ShowcaseView menuTip = tipOver(((Toolbar) main.findViewById(R.id.toolbar)).getChildAt(1));
        menuTip.findViewById(R.id.showcase_button).performClick();
        ShowcaseView newSiteTip = tipOver(main.findViewById(R.id.sites_new_site_item));
        newSiteTip.findViewById(R.id.showcase_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(tip());

        // A fresh main screen shows no tip, so tips already dismissed are not shown again.
        start();
        main.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(tip());
    }

    /**
     * An editor left untouched closes on back without asking.
     */
    @Test
    public void editorRefusesSpacedNamesSyncWithoutFoldersAndProxiesWithoutHostOrPortAndAsksOnBack() {
        start();
        menu(R.id.sites_new_site_item);
        SiteEditorActivity untouched = editor();
        untouched.onBackPressed();
        assertTrue(untouched.isFinishing());

        menu(R.id.sites_new_site_item);
        SiteEditorActivity editor = editor();
        // A trailing space makes the name invalid.
        type(editor, R.id.name_edit_text, "Home ");
        type(editor, R.id.host_edit_text, "ftp.example.org");
        save(editor);
        assertEquals(editor.getString(R.string.name_invalid), message());
        type(editor, R.id.name_edit_text, "Home");
        ((CheckBox) editor.findViewById(R.id.synchronized_browsing_check_box)).setChecked(true);
        type(editor, R.id.local_directory_edit_text, "/sdcard/dl");
        save(editor);
        assertEquals(editor.getString(R.string.cannot_enable_synchronized_browsing), message());
        ((CheckBox) editor.findViewById(R.id.synchronized_browsing_check_box)).setChecked(false);
        // Choosing HTTP fills in port 80. With no proxy host the save is refused with
        // host_invalid, and port 0 is refused with the 1..65535 message.
        select((Spinner) editor.findViewById(R.id.proxy_type_spinner), "HTTP");
        assertEquals("80", text(editor, R.id.proxy_port_edit_text));
        save(editor);
        assertEquals(editor.getString(R.string.host_invalid), message());
        type(editor, R.id.proxy_host_edit_text, "proxy.example.org");
        type(editor, R.id.proxy_port_edit_text, "0");
        save(editor);
        assertEquals(editor.getString(R.string.port_invalid_d_d, 1, 65535), message());
        // Switching the proxy back to None leaves a valid form. Nothing has been saved yet.
        select((Spinner) editor.findViewById(R.id.proxy_type_spinner), "None");
        assertEquals(0, db().getSites().length);

        // Going back after changes asks save_changes_q, and OK saves. The stored proxy type and
        // port are both 0, so None clears the port that HTTP had filled in.
        editor.onBackPressed();
        idle();
        assertEquals(editor.getString(R.string.save_changes_q), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertEquals(Arrays.asList("Home"), names());
        assertEquals(0, db().getSite("Home").getProxyType());
        assertEquals(0, db().getSite("Home").getProxyPort());
    }

    /**
     * The sort ignores case and compares runs of digits as numbers: site1 < Site2 < site10. x9y
     * comes before x0010y because 9 < 10, even with leading zeros.
     */
    @Test
    public void siteListSortsNamesNaturally() {
        start(site("site10"), site("Site2"), site("b"), site("x0010y"), site("site1"), site("x9y"));
        assertEquals(Arrays.asList("b", "site1", "Site2", "site10", "x9y", "x0010y"), names());
    }

    /**
     * Import with no backup says "There is nothing in ...". An export name containing a slash
     * disables OK.
     */
    @Test
    public void importNeedsABackupSkipsNamesInUseAndSaysHowManyCameIn() {
        start(site("A"), site("B"));
        menu(R.id.sites_import_item);
        assertTrue(message(), message().startsWith("There is nothing in "));
        menu(R.id.sites_export_item);
        EditText name = TestApp.dialog().findViewById(R.id.edit_text);
        name.setText("a/b");
        assertFalse(((AlertDialog) TestApp.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("sites.txt");
        press(DialogInterface.BUTTON_POSITIVE);

        // With B deleted, importing sites.txt skips A, whose name is in use, and brings B back.
        // The snackbar reports "Imported 1 of 2 sites.".
        db().deleteSite("B");
        menu(R.id.sites_import_item);
        ((AlertDialog) TestApp.dialog()).getListView().performItemClick(null, 0, 0);
        TestApp.until(() -> main.findViewById(R.id.snackbar_text) != null
                && "Imported 1 of 2 sites.".equals(text(main, R.id.snackbar_text)));
        TestApp.until(() -> names().size() == 2);
    }
}
