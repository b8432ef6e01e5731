/*
 * Shared base for the remote tests. It holds the FTP server, the main activity's controller and
 * its remote page, and gives steps to serve files, store a site, connect and wait, plus helpers
 * for menus and dialogs. A test usually calls serve(), then open() or connect(). Every dialog
 * helper acts on the dialog TestApp.dialog() returns as the latest one. The After hook stops
 * whatever server the field holds at the end.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen connected to a TestFtpServer from the sites page, and ways to drive its remote page. */
public abstract class RemoteSession {
    /**
     * Set by serve(); subclasses may replace it with their own server.
     */
    TestFtpServer server;
    ActivityController<MainActivity> controller;
    MainActivity main;
    RemoteBrowser remote;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the server with the given files ("dir/" makes a folder). */
    void serve(String... files) throws Exception {
        server = new TestFtpServer(TestFtpServer.Mode.PLAIN).start();
        for (String name : files) {
            File file = new File(server.home, name);
            // Parent folders are made first, so nested names such as "dir/sub/deep.txt" work.
            file.getParentFile().mkdirs();
            if (name.endsWith("/")) {
                file.mkdirs();
            } else {
                // Each file holds its own name as UTF-8 text; "dir/b.txt" contains the text
                // "dir/b.txt".
                Files.write(file.toPath(), name.getBytes("UTF-8"));
            }
        }
    }

    /** Stores the sites and starts the main screen. */
    void start(Site... sites) {
        for (Site site : sites) {
            // Fails the test if the site cannot be stored.
            assertTrue(App.getInstance().getDbManager().insertSite(site));
        }
        controller = TestApp.startMain();
        main = controller.get();
        // Page 2 of the main screen is the remote page.
        remote = TestApp.page(main, 2);
    }

    /** Taps the site of that name on the sites page. */
    void tapSite(String name) {
        ListView list = ((SitesFragment) TestApp.page(main, 0)).getView().findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Site) list.getAdapter().getItem(i)).getName().equals(name)) {
                // Clicks with the position also used as the id.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Fails with the name when no site matches.
        throw new AssertionError(name);
    }

    /** Serves the files, connects to the server's site from the sites page and waits for the listing. */
    void connect(String... files) throws Exception {
        serve(files);
        open();
    }

    void open() {
        // Uses the server's own site, which must be named "test" for tapSite() to find it.
        start(server.site());
        tapSite("test");
        ready();
    }

    /** Waits until the page's background work is over. */
    void done() {
        TestApp.until(() -> !remote.checkBusy(false));
    }

    void tapItem(String name) {
        ListView list = remote.getView().findViewById(R.id.list_view);
        // The position comes from the visible names, so the item must be listed.
        int position = names().indexOf(name);
        list.performItemClick(null, position, position);
        idle();
        // The tap may open a folder, so this also waits for the page to be idle.
        done();
    }

    static List<String> list(String... names) {
        return Arrays.asList(names);
    }

    /** Waits for the session's listing and for the local page's first one (downloads check and read it). */
    void ready() {
        LocalBrowser local = TestApp.page(main, 1);
        // The remote session must be active, and both pages loaded and idle.
        TestApp.until(() -> remote.isSessionActive() && !remote.checkBusy(false) && remote.getAdapter().isLoaded()
                && local.getAdapter().isLoaded() && !local.checkBusy(false));
    }

    static void idle() {
        // Runs everything queued on the main looper, including work posted by background tasks
        // that have finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> names() {
        return names(remote.getAdapter().getVisibleItems());
    }

    void menu(int id) {
        shadowOf(main).clickMenuItem(id);
        idle();
    }

    static String message() {
        Dialog dialog = TestApp.dialog();
        // Gives "" when there is no dialog or it has no message view, so tests can wait for a
        // non-empty message.
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    static void press(int button) {
        Dialog dialog = TestApp.dialog();
        // Dialogs may be support or framework AlertDialogs, and the buttons are reached through
        // different classes.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
        idle();
    }

    static void type(int id, String text) {
        ((EditText) TestApp.dialog().findViewById(id)).setText(text);
    }

    static ListView dialogList() {
        return ((AlertDialog) TestApp.dialog()).getListView();
    }

    static List<String> dialogItems() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < dialogList().getAdapter().getCount(); i++) {
            items.add(dialogList().getAdapter().getItem(i).toString());
        }
        return items;
    }

    static List<String> names(DirectoryItem[] items) {
        List<String> names = new ArrayList<>();
        for (DirectoryItem item : items) {
            names.add(item.name());
        }
        return names;
    }
}
