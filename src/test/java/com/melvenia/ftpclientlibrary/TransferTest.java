/*
 * Robolectric tests of transfers between the local page (pager position 1) and the remote page
 * (position 2) against a local Apache FtpServer. Each test puts files on the server and on local
 * storage, stores a site and connects with login(), selects items, and starts a transfer from a
 * menu. It then polls with TestApp.until until the progress dialog closes, and checks file
 * contents and times on both sides. File-exists dialogs are answered by choose(), and lastPrompt
 * keeps the same dialog from being answered twice. A RETR command that sends slowly lets tests act
 * in the middle of a download, to cancel it or to send the app to the background.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import org.apache.ftpserver.command.Command;
import org.apache.ftpserver.ftplet.DataConnection;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloads and uploads between the local and remote pages, with progress, conflicts and edit-in-place. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends RemoteSession {
    /**
     * A fixed modification time in milliseconds, a whole number of seconds. The tests shift it by
     * whole seconds.
     */
    static final long TIME = 1500000000000L;
    /**
     * 120 × 1024 = 122880 bytes. At no more than 1 KiB per 25 ms, a slow RETR of this file takes
     * at least 120 × 25 ms = 3 s.
     */
    static final int SLOW_SIZE = 120 * 1024;
    /**
     * Kept so tests can pause and resume the main screen.
     */
    ActivityController<MainActivity> controller;
    LocalBrowser local;
    /**
     * The file-exists dialog answered last, so that choose() waits for a new one.
     */
    Dialog lastPrompt;
    /**
     * The intent found by the last call to started(), so tests can read its type afterwards.
     */
    Intent started;

    /** Stores the served site (keeping times when asked) and connects to it from the sites page. */
    void login(boolean preserveTimes) {
        // Copies protocol, host, port, credentials and transfer security from the served site. The
        // new site uses passive mode and no proxy, and preserveTimes goes into the flag the
        // preserve-times tests depend on.
        Site s = server.site();
        assertTrue(App.getInstance().getDbManager().insertSite(new Site("test", s.getProtocol(), s.getHost(),
                s.getPort(), s.getUser(), s.getPassword(), "", false, "", "", true, s.getTransferSecurity(), false,
                false, "UTC", "UTF-8", "", false, "", "", preserveTimes, false, false, 0, "", 0, "", "")));
        // Starting the main screen also stores the cookie consent. The site is then tapped and the
        // session waited on.
        controller = TestApp.startMain();
        main = controller.get();
        remote = TestApp.page(main, 2);
        local = TestApp.page(main, 1);
        tapSite("test");
        ready();
    }

    /** A server whose RETR sends 1 KiB every 25 ms, and a file of SLOW_SIZE bytes on it. */
    void serveSlowly(String name) throws Exception {
        server = new TestFtpServer(TestFtpServer.Mode.PLAIN);
        // Registered before start(), this RETR replaces the server's built-in one.
        server.extraCommands.put("RETR", slowRetr());
        server.start();
        Files.write(remoteFile(name).toPath(), slowContent());
    }

    static byte[] slowContent() {
        // Byte values cycle through 0..250.
        byte[] content = new byte[SLOW_SIZE];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i % 251);
        }
        return content;
    }

    static Command slowRetr() {
        return (session, context, request) -> {
            // Reads from the session's file offset, so a download that sent REST continues from
            // there. resetState() then clears the offset for the next command.
            FtpFile file = session.getFileSystemView().getFile(request.getArgument());
            long offset = session.getFileOffset();
            session.resetState();
            session.write(new DefaultFtpReply(150, "Opening data connection."));
            // Each read sleeps 25 ms and returns at most 1024 bytes. An interrupted sleep becomes
            // an IOException and is answered with 426.
            try (InputStream in = new FilterInputStream(file.createInputStream(offset)) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    try {
                        Thread.sleep(25);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    return super.read(b, off, Math.min(len, 1024));
                }
            }) {
                DataConnection data = session.getDataConnection().openConnection();
                // The reply is 150 before the data and 226 after it, or 426 if sending fails. The
                // data connection is closed in every case.
                data.transferToClient(session.getFtpletSession(), in);
                session.write(new DefaultFtpReply(226, "Transfer complete."));
            } catch (Exception e) {
                session.write(new DefaultFtpReply(426, "Connection closed; transfer aborted."));
            } finally {
                session.getDataConnection().closeDataConnection();
            }
        };
    }

    /** A file in the folder the app caches remote files in (for view, stream and edit). */
    static File cached(String name) throws IOException {
        // Walks the cache folder for the first path whose last name element equals name, so
        // "v.txt" does not match "av.txt". It throws NoSuchElementException if nothing is found.
        return Files.walk(new File(AppUtils.getCacheDirectory()).toPath()).filter(p -> p.endsWith(name))
                .findFirst().get().toFile();
    }

    /** Waits for the next activity the app starts. */
    Intent started() {
        // Polls until the main screen starts an activity and keeps the intent in started.
        TestApp.until(() -> (started = shadowOf(main).getNextStartedActivity()) != null);
        return started;
    }

    /** Waits for the next file-exists dialog and continues with the option (for all files when asked). */
    void choose(int option, boolean all) {
        // Waits for a showing dialog that is not the last one answered and has a check box, which
        // marks it as the file-exists dialog. The check box sets "for all files".
        TestApp.until(() -> TestApp.dialog() != lastPrompt && TestApp.dialog().isShowing()
                && TestApp.dialog().findViewById(R.id.check_box) != null);
        lastPrompt = TestApp.dialog();
        ((RadioButton) lastPrompt.findViewById(option)).setChecked(true);
        ((CheckBox) lastPrompt.findViewById(R.id.check_box)).setChecked(all);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    Notification notification() {
        // Returns the notification posted with the id R.drawable.ic_stat_notify, or null if there
        // is none.
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.drawable.ic_stat_notify);
    }

    /**
     * The tests expect downloads to land here, and they stage uploads here too.
     */
    static File localFile(String name) {
        return new File(AppUtils.getDownloadsDirectory(), name);
    }

    /**
     * The server's home folder, shared by both of its users.
     */
    File remoteFile(String name) {
        return new File(server.home, name);
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Long-presses the first item of the page, then taps the others. */
    static void select(AbstractBrowserFragment page, String... names) {
        // The long-press starts the selection at the index of the first name. Each following tap
        // adds one more name.
        ListView list = page.getView().findViewById(R.id.list_view);
        List<String> all = pageNames(page);
        list.getOnItemLongClickListener().onItemLongClick(list, null, all.indexOf(names[0]), 0);
        for (int i = 1; i < names.length; i++) {
            list.performItemClick(null, all.indexOf(names[i]), 0);
        }
        idle();
    }

    static List<String> pageNames(AbstractBrowserFragment page) {
        List<String> names = new ArrayList<>();
        // Only the items the adapter shows are listed.
        for (DirectoryItem item : page.getAdapter().getVisibleItems()) {
            names.add(item.name());
        }
        return names;
    }

    /** The last progress dialog shown. */
    static Dialog progressDialog() {
        // Scans from the newest shown dialog backwards and returns the first one that has a
        // progress bar.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; ; i--) {
            if (shown.get(i).findViewById(R.id.progress_bar) != null) {
                return shown.get(i);
            }
        }
    }

    /** Waits until the transfer's progress dialog has closed, and says how full its bar was then. */
    static int finished(Dialog progress) {
        // A transfer that has finished reads 10000 on the bar in these tests.
        TestApp.until(() -> !progress.isShowing());
        return ((ProgressBar) progress.findViewById(R.id.progress_bar)).getProgress();
    }

    static String primaryText(Dialog progress) {
        return ((TextView) progress.findViewById(R.id.primary_text_view)).getText().toString();
    }

    @Test
    public void downloadsFilesAndAFolderTreeIntoTheLocalFolderKeepingTheServersTimes() throws Exception {
        // The served files hold their own paths as text, which the reads below compare against.
        serve("a.bin", "dir/sub/b.txt", "dir/c.txt", "other.txt");
        assertTrue(remoteFile("a.bin").setLastModified(TIME));
        assertTrue(remoteFile("dir/sub/b.txt").setLastModified(TIME + 2000));
        login(true);
        select(remote, "a.bin", "dir");
        menu(R.id.remote_download_item);
        Dialog progress = progressDialog();
        assertEquals(10000, finished(progress));
        // The final status line counts 3 of 3 files and names a.bin.
        assertEquals(main.getString(R.string.file_d_d_s, 3, 3, "a.bin"), primaryText(progress));
        TestApp.until(() -> pageNames(local).contains("a.bin") && !local.checkBusy(false));
        assertTrue(pageNames(local).contains("dir"));
        assertFalse(pageNames(local).contains("other.txt"));
        assertEquals("a.bin", read(localFile("a.bin")));
        assertEquals("dir/sub/b.txt", read(localFile("dir/sub/b.txt")));
        assertEquals("dir/c.txt", read(localFile("dir/c.txt")));
        // login(true) asked for the server's times to be kept, so both downloaded files carry
        // them.
        assertEquals(TIME, localFile("a.bin").lastModified());
        assertEquals(TIME + 2000, localFile("dir/sub/b.txt").lastModified());
    }

    @Test
    public void uploadsFilesAndAFolderTreeIntoTheRemoteFolder() throws Exception {
        // A folder tree and a loose file, each file holding its relative path.
        write(localFile("up/x.txt"), "up/x.txt");
        write(localFile("up/in/y.txt"), "up/in/y.txt");
        write(localFile("z.bin"), "z.bin");
        assertTrue(localFile("z.bin").setLastModified(TIME));
        serve("old.txt");
        login(true);
        main.selectPage(1);
        select(local, "up", "z.bin");
        menu(R.id.local_upload_item);
        Dialog progress = progressDialog();
        assertEquals(10000, finished(progress));
        TestApp.until(() -> names().contains("z.bin") && !remote.checkBusy(false));
        // The remote list shows the new folder before the files.
        assertEquals(list("up", "old.txt", "z.bin"), names());
        assertEquals("up/in/y.txt", read(remoteFile("up/in/y.txt")));
        assertEquals("up/x.txt", read(remoteFile("up/x.txt")));
        assertEquals(TIME, remoteFile("z.bin").lastModified());
    }

    /**
     * Worked through for each file: a is replaced. b uses replace-if-older, and the local file is
     * older (TIME against TIME+60000), so it is replaced. c resumes the 5-byte local "abcde" from
     * offset 5 of "0123456789", which gives "abcde56789". d is skipped. The last choice applies to
     * all remaining files: e's local copy is newer and is kept, and f's is older and is replaced.
     */
    @Test
    public void conflictChoicesReplaceReplaceIfOlderResumeAndSkipOnceOrForAllFiles() throws Exception {
        serve("a.bin", "b.bin", "c.bin", "d.bin", "e.bin", "f.bin");
        write(remoteFile("c.bin"), "0123456789");
        for (String name : list("a", "b", "c", "d", "e", "f")) {
            write(localFile(name + ".bin"), "abcde");
        }
        assertTrue(localFile("b.bin").setLastModified(TIME) && remoteFile("b.bin").setLastModified(TIME + 60000));
        assertTrue(localFile("e.bin").setLastModified(TIME + 60000) && remoteFile("e.bin").setLastModified(TIME));
        assertTrue(localFile("f.bin").setLastModified(TIME) && remoteFile("f.bin").setLastModified(TIME + 60000));
        login(false);
        menu(R.id.remote_select_all_item);
        menu(R.id.remote_download_item);
        Dialog progress = progressDialog();
        // The answers assume the dialogs come in the order a.bin to f.bin.
        choose(R.id.replace_radio_button, false);
        choose(R.id.replace_if_older_radio_button, false);
        choose(R.id.resume_radio_button, false);
        choose(R.id.skip_radio_button, false);
        choose(R.id.replace_if_older_radio_button, true);
        assertEquals(10000, finished(progress));
        assertEquals("a.bin", read(localFile("a.bin")));
        assertEquals("b.bin", read(localFile("b.bin")));
        assertEquals("abcde56789", read(localFile("c.bin")));
        assertEquals("abcde", read(localFile("d.bin")));
        assertEquals("abcde", read(localFile("e.bin")));
        assertEquals("f.bin", read(localFile("f.bin")));
    }

    @Test
    public void cancelInTheProgressDialogStopsTheDownloadAndKeepsThePartialFile() throws Exception {
        serveSlowly("big.bin");
        login(false);
        select(remote, "big.bin");
        menu(R.id.remote_download_item);
        AlertDialog progress = (AlertDialog) progressDialog();
        // Cancels only after some bytes have arrived, so a partial file exists.
        TestApp.until(() -> localFile("big.bin").length() > 0);
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Once clicked, the cancel button reads canceling until the transfer stops.
        assertEquals(main.getString(R.string.canceling), progress.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        finished(progress);
        TestApp.until(() -> pageNames(local).contains("big.bin") && !local.checkBusy(false));
        // The partial file is kept. No notification was posted, because the app stayed in the
        // foreground.
        assertTrue(localFile("big.bin").length() < SLOW_SIZE);
        assertNull(notification());
    }

    @Test
    public void viewsStreamsAndEditsARemoteFileThroughTheCacheAndUploadsTheEditedCopyOnReturn() throws Exception {
        serve("v.txt", "e.txt");
        login(false);
        // Registers an activity for VIEW and EDIT of text/plain, so the app's intents have
        // somewhere to go.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Viewer");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        for (String action : list(Intent.ACTION_VIEW, Intent.ACTION_EDIT)) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("text/plain");
            shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        }
        select(remote, "v.txt");
        menu(R.id.remote_view_item);
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        assertEquals("text/plain", started.getType());
        // Viewing downloads the file into the cache first.
        assertEquals("v.txt", read(cached("v.txt")));

        // The cached copy is made stale. Streaming, once OK confirms it, fetches the file again.
        write(cached("v.txt"), "stale");
        menu(R.id.remote_stream_item);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        assertEquals("v.txt", read(cached("v.txt")));

        main.onBackPressed();
        select(remote, "e.txt");
        menu(R.id.remote_edit_item);
        assertEquals(Intent.ACTION_EDIT, started().getAction());
        write(cached("e.txt"), "edited");
        // The edited copy's time is set a minute ahead so it counts as changed. Pausing and
        // resuming the screen then brings up the upload prompt, and OK uploads the copy.
        assertTrue(cached("e.txt").setLastModified(System.currentTimeMillis() + 60000));
        controller.pause().resume();
        press(DialogInterface.BUTTON_POSITIVE);
        TestApp.until(() -> read(remoteFile("e.txt")).equals("edited"));
        finished(progressDialog());
        done();
    }

    @Test
    public void aDownloadShowsTheProgressNotificationWhileTheAppIsInTheBackground() throws Exception {
        serveSlowly("big.bin");
        login(false);
        select(remote, "big.bin");
        menu(R.id.remote_download_item);
        Dialog progress = progressDialog();
        // No notification while the screen is in the foreground. After pause, one appears with the
        // downloading title and a maximum of 10000.
        assertNull(notification());
        controller.pause();
        TestApp.until(() -> notification() != null);
        assertEquals(main.getString(R.string.downloading), notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(10000, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        finished(progress);
        // Pausing does not stop the download: the whole file arrives.
        assertEquals(SLOW_SIZE, localFile("big.bin").length());
    }

    @Test
    public void theFileExistsSettingDecidesWithoutAskingAndATextFileThatCannotResumeAsksToReplace() throws Exception {
        // With the file-exists action set to resume and the settings reloaded, most conflicts are
        // decided without asking.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putString(App.getInstance().getString(R.string.key_file_exists_action), "resume").commit();
        App.getInstance().getSettings().load();
        serve();
        // a.bin resumes: 5 bytes on the server, 10 locally, so "56789" is appended. b.bin, with 3
        // bytes locally against 6 on the server, leaves the server copy as it was. c.txt cannot be
        // resumed, so the app asks, and OK replaces it.
        write(remoteFile("a.bin"), "01234");
        write(remoteFile("b.bin"), "abcdef");
        write(remoteFile("c.txt"), "text");
        write(localFile("a.bin"), "0123456789");
        write(localFile("b.bin"), "abc");
        write(localFile("c.txt"), "longer text");
        login(false);
        main.selectPage(1);
        select(local, "a.bin", "b.bin", "c.txt");
        menu(R.id.local_upload_item);
        Dialog progress = progressDialog();
        TestApp.until(() -> message().equals(main.getString(R.string.cannot_resume_prompt_s, "c.txt")));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(10000, finished(progress));
        assertEquals("0123456789", read(remoteFile("a.bin")));
        assertEquals("abcdef", read(remoteFile("b.bin")));
        assertEquals("longer text", read(remoteFile("c.txt")));
        done();
    }
}
