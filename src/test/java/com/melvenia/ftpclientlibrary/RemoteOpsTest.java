/*
 * Robolectric tests of the remote page's file operations against a TestFtpServer, plus a direct
 * check of DirectoryStats. Most tests connect through RemoteSession, select rows, press a toolbar
 * menu item, then fill in or press the dialog that opens. They then wait for the page to go idle
 * and check both the listing and the server's home folder on disk. Some tests give the server
 * their own FEAT, LIST or SITE handlers through extraCommands, then stop and start it before
 * opening the session.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The remote page's file operations, through its menu and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class RemoteOpsTest extends RemoteSession {

    /** Long-presses the first item, then taps the others: the page's way of selecting. */
    void select(String... items) {
        // The first name's position in the current listing is long-pressed to start the selection
        // mode. The remaining names are then tapped to add them, each tap waiting for the page. At
        // least one name is needed.
        ListView list = remote.getView().findViewById(R.id.list_view);
        list.getOnItemLongClickListener().onItemLongClick(list, null, names().indexOf(items[0]), 0);
        for (int i = 1; i < items.length; i++) {
            tapItem(items[i]);
        }
        idle();
    }

    boolean menuShows(int id) {
        idle();
        // Lets pending menu updates run before visibility is read.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    boolean positiveEnabled() {
        // Looks at the latest dialog only.
        return ((AlertDialog) TestApp.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
    }

    /** Types into an input dialog that is no longer the latest one, and presses its positive button. */
    static void retype(Dialog input, String text) {
        ((EditText) input.findViewById(R.id.edit_text)).setText(text);
        ((AlertDialog) input).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, such as the page starting the operation.
        idle();
    }

    File file(String path) {
        return new File(server.home, path);
    }

    @Test
    public void makesAFolderAndAnEmptyFileAndRefusesEmptyAndExistingNames() throws Exception {
        // "old/" becomes a folder and a.txt a file, so both a name clash with a folder and one
        // with a file can be tried.
        connect("old/", "a.txt");
        menu(R.id.remote_new_folder_item);
        // An empty name keeps OK disabled.
        assertFalse(positiveEnabled());
        // Kept because the clash message becomes the latest dialog, while this input dialog stays
        // open behind it for retype().
        Dialog input = TestApp.dialog();
        type(R.id.edit_text, "old");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.file_exists_s, "old"), message());
        // Closes the message; the input dialog is still open, so the second name goes into it.
        press(DialogInterface.BUTTON_NEGATIVE);
        retype(input, "new");
        done();
        assertTrue(file("new").isDirectory());
        // The listing puts folders first, each group in name order: new, old, then a.txt.
        assertEquals(list("new", "old", "a.txt"), names());

        menu(R.id.remote_new_file_item);
        assertFalse(positiveEnabled());
        input = TestApp.dialog();
        type(R.id.edit_text, "a.txt");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.file_exists_s, "a.txt"), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        retype(input, "empty.txt");
        // Waits until the new file shows in the listing and the page is idle, then checks it was
        // created with no bytes.
        TestApp.until(() -> names().contains("empty.txt") && !remote.checkBusy(false));
        assertEquals(0, file("empty.txt").length());
    }

    @Test
    public void renamesAFileAndAFolder() throws Exception {
        connect("dir/inner.txt", "a.txt");
        select("a.txt");
        menu(R.id.remote_rename_item);
        // OK starts disabled until the name is changed.
        assertFalse(positiveEnabled());
        type(R.id.edit_text, "b.txt");
        press(DialogInterface.BUTTON_POSITIVE);
        done();
        select("dir");
        menu(R.id.remote_rename_item);
        type(R.id.edit_text, "folder");
        press(DialogInterface.BUTTON_POSITIVE);
        done();
        // The renamed folder keeps its content, which the disk check confirms.
        assertEquals(list("folder", "b.txt"), names());
        assertTrue(file("b.txt").isFile() && file("folder/inner.txt").isFile());
    }

    @Test
    public void deletesAFileAndAFolderWithContentsAfterConfirming() throws Exception {
        connect("dir/sub/deep.txt", "dir/inner.txt", "a.txt", "keep.txt");
        select("dir", "a.txt");
        menu(R.id.remote_delete_item);
        // The confirmation gives the number of selected items, here 2.
        assertEquals(main.getString(R.string.confirm_delete_selected_items_d, 2), message());
        press(DialogInterface.BUTTON_POSITIVE);
        // The folder goes with everything under it, including dir/sub/deep.txt.
        TestApp.until(() -> names().equals(list("keep.txt")) && !remote.checkBusy(false));
        assertFalse(file("dir").exists() || file("a.txt").exists());
    }

    @Test
    public void selectsAllCutsAndPastesIntoAFolderCancelsAndDoesNotOfferCopyWithoutServerSupport() throws Exception {
        connect("a.txt", "b.txt", "dest/");
        menu(R.id.remote_select_all_item);
        // Select-all takes every row, two files and the folder.
        assertEquals(3, remote.getAdapter().getSelectedCount());
        // The plain server's FEAT reply does not list SITE COPY, so copy stays hidden. The copy
        // test below shows it once FEAT does.
        assertFalse(menuShows(R.id.remote_copy_item));
        // In selection mode a tap toggles a row, so dest is dropped and only the two files are
        // cut.
        tapItem("dest");
        menu(R.id.remote_cut_item);
        // Back ends selection mode, so the next tap on dest opens the folder.
        main.onBackPressed();
        tapItem("dest");
        assertTrue(menuShows(R.id.remote_paste_item));
        menu(R.id.remote_paste_item);
        // After pasting inside dest, its listing shows the two files, and they are gone from the
        // root on disk.
        TestApp.until(() -> names().equals(list("a.txt", "b.txt")) && !remote.checkBusy(false));
        assertTrue(file("dest/a.txt").isFile() && !file("a.txt").exists());
        // A finished cut-paste clears the clipboard, so paste is no longer offered.
        assertFalse(menuShows(R.id.remote_paste_item));

        select("a.txt");
        menu(R.id.remote_cut_item);
        main.onBackPressed();
        // Goes up from dest, so paste is offered in a folder other than the source.
        remote.getView().findViewById(R.id.parentFolderButton).performClick();
        done();
        assertTrue(menuShows(R.id.remote_paste_item));
        // Cancel clears the pending cut, so paste is hidden again.
        menu(R.id.remote_cancel_cut_copy_item);
        assertFalse(menuShows(R.id.remote_paste_item));
    }

    /** The file a SITE subcommand's argument names, as the server resolves it. */
    static File serverFile(FtpIoSession session, FtpRequest request) throws FtpException {
        // The SITE argument still starts with the subcommand. For example, "CPFR /a.txt" with its
        // first 5 characters dropped leaves "/a.txt", which is resolved against the session's file
        // system.
        return (File) session.getFileSystemView().getFile(request.getArgument().substring(5)).getPhysicalFile();
    }

    @Test
    public void copiesAndPastesWhereTheServerCopies() throws Exception {
        serve("a.txt", "dest/");
        // A one-slot array lets the CPFR handler pass the source file to the CPTO handler that
        // follows it.
        File[] copyFrom = new File[1];
        // Advertises MLST and SITE COPY, which makes the page offer copy.
        server.extraCommands.put("FEAT", (FtpIoSession session, FtpServerContext context, FtpRequest request) ->
                session.write(new DefaultFtpReply(211, "Extensions supported\n MLST Size;Modify;Type;Perm\n SITE COPY\nEnd")));
        server.extraCommands.put("SITE_CPFR", (FtpIoSession session, FtpServerContext context, FtpRequest request) -> {
            copyFrom[0] = serverFile(session, request);
            // 350 tells the client to send the destination next.
            session.write(new DefaultFtpReply(350, "Ready for destination."));
        });
        server.extraCommands.put("SITE_CPTO", (FtpIoSession session, FtpServerContext context, FtpRequest request) -> {
            try {
                Files.copy(copyFrom[0].toPath(), serverFile(session, request).toPath());
                session.write(new DefaultFtpReply(250, "Copied."));
            } catch (java.io.IOException e) {
                // A failed copy answers 550, which would show as an error message.
                session.write(new DefaultFtpReply(550, "Cannot copy."));
            }
        });
        // The handlers were added to a running server; it is restarted before the session opens.
        server.stop();
        server.start();
        open();
        select("a.txt");
        assertTrue(menuShows(R.id.remote_copy_item));
        menu(R.id.remote_copy_item);
        main.onBackPressed();
        tapItem("dest");
        menu(R.id.remote_paste_item);
        // Ends either when the listing shows the pasted file or when an error message appears. The
        // next line then requires that no error was shown.
        TestApp.until(() -> names().equals(list("a.txt")) && !remote.checkBusy(false) || !message().isEmpty());
        assertEquals("", message());
        assertTrue(file("a.txt").isFile() && file("dest/a.txt").isFile());
    }

    @Test
    public void showsTheSizeOfTheSelection() throws Exception {
        serve("dir/sub/", "dir/x.bin", "a.bin");
        // 1000 + 24 bytes make 1024, shown as "1.00 KB". dir and dir/sub are the 2 folders, and
        // x.bin and a.bin are the 2 files.
        Files.write(file("dir/x.bin").toPath(), new byte[1000]);
        Files.write(file("a.bin").toPath(), new byte[24]);
        open();
        select("dir", "a.bin");
        menu(R.id.remote_size_item);
        // The size is worked out in the background, so this waits for the message to start with
        // the folder count.
        TestApp.until(() -> message().startsWith("2 "));
        assertEquals("2 folders, 1.00 KB in 2 files", message());
    }

    @Test
    public void permissionsAndOwnershipSendTheSiteCommandsAndShowTheAnswer() throws Exception {
        connect("dir/inner.txt", "a.txt");
        select("a.txt");
        menu(R.id.remote_permissions_item);
        // With only owner read ticked the mode is 400, sent for the name relative to the current
        // folder.
        TestApp.dialog().findViewById(R.id.owner_r_check_box).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The server's reply is shown in a snackbar, not a dialog.
        TestApp.until(() -> main.findViewById(R.id.snackbar_text) != null && "200 SITE CHMOD command successful."
                .equals(((TextView) main.findViewById(R.id.snackbar_text)).getText().toString()));
        assertTrue(server.commands.toString(), server.commands.contains("SITE CHMOD 400 a.txt"));
        done();

        select("dir");
        menu(R.id.remote_permissions_item);
        // Owner write alone gives 200. Applying it recursively also sends it for the file inside
        // dir.
        TestApp.dialog().findViewById(R.id.owner_w_check_box).performClick();
        ((CheckBox) TestApp.dialog().findViewById(R.id.apply_recursively_check_box)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        // The inner file's path may be sent either absolute or relative, so both forms are
        // accepted.
        TestApp.until(() -> !TestApp.dialog().isShowing() && (server.commands.contains("SITE CHMOD 200 /dir/inner.txt")
                || server.commands.contains("SITE CHMOD 200 inner.txt")));
        assertTrue(server.commands.toString(), server.commands.contains("SITE CHMOD 200 dir"));
        done();

        select("a.txt");
        menu(R.id.remote_ownership_item);
        type(R.id.owner_edit_text, "joe");
        press(DialogInterface.BUTTON_POSITIVE);
        // The server does not implement CHOWN. The error dialog joins the failure text for the
        // path and the server's reply with a newline.
        TestApp.until(() -> !message().isEmpty());
        assertEquals(main.getString(R.string.cannot_apply_ownership_s, "/a.txt") + "\n502 Command SITE not implemented for CHOWN.",
                message());
        assertTrue(server.commands.toString(), server.commands.contains("SITE CHOWN joe a.txt"));
    }

    @Test
    public void aFileWithNoPermissionBitsGetsThemFromTheDialog() throws Exception {
        serve();
        // FEAT lists only SIZE.
        server.extraCommands.put("FEAT", (FtpIoSession session, FtpServerContext context, FtpRequest request) ->
                session.write(new DefaultFtpReply(211, "Extensions supported\n SIZE\nEnd")));
        // Answers LIST with a single line for locked.txt in which every permission bit is unset.
        server.extraCommands.put("LIST", (FtpIoSession session, FtpServerContext context, FtpRequest request) -> {
            session.write(new DefaultFtpReply(150, "Listing."));
            try {
                session.getDataConnection().openConnection().transferToClient(session.getFtpletSession(),
                        "----------   1 owner group 0 Jan  1  2020 locked.txt\r\n");
            } catch (Exception e) {
                // Wraps any error as the IOException the handler may throw.
                throw new java.io.IOException(e);
            }
            // Closes the data connection before the 226 reply.
            session.getDataConnection().closeDataConnection();
            session.write(new DefaultFtpReply(226, "Listed."));
        });
        server.stop();
        server.start();
        open();
        select("locked.txt");
        menu(R.id.remote_permissions_item);
        // OK stays disabled while no bit is ticked; ticking one enables it.
        assertFalse(positiveEnabled());
        TestApp.dialog().findViewById(R.id.owner_r_check_box).performClick();
        assertTrue(positiveEnabled());
    }

    @Test
    public void sendsARawCommandAndShowsTheReply() throws Exception {
        connect();
        menu(R.id.remote_send_command_item);
        type(R.id.edit_text, "SYST");
        press(DialogInterface.BUTTON_POSITIVE);
        // The message echoes the command, then the reply, which begins with code 215.
        TestApp.until(() -> message().startsWith("SYST\n215 "));
    }

    @Test
    public void copiesTheUrlsOfTheSelection() throws Exception {
        connect("a b.txt", "dir/");
        select("dir", "a b.txt");
        menu(R.id.remote_copy_url_item);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // User, host and the server's port form the base. Paths are URL-encoded, so "a b.txt"
        // becomes "a%20b.txt", and one URL per line follows the listing order, folders first.
        String base = "ftp://user@127.0.0.1:" + server.getPort();
        assertEquals(base + "/dir\n" + base + "/a%20b.txt", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void statsCountFoldersAndFilesAndDropTheTotalOnAnUnknownSize() {
        DirectoryNode root = new DirectoryNode();
        // The tree: root holds dir, file b (24 bytes) and a directory link. dir holds file a (1000
        // bytes).
        DirectoryNode dir = root.addChild(new DirectoryItem(DirectoryItem.ItemKind.DIRECTORY, "dir", null, null, null, null, null));
        dir.addItem(new DirectoryItem(DirectoryItem.ItemKind.FILE, "a", null, 1000L, null, null, null));
        root.addItem(new DirectoryItem(DirectoryItem.ItemKind.FILE, "b", null, 24L, null, null, null));
        root.addItem(new DirectoryItem(DirectoryItem.ItemKind.DIRECTORY_LINK, "link", null, null, null, null, null));
        DirectoryStats stats = DirectoryStats.summarize(root);
        // 1000 + 24 gives 1024. The link with no size does not drop the total, and the four
        // entries dir, a, b and link are counted.
        assertEquals(Long.valueOf(1024), stats.getTotalSize());
        assertEquals(2, stats.getDirCount());
        assertEquals(4, stats.getItemCount());

        // A file link with no size makes the total unknown (null). The file count of 4 covers a,
        // b, the link and c.
        dir.addItem(new DirectoryItem(DirectoryItem.ItemKind.FILE_LINK, "unknown", null, null, null, null, null));
        root.addItem(new DirectoryItem(DirectoryItem.ItemKind.FILE, "c", null, 5L, null, null, null));
        stats = DirectoryStats.summarize(root);
        assertEquals(null, stats.getTotalSize());
        assertEquals(4, stats.getFileCount());
        BrowserAdapter adapter = ((RemoteBrowser) TestApp.page(TestApp.startMain().get(), 2)).getAdapter();
        // With an unknown total the text leaves out the size: "2 folders, 4 files".
        assertEquals("2 folders, 4 files", adapter.buildStatsText(stats.getDirCount(), stats.getTotalSize(), stats.getFileCount()));
    }
}
