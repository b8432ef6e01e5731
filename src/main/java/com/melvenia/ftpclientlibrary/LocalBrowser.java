/*
 * Drives the local file browser tab. It lists directories on background tasks, keeps sorted
 * listings in a per-path directory cache, and keeps that cache, the history and the media store up
 * to date when files are renamed, moved, pasted or deleted. Menu actions arrive through
 * onMenuAction, and most of them start work only when checkBusy(true) returns false. Long jobs
 * such as paste, delete, size and search run as BackgroundTask subclasses: onPreExecute sets up
 * dialogs and fields, doInBackground reads them, and onPostExecute reports the outcome and
 * refreshes. Uploads, compare and synchronized browsing go through the RemoteBrowser from
 * findPage(2), and queued uploads also need the TransferFragment from findPage(3).
 */
package com.melvenia.ftpclientlibrary;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Inherits from AbstractBrowserFragment the getters used throughout, such as getAdapter,
 * getDirectoryCache, getClipboardItems, getHistory and getCurrentPath, along with the dialog and
 * busy helpers.
 */
public final class LocalBrowser extends AbstractBrowserFragment {

    /**
     * Modification time of the file last opened for editing. It is set by openForEdit's completion
     * and compared in onResume, and it only matters while editPath is non-null.
     */
    private long editModified;

    /**
     * Full path of the file last opened for editing. onResume checks it once and then sets it back
     * to null, so each edit leads to at most one change check.
     */
    private String editPath;

    /**
     * Renames within the current directory by moving the old joined path to the new one. On
     * IOException it shows an error and returns before touching any cache. For example, renaming
     * "a.jpg" to "b.jpg" in "/sdcard/Pictures" moves "/sdcard/Pictures/a.jpg" to
     * "/sdcard/Pictures/b.jpg".
     */
    private void renameItem(DirectoryItem item, String name) {
        String path = AppUtils.joinPath(getCurrentPath(), item.name());
        String newPath = AppUtils.joinPath(getCurrentPath(), name);
        try {
            AppUtils.moveFileByPath(path, newPath);
        } catch (IOException e) {
            showDialog(new MessageDialog(
                    R.string.error,
                    AppUtils.getText(R.string.cannot_rename_s_s, item.name(), name)));
            return;
        }
        // A directory move needs its subtree dropped from caches and history, while a file move
        // only needs its two parent listings and its media row updated, so the two cases go to
        // different handlers.
        if (item.isDirectory()) {
            onDirectoryMoved(path, newPath);
        } else {
            onFileMoved(path, newPath);
        }
        refresh();
    }

    /**
     * Searches the subtree below the current directory on a background task. Each item that passes
     * the filter goes to an ItemPickerDialog while the walk is still running. Picking a result
     * navigates to that result's directory and scrolls to the item.
     */
    private void searchLocal(final SearchFilter filter) {
        if (!checkBusy(true)) {
            new BackgroundTask() {

                // Set by the picker's onCancel and read by the visitor during the walk.
                boolean cancelled;

                String path;

                ItemPickerDialog picker;

                @Override
                protected void doInBackground()
                        throws TaskException {
                    // path and picker are assigned in onPreExecute, so this relies on onPreExecute
                    // running before doInBackground.
                    traverseTree(path, new TreeVisitor() {

                        @Override
                        public boolean visit(String basePath, DirectoryItem item) {
                            // After a cancel, every remaining item returns true without the filter
                            // or the picker being called.
                            if (cancelled) {
                                return true;
                            }
                            if (!filter.accept(item)) {
                                return false;
                            } else {
                                // NamedItem pairs the item with the directory it was found in;
                                // onPick later uses that directory as the place to navigate to.
                                return picker.pick(LocalBrowser.this, new NamedItem(basePath, item));
                            }
                        }
                    });
                }

                @Override
                protected void onPostExecute() {
                    // Tells the picker that the walk has ended, whether or not it was cancelled.
                    picker.onSearchFinished();
                }

                @Override
                protected void onPreExecute() {
                    // The start directory is captured here, so navigating during the search does
                    // not move the search root.
                    path = getCurrentPath();
                    picker = new ItemPickerDialog(new ItemPickerDialog.PickerListener() {

                        @Override
                        public void onCancel() {
                            cancelled = true;
                        }

                        @Override
                        public void onPick(final NamedItem selected) {
                            // Busy stays set for the whole navigation and is cleared in the
                            // callback whatever the result; the list only scrolls when navigation
                            // succeeded.
                            setBusy(true);
                            navigateTo(selected.getPath(), new BooleanCallback() {

                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        scrollToItem(selected.getItem().name());
                                    }
                                    setBusy(false);
                                }
                            });
                        }
                    });
                    // The picker is shown before the walk starts so that matches can appear as
                    // they are found.
                    showDialog(picker);
                }
            }.execute();
        }
    }

    /**
     * Lists path on a background task. On success it can make path current and shows the items;
     * callback gets true only when the listing was read. When no directory has been current yet, a
     * failed read falls back to "/". Otherwise the user sees an error and callback gets false once
     * the dialog is closed.
     */
    private void loadDirectory(
            final String path,
            final boolean setCurrent,
            final BooleanCallback callback) {
        new BackgroundTask() {

            DirectoryItem[] items;

            @Override
            protected void doInBackground() {
                // The one-argument listDirectory ignores the cache and stores the new listing, so
                // a load always reads the disk.
                items = listDirectory(path);
                if (items != null) {
                    Arrays.sort(items, new DirectoryItemComparator());
                    // Drop clipboard entries that no longer exist in their source directory
                    if (path.equals(getClipboardSourcePath())) {
                        // Walks the clipboard from the end so that removing index i does not shift
                        // entries that are still unchecked. For example, with three entries,
                        // removing index 1 still leaves index 0 to be checked next.
                        for (int i = getClipboardItems().size() - 1; i >= 0; i--) {
                            boolean exists = false;
                            for (DirectoryItem item : items) {
                                // Entries are matched by name only; the kind of the entry is not
                                // compared.
                                if (item.name().equals(getClipboardItems().get(i).name())) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                getClipboardItems().remove(i);
                            }
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute() {
                if (items != null) {
                    // Refreshes pass false here and reload the current path in place, while
                    // navigation passes true.
                    if (setCurrent) {
                        setCurrentDirectory(path);
                    }
                    setItems(items);
                    if (callback != null) {
                        callback.onResult(true);
                    }
                } else {
                    // A null current path means this was the first load, so there is no shown
                    // directory to stay on.
                    if (getCurrentPath() == null) {
                        // If the root itself cannot be read, it still becomes current so that
                        // updatePathView has a path, and the callback reports false.
                        if (path.equals("/")) {
                            setCurrentDirectory(path);
                            if (callback != null) {
                                callback.onResult(false);
                            }
                        } else {
                            // Any other failed first path is retried once at "/" with the same
                            // callback; for example, an unreadable default directory leads to a
                            // load of "/".
                            loadDirectory("/", true, callback);
                        }
                    } else {
                        // When a directory is already shown, it is left as it is and only the
                        // error is reported. The callback waits for the dialog's choice.
                        showDialog(new MessageDialog(
                                AppUtils.getString(R.string.error),
                                AppUtils.getText(R.string.cannot_read_local_directory_s, path),
                                null,
                                AppUtils.getString(R.string.close),
                                null,
                                null,
                                new MessageDialog.ChoiceCallback() {

                                    @Override
                                    public void onChoice(int which) {
                                        if (callback != null) {
                                            callback.onResult(false);
                                        }
                                    }
                                }));
                    }
                }
                // Reached on every branch of onPostExecute, so busy is cleared whether the listing
                // was read or not.
                setBusy(false);
            }

            @Override
            protected void onPreExecute() {
                setBusy(true);
            }
        }.execute();
    }

    /**
     * Queues an upload of items from the current local directory into the remote browser's current
     * directory, for the remote's site and with the given conflict policy. Nothing happens unless
     * both the remote page and the transfer page exist.
     */
    private void uploadItems(DirectoryItem[] items, FileConflictPolicy policy) {
        RemoteBrowser remote = findPage(2);
        TransferFragment transfers = findPage(3);
        if (remote != null && transfers != null) {
            transfers.enqueue(
                    TransferQueue.TransferType.UPLOAD,
                    remote.getSite(),
                    getCurrentPath(),
                    remote.getCurrentPath(),
                    items,
                    policy);
        }
    }

    /**
     * The three external media collections that updateMediaPaths queries and rewrites when a
     * directory moves.
     */
    private Uri[] mediaUris() {
        return new Uri[]{
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        };
    }

    /**
     * Puts the selection on the transfer queue with the REPLACE policy, where upload() starts it
     * through the remote browser.
     */
    private void addToQueue() {
        uploadReplacing(getAdapter().getSelectedItems());
    }

    /**
     * archive, extract and checksum hand this fragment to App, and only while the tab is not busy.
     */
    private void archive() {
        if (!checkBusy(true)) {
            App.getInstance().startArchive(this);
        }
    }

    private void checksum() {
        if (!checkBusy(true)) {
            App.getInstance().startChecksum(this);
        }
    }

    /**
     * Marks local items that differ from the remote listing by passing the remote adapter to
     * selectChanged; this needs the remote page.
     */
    private void compare() {
        if (!checkBusy(true)) {
            RemoteBrowser remote = findPage(2);
            if (remote != null) {
                selectChanged(remote.getAdapter());
            }
        }
    }

    private void copy() {
        if (!checkBusy(true)) {
            copySelected();
        }
    }

    private void cut() {
        if (!checkBusy(true)) {
            cutSelected();
        }
    }

    /**
     * Asks before deleting. One selected item gets its own message, and any other count gets a
     * message that includes the number. Only the positive button leads to deleteSelected.
     */
    private void confirmDelete() {
        if (!checkBusy(true)) {
            showDialog(new MessageDialog(
                    AppUtils.getString(R.string.confirm),
                    getAdapter().getSelectedCount() == 1
                            ? AppUtils.getString(R.string.confirm_delete_selected_item)
                            : AppUtils.getText(R.string.confirm_delete_selected_items_d, getAdapter().getSelectedCount()),
                    null,
                    AppUtils.getString(R.string.delete),
                    AppUtils.getString(R.string.cancel),
                    null,
                    new MessageDialog.ChoiceCallback() {

                        @Override
                        public void onChoice(int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                deleteSelected();
                            }
                        }
                    }));
        }
    }

    /**
     * Uses the first selected item. The context menu only shows edit when exactly one file is
     * selected and edit is not already the default click action.
     */
    private void edit() {
        if (!checkBusy(true)) {
            openForEdit(getAdapter().getSelectedItems()[0]);
        }
    }

    private void extract() {
        if (!checkBusy(true)) {
            App.getInstance().startExtract(this);
        }
    }

    /**
     * Asks for a file name, and AppUtils.isValidName decides whether the input is accepted. A name
     * already in the listing needs a second confirmation. The input dialog is dismissed only at
     * the point where createFile runs.
     */
    private void newFile() {
        if (!checkBusy(true)) {
            showDialog(new InputDialog(
                    AppUtils.getString(R.string.new_file),
                    null,
                    null,
                    AppUtils.getString(R.string.file_name),
                    AppUtils.getString(R.string.create),
                    new InputDialog.InputListener() {

                        @Override
                        public boolean isValid(InputDialog dialog) {
                            return AppUtils.isValidName(dialog.getText());
                        }

                        @Override
                        public void onConfirm(final InputDialog dialog) {
                            final String name = dialog.getText();
                            if (getAdapter().containsName(name)) {
                                showDialog(new MessageDialog(
                                        AppUtils.getString(R.string.file_exists),
                                        AppUtils.getText(R.string.file_exists_s, name),
                                        null,
                                        AppUtils.getString(R.string.continue_),
                                        AppUtils.getString(R.string.cancel),
                                        null,
                                        new MessageDialog.ChoiceCallback() {

                                            @Override
                                            public void onChoice(int which) {
                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                    dialog.dismiss();
                                                    createFile(name);
                                                }
                                            }
                                        }));
                            } else {
                                dialog.dismiss();
                                createFile(name);
                            }
                        }
                    }));
        }
    }

    /**
     * Follows the same flow as newFile, but the existing-name warning has no title and the work is
     * done by the local createFolder helper.
     */
    private void newFolder() {
        if (!checkBusy(true)) {
            showDialog(new InputDialog(
                    AppUtils.getString(R.string.new_folder),
                    null,
                    null,
                    AppUtils.getString(R.string.folder_name),
                    AppUtils.getString(R.string.create),
                    new InputDialog.InputListener() {

                        @Override
                        public boolean isValid(InputDialog dialog) {
                            return AppUtils.isValidName(dialog.getText());
                        }

                        @Override
                        public void onConfirm(final InputDialog dialog) {
                            final String name = dialog.getText();
                            if (getAdapter().containsName(name)) {
                                showDialog(new MessageDialog(
                                        null,
                                        AppUtils.getText(R.string.file_exists_s, name),
                                        null,
                                        AppUtils.getString(R.string.continue_),
                                        AppUtils.getString(R.string.cancel),
                                        null,
                                        new MessageDialog.ChoiceCallback() {

                                            @Override
                                            public void onChoice(int which) {
                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                    createFolder(dialog);
                                                }
                                            }
                                        }));
                            } else {
                                createFolder(dialog);
                            }
                        }

                        // Dismisses the input, then creates the directory and refreshes; on
                        // failure it shows the full path that could not be created.
                        private void createFolder(InputDialog dialog) {
                            dialog.dismiss();
                            String path = dialog.getText();
                            // A name that starts with File.separator is used as an absolute path;
                            // anything else is joined to the current directory, so "docs" in
                            // "/sdcard" becomes "/sdcard/docs".
                            if (!path.startsWith(File.separator)) {
                                path = AppUtils.joinPath(getCurrentPath(), path);
                            }
                            try {
                                AppUtils.createDirectory(path, true);
                                refresh();
                            } catch (IOException e) {
                                showDialog(new MessageDialog(
                                        R.string.error,
                                        String.format(AppUtils.getString(R.string.cannot_create_local_directory_s), path)));
                            }
                        }
                    }));
        }
    }

    /**
     * Copies or moves the clipboard into the current directory on a background task. It first
     * collects every item below the clipboard entries into a DirectoryNode tree, then counts the
     * files for progress, then walks the tree creating directories and copying files. File name
     * conflicts are settled by the user or by an earlier choice for all files. The clipboard is
     * emptied at the end whatever the outcome.
     */
    private void paste() {
        if (!checkBusy(true)) {
            new BackgroundTask() {

                // Number of files in the collected tree, not counting directories; it is the
                // denominator of every progress ratio.
                int total;

                // Files handled so far, skipped ones included, because it is incremented before
                // the conflict check.
                int done;

                // Policy chosen with one of the "all" answers; once it is set, later conflicts use
                // it without asking.
                FileConflictPolicy policyForAll;

                // Policy for the conflict being handled now. resolveConflict writes it and
                // copyTree reads it right afterwards.
                FileConflictPolicy policy;

                // True while a conflict dialog waits for an answer; the timer shows no
                // notification during that time.
                boolean conflictOpen;

                String progressMessage;

                // Time of the first timer tick that showed a notification, passed to
                // showNotificationAt; zero means it has not been set yet.
                long startedAt;

                // Set by the progress dialog's cancel button, and also by resolveConflict until
                // the user makes a choice. copyTree checks it before each item.
                boolean cancelled;

                TransferProgressDialog progressDialog;

                @Override
                protected void doInBackground()
                        throws TaskException {
                    DirectoryNode tree = new DirectoryNode();
                    // linksAsLeaves is false, so links are listed and their contents are copied in
                    // place of the link itself.
                    for (DirectoryItem item : getClipboardItems()) {
                        collectItems(
                                getClipboardSourcePath(),
                                tree,
                                item,
                                false,
                                new CancelCheck() {

                                    @Override
                                    public boolean shouldContinue() {
                                        return !cancelled;
                                    }
                                },
                                0);
                    }
                    // Clears the "finding files" text now that collection has finished.
                    progressDialog.update(null, null, 0.0F);
                    // Counts files only, in line with the done counter, which copyTree raises once
                    // per file.
                    total = DirectoryStats.summarize(tree).getFileCount();
                    Timer timer = new Timer();
                    // Fires every PROGRESS_UPDATE_INTERVAL, starting after one interval. For
                    // example, done 3 of total 12 gives (int)(3/12*100) = 25 percent and a
                    // fraction of 0.25. When total is 0 the float ratio is NaN, and the int cast
                    // turns it into 0.
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            updateProgress();
                            if (!conflictOpen) {
                                if (startedAt == 0) {
                                    startedAt = System.currentTimeMillis();
                                }
                                showNotificationAt(
                                        AppUtils.getString(R.string.pasting),
                                        AppUtils.getText(R.string.percent_finished_d, (int) ((float) done / (float) total * 100f)),
                                        (float) done / (float) total,
                                        startedAt);
                            }
                        }
                    }, ProtocolClient.PROGRESS_UPDATE_INTERVAL, ProtocolClient.PROGRESS_UPDATE_INTERVAL);
                    // The finally cancels the timer even when copyTree throws, so no updates
                    // follow a failure or a cancel.
                    try {
                        copyTree(getClipboardSourcePath(), getCurrentPath(), tree);
                        // One last update after the walk, so the dialog shows the final count.
                        updateProgress();
                    } finally {
                        timer.cancel();
                    }
                }

                // Copies the children of tree from sourcePath to targetPath, recursing into each
                // directory. A directory is created with the source's modification time and then
                // filled. Each file is checked against a listing of targetPath and then copied,
                // moved, resumed or skipped as the conflict policy says.
                private void copyTree(String sourcePath, String targetPath, DirectoryNode tree)
                        throws TaskException {
                    DirectoryItem[] destinationList = null;
                    boolean destinationLoaded = false;
                    for (DirectoryItem item : tree.getChildren()) {
                        // Checked once per item, so a cancel stops the paste between items and not
                        // in the middle of a copy.
                        if (cancelled) {
                            throw new TaskException();
                        }
                        String sourceItemPath = AppUtils.joinPath(sourcePath, item.name());
                        String targetItemPath = AppUtils.joinPath(targetPath, item.name());
                        if (item.isDirectory()) {
                            try {
                                // forgetPath evicts the parent's cached listing so that the new
                                // directory shows up there.
                                AppUtils.createDirectory(targetItemPath, false);
                                if (item.modifiedTime() != null) {
                                    new File(targetItemPath).setLastModified(item.modifiedTime());
                                }
                                forgetPath(targetItemPath);
                            } catch (IOException e) {
                                throw new TaskException(R.string.cannot_create_local_directory_s, targetItemPath);
                            }
                            // The cast relies on directory entries in the collected tree being
                            // DirectoryNode instances, which collectItems creates through
                            // addChild.
                            DirectoryNode node = (DirectoryNode) item;
                            copyTree(sourceItemPath, targetItemPath, node);
                            // Runs after the recursion, so in cut mode the source directory is
                            // removed only once its contents have been handled. A link is removed
                            // with deleteFile rather than deleteDirectory.
                            if (getClipboardMode().equals(ClipboardMode.CUT)) {
                                try {
                                    if (item.isLink()) {
                                        AppUtils.deleteFile(sourceItemPath);
                                    } else {
                                        AppUtils.deleteDirectory(sourceItemPath);
                                    }
                                    updateCaches(sourceItemPath);
                                } catch (IOException e) {
                                    throw new TaskException(R.string.cannot_delete_s, sourceItemPath);
                                }
                            }
                        } else {
                            // Counted before conflict handling, so skipped and resumed files also
                            // move progress forward.
                            done++;
                            progressMessage = AppUtils.getText(
                                    R.string.file_d_d_s,
                                    done, total, AppUtils.lastPathSegment(targetItemPath));
                            // The destination is listed lazily, at most once per directory, and
                            // only when the directory holds at least one file. A null listing
                            // means no conflicts are found.
                            if (!destinationLoaded) {
                                destinationList = listDirectory(targetPath);
                                destinationLoaded = true;
                            }
                            // Only a file with the same name counts as a conflict; a directory of
                            // that name is not matched here.
                            DirectoryItem exists = destinationList != null
                                    ? DirectoryItem.findByNameAndKind(
                                    destinationList, item.name(), DirectoryItem.ItemKind.FILE)
                                    : null;
                            if (exists != null) {
                                // May block this thread until the user answers. A cancel leaves
                                // cancelled true, which the check below turns into a
                                // TaskException.
                                resolveConflict(AppUtils.lastPathSegment(targetItemPath), item, exists);
                                if (cancelled) {
                                    throw new TaskException();
                                }
                                // REPLACE_IF_OLDER skips the file only when both times are known
                                // and the source is older. For example, a source time of 1000
                                // against a target time of 2000 skips, while equal times or a
                                // missing time go on to replace. REPLACE goes straight on to
                                // replace.
                                if (policy.equals(FileConflictPolicy.REPLACE_IF_OLDER)) {
                                    if (item.modifiedTime() != null && exists.modifiedTime() != null) {
                                        if (item.modifiedTime() < exists.modifiedTime()) {
                                            continue;
                                        }
                                    }
                                } else if (policy.equals(FileConflictPolicy.KEEP)) {
                                    continue;
                                } else if (policy.equals(FileConflictPolicy.RESUME_IF_SMALLER)) {
                                    // Resumes only a target smaller than the source, by appending
                                    // the rest of the source; any other target is kept. In cut
                                    // mode the source is deleted once resumed.
                                    if (item.size() != null && exists.size() != null && item.size() > exists.size()) {
                                        resumeFile(sourceItemPath, targetItemPath, item, exists.size());
                                    }
                                    continue;
                                }
                            }
                            // Reached when there is no conflict, when the policy is REPLACE, or
                            // when REPLACE_IF_OLDER did not skip. Cut mode tries a move first;
                            // copy mode copies the file and keeps the source's modification time.
                            if (getClipboardMode().equals(ClipboardMode.CUT)) {
                                try {
                                    AppUtils.moveFileByPath(sourceItemPath, targetItemPath);
                                    onFileMoved(sourceItemPath, targetItemPath);
                                } catch (IOException e) {
                                    // Moving failed, fall back to copy and delete
                                    try {
                                        AppUtils.copyFile(sourceItemPath, targetItemPath);
                                        if (item.modifiedTime() != null) {
                                            new File(targetItemPath).setLastModified(item.modifiedTime());
                                        }
                                        // Passing true evicts the parent listing and also hands
                                        // the new file to the media scanner.
                                        invalidatePath(targetItemPath, true);
                                    } catch (IOException e1) {
                                        throw new TaskException(R.string.cannot_copy_file_s_s, sourceItemPath, targetItemPath);
                                    }
                                    try {
                                        AppUtils.deleteFile(sourceItemPath);
                                        // removeEntry evicts the source's parent listing and
                                        // deletes the source's media row.
                                        removeEntry(sourceItemPath);
                                    } catch (IOException e1) {
                                        throw new TaskException(R.string.cannot_delete_s, sourceItemPath);
                                    }
                                }
                            } else {
                                try {
                                    AppUtils.copyFile(sourceItemPath, targetItemPath);
                                    if (item.modifiedTime() != null) {
                                        new File(targetItemPath).setLastModified(item.modifiedTime());
                                    }
                                    invalidatePath(targetItemPath, true);
                                } catch (IOException e) {
                                    throw new TaskException(R.string.cannot_copy_file_s_s, sourceItemPath, targetItemPath);
                                }
                            }
                        }
                    }
                }

                // Receives the target's current size as offset; for example, a 4-byte partial
                // target of a 10-byte source passes 4. On success the source time is applied and
                // the target is invalidated, and in cut mode the source is then deleted.
                private void resumeFile(String sourceItemPath, String targetItemPath, DirectoryItem item, long offset)
                        throws TaskException {
                    try {
                        AppUtils.copyFile(sourceItemPath, targetItemPath, offset);
                        if (item.modifiedTime() != null) {
                            new File(targetItemPath).setLastModified(item.modifiedTime());
                        }
                        invalidatePath(targetItemPath, true);
                    } catch (IOException e) {
                        throw new TaskException(R.string.cannot_copy_file_s_s, sourceItemPath, targetItemPath);
                    }
                    if (getClipboardMode().equals(ClipboardMode.CUT)) {
                        try {
                            AppUtils.deleteFile(sourceItemPath);
                            removeEntry(sourceItemPath);
                        } catch (IOException e) {
                            throw new TaskException(R.string.cannot_delete_s, sourceItemPath);
                        }
                    }
                }

                // In cut mode the source directory's cached listing is dropped because its files
                // have been moved out. The current directory is refreshed in every case.
                private void finish() {
                    if (getClipboardMode().equals(ClipboardMode.CUT)) {
                        getDirectoryCache().remove(getClipboardSourcePath());
                    }
                    refresh();
                }

                // Asks the user how to handle an existing file unless a choice for all files was made
                void resolveConflict(String path, DirectoryItem sourceItem, DirectoryItem targetItem) {
                    // When a choice for all files already exists, it is reused and no dialog is
                    // shown.
                    if (policyForAll != null) {
                        policy = policyForAll;
                    } else {
                        // conflictOpen pauses notifications. cancelled is set before the dialog
                        // opens so that CANCEL, the one choice that does not reset it, ends the
                        // paste.
                        conflictOpen = true;
                        showInputNeeded();
                        cancelled = true;
                        // The latch is taken before the dialog is shown, and awaitLoad blocks this
                        // background thread until onConflictChoice releases it. copyTree therefore
                        // resumes only once policy is set or cancelled stays true.
                        acquireLoadLatch();
                        showDialog(new FileConflictDialog(
                                path, sourceItem, targetItem, true, new FileConflictDialog.ConflictChoiceListener() {

                            @Override
                            public void onConflictChoice(FileConflictDialog.ConflictChoice choice) {
                                // Every choice except CANCEL sets policy and clears cancelled, and
                                // the _ALL choices also store policyForAll for later conflicts.
                                // The default branch throws for any choice not listed here.
                                switch (choice) {
                                    case CANCEL:
                                        break;
                                    case REPLACE_IF_OLDER_ALL:
                                        policyForAll = FileConflictPolicy.REPLACE_IF_OLDER;
                                        policy = policyForAll;
                                        cancelled = false;
                                        break;
                                    case REPLACE_IF_OLDER:
                                        policy = FileConflictPolicy.REPLACE_IF_OLDER;
                                        cancelled = false;
                                        break;
                                    case REPLACE_ALL:
                                        policyForAll = FileConflictPolicy.REPLACE;
                                        policy = policyForAll;
                                        cancelled = false;
                                        break;
                                    case REPLACE:
                                        policy = FileConflictPolicy.REPLACE;
                                        cancelled = false;
                                        break;
                                    case SKIP_ALL:
                                        policyForAll = FileConflictPolicy.KEEP;
                                        policy = policyForAll;
                                        cancelled = false;
                                        break;
                                    case SKIP:
                                        policy = FileConflictPolicy.KEEP;
                                        cancelled = false;
                                        break;
                                    case RESUME_ALL:
                                        policyForAll = FileConflictPolicy.RESUME_IF_SMALLER;
                                        policy = policyForAll;
                                        cancelled = false;
                                        break;
                                    case RESUME:
                                        policy = FileConflictPolicy.RESUME_IF_SMALLER;
                                        cancelled = false;
                                        break;
                                    default:
                                        throw new RuntimeException();
                                }
                                // Cleared and released on every listed choice, CANCEL included, so
                                // the waiting thread always wakes up.
                                conflictOpen = false;
                                releaseLoadLatch();
                            }
                        }));
                        awaitLoad();
                    }
                }

                @Override
                protected void onPostExecute() {
                    // The progress dialog is dismissed and the clipboard cleared on success, on
                    // failure and on cancel alike.
                    dismissDialog(progressDialog);
                    getClipboardItems().clear();
                    TaskException error = getError();
                    if (error == null) {
                        showMessage(R.string.pasting_finished);
                        finish();
                    } else if (cancelled) {
                        finish();
                    } else {
                        showMessage(R.string.pasting_failed);
                        // On failure, the refresh waits until the error dialog has been closed.
                        showDialog(new MessageDialog(
                                AppUtils.getString(R.string.error),
                                error.getMessage(),
                                null,
                                AppUtils.getString(R.string.close),
                                null,
                                null,
                                new MessageDialog.ChoiceCallback() {

                                    @Override
                                    public void onChoice(int which) {
                                        finish();
                                    }
                                }));
                    }
                }

                @Override
                protected void onPreExecute() {
                    // Resets the file label so the first timer tick does not show an old name.
                    progressMessage = null;
                    progressDialog = new TransferProgressDialog(
                            AppUtils.getString(R.string.paste),
                            AppUtils.getString(R.string.finding_files),
                            null,
                            null,
                            new TransferProgressDialog.ProgressCancelListener() {

                                @Override
                                public void onCancel() {
                                    cancelled = true;
                                }
                            });
                    showDialog(progressDialog);
                }

                // Shows the fraction of files done, for example 6 of 8 gives 0.75. Both the timer
                // and the end of doInBackground call it.
                private void updateProgress() {
                    progressDialog.update(
                            progressMessage,
                            null,
                            (float) done / (float) total);
                }
            }.execute();
        }
    }

    private void uploadReplacing(DirectoryItem[] items) {
        uploadItems(items, FileConflictPolicy.REPLACE);
    }

    /**
     * Asks the activity to show the upload tip unless tipTracker reports it as already shown.
     * getView only returns the upload menu view while this tab is resumed, visible and active, has
     * a selection, and the remote has an active session; otherwise it returns null. Returns
     * whether the tip was requested.
     */
    private boolean showUploadTip(final MainActivity activity, SettingsManager tipTracker) {
        String tipKey = AppUtils.getString(R.string.tip_upload);
        if (!tipTracker.isTipShown(tipKey)) {
            activity.showTip(
                    new ShowcaseTarget() {

                        @Override
                        public View getView() {
                            RemoteBrowser remote = findPage(2);
                            return (isResumed()
                                    && !isHidden()
                                    && isActiveTab()
                                    && getAdapter().hasSelection()
                                    && remote != null
                                    && remote.isSessionActive())
                                    ? activity.findViewById(R.id.local_upload_item)
                                    : null;
                        }
                    },
                    tipKey,
                    R.string.tip_upload_text,
                    500);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Renames the first selected item; the rename entry is only visible when exactly one item is
     * selected.
     */
    private void rename() {
        if (!checkBusy(true)) {
            promptRename(getAdapter().getSelectedItems()[0]);
        }
    }

    private void search() {
        if (!checkBusy(true)) {
            showDialog(new SearchFilterDialog(new SearchFilterDialog.SearchFilterListener() {

                @Override
                public void onFilterSelected(final SearchFilter filter) {
                    // Posting defers searchLocal until the filter dialog's callback has
                    // returned.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            searchLocal(filter);
                        }
                    });
                }
            }));
        }
    }

    private void selectAll() {
        getAdapter().selectAllVisible();
    }

    private void share() {
        shareItems(getAdapter().getSelectedItems());
    }

    /**
     * Reports directory count, file count and total size for the selection.
     */
    private void showSize() {
        if (!checkBusy(true)) {
            calculateSize(getAdapter().getSelectedItems());
        }
    }

    /**
     * Starts an upload through the remote browser, unless the remote is absent or busy.
     */
    private void upload() {
        if (!checkBusy(true)) {
            uploadSelected(getAdapter().getSelectedItems());
        }
    }

    /**
     * Unlike most actions, view is not checked against busy. It uses the first item, and the menu
     * shows view only for a single file.
     */
    private void view() {
        viewFile(getAdapter().getSelectedItems()[0]);
    }

    /**
     * Uses the cached listing for the current path when there is one; otherwise it relists through
     * refresh.
     */
    private void reloadCurrent() {
        if (isCached(getCurrentPath())) {
            setItems(getDirectoryCache().get(getCurrentPath()));
        } else {
            refresh();
        }
    }

    /**
     * Shows the current path on the path button and disables the parent button at the root
     * File.separator. A null path throws, so callers must set the path first.
     */
    private void updatePathView() {
        String path = getCurrentPath();
        if (path == null) {
            throw new RuntimeException();
        }
        getPathButton().setText(path);
        getParentButton().setEnabled(!path.equals(File.separator));
    }

    /**
     * Collects the full tree below the selection on a background task, then shows directory count,
     * total size and file count. Links are followed, since linksAsLeaves is false. A cancel shows
     * nothing, and an error shows its message.
     */
    private void calculateSize(final DirectoryItem[] items) {
        new BackgroundTask() {

            DirectoryNode tree;

            boolean cancelled;

            TransferProgressDialog progressDialog;

            @Override
            protected void doInBackground()
                    throws TaskException {
                // collectItems throws as soon as it sees the cancel flag, which ends this loop.
                for (DirectoryItem item : items) {
                    collectItems(getCurrentPath(), tree, item, false, new CancelCheck() {

                        @Override
                        public boolean shouldContinue() {
                            return !cancelled;
                        }
                    }, 0);
                }
            }

            @Override
            protected void onPostExecute() {
                dismissDialog(progressDialog);
                if (!cancelled) {
                    TaskException error = getError();
                    if (error == null) {
                        DirectoryStats stats = DirectoryStats.summarize(tree);
                        showDialog(new MessageDialog(getAdapter().buildStatsText(stats.getDirCount(), stats.getTotalSize(), stats.getFileCount())));
                    } else {
                        showDialog(new MessageDialog(R.string.error, error.getMessage()));
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                progressDialog = new TransferProgressDialog(
                        AppUtils.getString(R.string.size),
                        AppUtils.getString(R.string.finding_files),
                        null,
                        null,
                        new TransferProgressDialog.ProgressCancelListener() {

                            @Override
                            public void onCancel() {
                                cancelled = true;
                            }
                        });
                showDialog(progressDialog);
                // Created in onPreExecute so that the tree exists before doInBackground adds to
                // it.
                tree = new DirectoryNode();
            }
        }.execute();
    }

    /**
     * Rewrites media store rows for everything below a moved directory. The pattern is
     * withTrailingSlash(path) followed by the SQL LIKE wildcard "%", which matches any suffix.
     * Each row keeps its part after path: moving "/sdcard/A" to "/sdcard/B" turns
     * "/sdcard/A/x.jpg" into "/sdcard/B" + "/x.jpg". The query and the updates repeat for each
     * collection in mediaUris.
     */
    private void updateMediaPaths(String path, String newPath) {
        ContentResolver resolver = App.getInstance().getContentResolver();
        String[] args = new String[]{AppUtils.withTrailingSlash(path) + "%"};
        for (Uri uri : mediaUris()) {
            Cursor cursor = resolver.query(
                    uri,
                    new String[]{MediaStore.MediaColumns.DATA},
                    MediaStore.MediaColumns.DATA + " LIKE ?",
                    args,
                    null);
            if (cursor != null) {
                // On an empty cursor, isAfterLast is already true, so the loop body never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String oldPath = cursor.getString(0);
                    String nextPath = newPath + oldPath.substring(path.length());
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, nextPath);
                    resolver.update(
                            uri,
                            values,
                            MediaStore.MediaColumns.DATA + "=?",
                            new String[]{oldPath});
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
    }

    /**
     * Deletes the selection on a background task. It first collects the tree with linksAsLeaves
     * true, so links are removed as entries and are not followed, then deletes depth first. A
     * timer posts progress to the UI thread. A cancel stops the delete between entries, and only
     * an error that is not a cancel is shown.
     */
    private void deleteItems(final DirectoryItem[] items) {
        new BackgroundTask() {

            int total;

            int done;

            int removed;

            String message;

            boolean cancelled;

            TransferProgressDialog progressDialog;

            @Override
            protected void doInBackground()
                    throws TaskException {
                DirectoryNode tree = new DirectoryNode();
                for (DirectoryItem item : items) {
                    collectItems(
                            getCurrentPath(),
                            tree,
                            item,
                            true,
                            new CancelCheck() {

                                @Override
                                public boolean shouldContinue() {
                                    return !cancelled;
                                }
                            },
                            0);
                }
                // A cancel during collection stops the task before anything has been deleted.
                if (cancelled) {
                    throw new TaskException();
                }
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        runOnUi(new Runnable() {

                            @Override
                            public void run() {
                                updateProgress();
                            }
                        });
                    }
                }, ProtocolClient.PROGRESS_UPDATE_INTERVAL, ProtocolClient.PROGRESS_UPDATE_INTERVAL);
                // done rises once for every entry, directories included, and the denominator comes
                // from getItemCount.
                total = DirectoryStats.summarize(tree).getItemCount();
                try {
                    deleteTree(tree, getCurrentPath());
                    updateProgress();
                } finally {
                    timer.cancel();
                }
            }

            // Deletes children before their parent directory
            void deleteTree(DirectoryNode tree, String path)
                    throws TaskException {
                // Cancellation is checked before each entry, so a directory whose recursion
                // stopped part way keeps the contents it has left.
                for (DirectoryItem item : tree.getChildren()) {
                    if (cancelled) {
                        throw new TaskException();
                    }
                    String childPath = AppUtils.joinPath(path, item.name());
                    if (item instanceof DirectoryNode) {
                        deleteTree((DirectoryNode) item, childPath);
                    }
                    // The message names the entry that is about to be deleted.
                    done++;
                    message = AppUtils.getText(
                            R.string.file_d_d_s,
                            done, total, AppUtils.lastPathSegment(childPath));
                    // DirectoryNode entries were listed and recursed into just above, so
                    // deleteDirectory removes them once they are empty. updateCaches then drops
                    // cached listings and history below them.
                    if (item instanceof DirectoryNode) {
                        try {
                            AppUtils.deleteDirectory(childPath);
                        } catch (IOException e) {
                            throw new TaskException(R.string.cannot_delete_s, AppUtils.lastPathSegment(childPath));
                        }
                        updateCaches(childPath);
                    } else {
                        try {
                            AppUtils.deleteFile(childPath);
                        } catch (IOException e) {
                            throw new TaskException(R.string.cannot_delete_s, AppUtils.lastPathSegment(childPath));
                        }
                        // A leaf that reports isDirectory can only be a link here, because
                        // collectItems lists every other item that is not a file. Its path is
                        // cleared from caches and history like a directory, while a plain file
                        // loses its media row.
                        if (item.isDirectory()) {
                            updateCaches(childPath);
                        } else {
                            removeEntry(childPath);
                        }
                    }
                    // Counts entries that were actually deleted, so a cancelled run that removed
                    // something still refreshes.
                    removed++;
                }
            }

            private void finish() {
                if (removed > 0) {
                    refresh();
                }
            }

            @Override
            protected void onPostExecute() {
                dismissDialog(progressDialog);
                TaskException error = getError();
                // After a cancel any error is ignored, and finish refreshes if anything was
                // removed.
                if (error != null && !cancelled) {
                    showDialog(new MessageDialog(R.string.error, error.getMessage()));
                } else {
                    finish();
                }
            }

            @Override
            protected void onPreExecute() {
                message = null;
                progressDialog = new TransferProgressDialog(
                        AppUtils.getString(R.string.delete),
                        AppUtils.getString(R.string.finding_files),
                        null,
                        null,
                        new TransferProgressDialog.ProgressCancelListener() {

                            @Override
                            public void onCancel() {
                                cancelled = true;
                            }
                        });
                showDialog(progressDialog);
            }

            private void updateProgress() {
                progressDialog.update(message, null, (float) done / (float) total);
            }
        }.execute();
    }

    /**
     * Opens a file for editing and, once it is open, records its path and modification time for
     * onResume. A file with no known modification time is not opened at all, so editModified
     * always holds a real time.
     */
    private void openForEdit(final DirectoryItem item) {
        if (item.modifiedTime() != null) {
            openForEdit(
                    AppUtils.joinPath(getCurrentPath(), item.name()),
                    new Completion() {

                        @Override
                        public void onComplete() {
                            editPath = AppUtils.joinPath(getCurrentPath(), item.name());
                            editModified = item.modifiedTime();
                        }
                    });
        }
    }

    /**
     * Points a single media row at newPath. mediaUriFor chooses the collection from the old path's
     * file kind, and a null result means no row is touched.
     */
    private void renameMediaEntry(String oldPath, String newPath) {
        ContentResolver resolver = App.getInstance().getContentResolver();
        Uri uri = mediaUriFor(oldPath);
        if (uri != null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, newPath);
            resolver.update(
                    uri,
                    values,
                    MediaStore.MediaColumns.DATA + "=?",
                    new String[]{oldPath});
        }
    }

    private void shareItems(DirectoryItem[] items) {
        shareItems(getCurrentPath(), items);
    }

    /**
     * Opens a subdirectory. With synchronized browsing on, the remote first changes to the
     * directory of the same name, and the local side follows only if that succeeds; a local
     * failure then turns sync off. When the remote has no such directory, the user may create it,
     * after which openDirectory runs again. Busy is held across each asynchronous step and cleared
     * on every outcome.
     */
    private void openDirectory(final DirectoryItem item) {
        final String localPath = AppUtils.joinPath(getCurrentPath(), item.name());
        final RemoteBrowser remote = findPage(2);
        if (remote != null && remote.isSyncBrowsing()) {
            if (!remote.checkBusy(true)) {
                final String remotePath = AppUtils.joinPath(remote.getCurrentPath(), item.name());
                if (remote.hasDirectoryNamed(item.name())) {
                    setBusy(true);
                    // remotePath is the remote's current path joined with the same item name.
                    remote.changeDirectory(
                            remotePath,
                            new BooleanCallback() {

                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        navigateTo(
                                                localPath,
                                                new BooleanCallback() {

                                                    @Override
                                                    public void onResult(boolean result) {
                                                        if (!result) {
                                                            remote.disableSync();
                                                        }
                                                        setBusy(false);
                                                    }
                                                });
                                    } else {
                                        setBusy(false);
                                    }
                                }
                            });
                } else {
                    showDialog(new MessageDialog(
                            AppUtils.getString(R.string.synchronized_browsing),
                            AppUtils.getText(R.string.sync_remote_folder_not_found_s, remotePath),
                            null,
                            AppUtils.getString(R.string.create),
                            AppUtils.getString(R.string.cancel),
                            null,
                            new MessageDialog.ChoiceCallback() {

                                @Override
                                public void onChoice(int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        setBusy(true);
                                        remote.createDirectory(
                                                item.name(),
                                                new BooleanCallback() {

                                                    @Override
                                                    public void onResult(boolean result) {
                                                        if (result) {
                                                            // Posting lets the create callback return before
                                                            // openDirectory runs its remote lookup again.
                                                            Handler handler = new Handler();
                                                            handler.post(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    openDirectory(item);
                                                                    setBusy(false);
                                                                }
                                                            });
                                                        } else {
                                                            setBusy(false);
                                                        }
                                                    }
                                                });
                                    }
                                }
                            }));
                }
            }
        } else {
            // Without sync, or without a remote page, this is a plain local navigation.
            openPath(localPath);
        }
    }

    /**
     * Starts a REGULAR upload of items from the current directory, unless the remote browser is
     * missing or busy.
     */
    private void uploadSelected(DirectoryItem[] items) {
        RemoteBrowser remote = findPage(2);
        if (remote != null && !remote.checkBusy(true)) {
            remote.upload(getCurrentPath(), items, FileOpenMode.REGULAR);
        }
    }

    /**
     * Asks for a new name with the current one filled in. isValid rejects an unchanged name as
     * well as invalid ones. A name already in the listing needs a confirmation before renameItem
     * runs.
     */
    private void promptRename(final DirectoryItem item) {
        showDialog(new InputDialog(
                AppUtils.getString(R.string.rename),
                null,
                item.name(),
                null,
                AppUtils.getString(R.string.rename),
                new InputDialog.InputListener() {

                    @Override
                    public boolean isValid(InputDialog dialog) {
                        String name = dialog.getText();
                        return AppUtils.isValidName(name) && !name.equals(item.name());
                    }

                    @Override
                    public void onConfirm(final InputDialog dialog) {
                        final String name = dialog.getText();
                        if (getAdapter().containsName(name)) {
                            showDialog(new MessageDialog(
                                    AppUtils.getString(R.string.file_exists),
                                    AppUtils.getText(R.string.file_exists_s, name),
                                    null,
                                    AppUtils.getString(R.string.continue_),
                                    AppUtils.getString(R.string.cancel),
                                    null,
                                    new MessageDialog.ChoiceCallback() {

                                        @Override
                                        public void onChoice(int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                dialog.dismiss();
                                                renameItem(item, name);
                                            }
                                        }
                                    }));
                        } else {
                            dialog.dismiss();
                            renameItem(item, name);
                        }
                    }
                }));
    }

    /**
     * Deletes the media row for a path on external storage whose file kind maps to a collection;
     * any other path is left alone.
     */
    private void deleteMediaEntry(final String path) {
        if (AppUtils.isOnExternalStorage(path)) {
            Uri uri = mediaUriFor(path);
            if (uri != null) {
                App.getInstance().getContentResolver().delete(
                        uri,
                        MediaStore.MediaColumns.DATA + "=?",
                        new String[]{path});
            }
        }
    }

    /**
     * Makes path current, updates the path view and moves path to the front of history. Removing
     * it first keeps one entry per path, so history [/a, /b] becomes [/b, /a] when /b is set.
     */
    private void setCurrentDirectory(String path) {
        setCurrentPath(path);
        updatePathView();
        getHistory().remove(path);
        getHistory().add(0, path);
    }

    /**
     * Maps the file kind of path to its external media collection. No kind gives null, and a kind
     * other than image, audio or video throws.
     */
    private Uri mediaUriFor(String path) {
        FileTypes.MediaKind mediaKind = FileTypes.kindOf(path);
        if (mediaKind == null) {
            return null;
        }
        switch (mediaKind) {
            case IMAGE:
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            case AUDIO:
                return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            case VIDEO:
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Checks AppUtils.isWritable for the joined path, then either shows an error or refreshes the
     * listing.
     */
    private void createFile(String name) {
        String path = AppUtils.joinPath(getCurrentPath(), name);
        if (!AppUtils.isWritable(path)) {
            showDialog(new MessageDialog(
                    R.string.error,
                    R.string.cannot_create_file));
        } else {
            refresh();
        }
    }

    /**
     * A path's entry lives in its parent's listing, so the parent listing is the one dropped; for
     * example, "/sdcard/A/x.txt" evicts the cached listing of its parent.
     */
    private void evictCache(String path) {
        getDirectoryCache().remove(AppUtils.parentPath(path));
    }

    /**
     * Hands path to the media scanner, but only for external storage and only for a file kind that
     * FileTypes recognises.
     */
    private void scanMedia(final String path) {
        if (AppUtils.isOnExternalStorage(path)) {
            FileTypes.MediaKind mediaKind = FileTypes.kindOf(path);
            if (mediaKind != null) {
                MediaRunnable mediaRunnable = new MediaRunnable(path);
                mediaRunnable.start();
            }
        }
    }

    /**
     * Goes to the parent directory. With sync on, the remote goes to its own parent first; if the
     * remote has no parent, a message is shown and neither side moves. The local side follows only
     * after the remote succeeds, and a local failure turns sync off.
     */
    @Override
    public void navigateUp() {
        if (!checkBusy(true)) {
            final String localPath = AppUtils.parentPath(getCurrentPath());
            final RemoteBrowser remote = findPage(2);
            if (remote != null && remote.isSyncBrowsing()) {
                if (!remote.checkBusy(true)) {
                    final String remotePath = AppUtils.parentPath(remote.getCurrentPath());
                    if (remotePath == null) {
                        showDialog(new MessageDialog(
                                R.string.synchronized_browsing,
                                R.string.sync_remote_parent_folder_not_found));
                    } else {
                        setBusy(true);
                        remote.changeDirectory(
                                remotePath,
                                new BooleanCallback() {

                                    @Override
                                    public void onResult(boolean result) {
                                        if (result) {
                                            navigateTo(
                                                    localPath,
                                                    new BooleanCallback() {

                                                        @Override
                                                        public void onResult(boolean result) {
                                                            if (!result) {
                                                                // Looks up the remote page again inside the callback
                                                                // instead of using the outer variable.
                                                                RemoteBrowser remote = findPage(2);
                                                                if (remote != null) {
                                                                    remote.disableSync();
                                                                }
                                                            }
                                                            setBusy(false);
                                                        }
                                                    });
                                        } else {
                                            setBusy(false);
                                        }
                                    }
                                });
                    }
                }
            } else {
                openPath(localPath);
            }
        }
    }

    @Override
    public void onDirectoryClicked(DirectoryItem item) {
        if (!checkBusy(true)) {
            openDirectory(item);
        }
    }

    /**
     * Shows the base class tips first, then the upload tip.
     */
    @Override
    public void showTips(MainActivity activity, SettingsManager tipTracker) {
        super.showTips(activity, tipTracker);
        showUploadTip(activity, tipTracker);
    }

    /**
     * Saves the scroll position, then relists the current path without changing which directory is
     * current.
     */
    public void refresh(BooleanCallback callback) {
        saveScroll();
        loadDirectory(getCurrentPath(), false, callback);
    }

    /**
     * Adds item and everything below it to parent, reading directory listings from disk or from
     * the cache. cancelCheck is asked at every item, and a cancel throws a TaskException. An
     * unreadable directory ends the whole collection with a TaskException.
     */
    public void collectItems(String parentPath, DirectoryNode parent, DirectoryItem item, boolean linksAsLeaves, CancelCheck cancelCheck, int level)
            throws TaskException {
        if (!cancelCheck.shouldContinue()) {
            throw new TaskException(R.string.cancel);
        }
        // level is 0 for a top-level selection, 1 for its children, and so on; reaching
        // MAX_NESTING_DEPTH throws instead of descending further.
        if (level == ProtocolClient.MAX_NESTING_DEPTH) {
            throw new TaskException(R.string.nesting_level_too_deep_d, ProtocolClient.MAX_NESTING_DEPTH);
        }
        // With linksAsLeaves, as delete uses it, links are kept as leaves and never listed. Otherwise
        // only files are leaves, and every other item is listed and descended into.
        if (item.isFile() || (linksAsLeaves && item.isLink())) {
            parent.addItem(item);
        } else {
            String path = AppUtils.joinPath(parentPath, item.name());
            boolean cacheTree = App.getInstance().getSettings().cacheTreeListings();
            // ignoreCache is false, so a cached listing is reused, and storing the new listing
            // follows the cacheTreeListings setting.
            DirectoryItem[] items = listDirectory(path, false, cacheTree);
            if (items == null) {
                throw new TaskException(R.string.cannot_read_local_directory_s, path);
            }
            // The node is added before its children are collected, so a failure part way leaves a
            // partly filled node in parent.
            DirectoryNode node = parent.addChild(item);
            for (DirectoryItem nextItem : items) {
                collectItems(path, node, nextItem, linksAsLeaves, cancelCheck, level + 1);
            }
        }
    }

    /**
     * The same path reports true at once without reloading. A cached path becomes current and
     * shows its stored listing straight away; any other path loads on a background task, and
     * callback fires when that finishes. The scroll position is saved before leaving the current
     * directory.
     */
    public void navigateTo(String path, BooleanCallback callback) {
        if (path.equals(getCurrentPath())) {
            if (callback != null) {
                callback.onResult(true);
            }
        } else {
            saveScroll();
            if (isCached(path)) {
                setCurrentDirectory(path);
                reloadCurrent();
                if (callback != null) {
                    callback.onResult(true);
                }
            } else {
                loadDirectory(path, true, callback);
            }
        }
    }

    /**
     * Drops the parent listing of path; when addToMediaStore is true, the file is also handed to
     * the media scanner.
     */
    public void invalidatePath(String path, boolean addToMediaStore) {
        evictCache(path);
        if (addToMediaStore) {
            scanMedia(path);
        }
    }

    /**
     * Always reads from disk and stores the result as the caching setting allows.
     */
    protected DirectoryItem[] listDirectory(String path) {
        return listDirectory(path, true, true);
    }

    @Override
    protected DirectoryItem[] listDirectory(String path, boolean ignoreCache, boolean storeInCache) {
        DirectoryItem[] items;
        // ignoreCache true forces a disk read even when the cache has an entry for path.
        boolean cached = !ignoreCache && getDirectoryCache().containsKey(path);
        if (cached) {
            items = getDirectoryCache().get(path);
        } else {
            items = AppUtils.listDirectory(path);
            // Sorted before caching, since a cached listing is shown as it is stored.
            if (items != null) {
                Arrays.sort(items, new DirectoryItemComparator());
            }
            // When storing is asked for but the read failed or caching is turned off, any old
            // entry is removed so it cannot be shown later.
            if (storeInCache) {
                if (items != null && App.getInstance().getSettings().getCacheLocalDirectories()) {
                    getDirectoryCache().put(path, items);
                } else {
                    getDirectoryCache().remove(path);
                }
            }
        }
        return items;
    }

    /**
     * Drops the cached listings under the current path.
     */
    protected void removeCurrentTreeFromCache() {
        removeCachedPathsUnder(getCurrentPath());
    }

    @Override
    protected void onRefresh() {
        if (!checkBusy(true)) {
            refresh();
        }
    }

    /**
     * True only when isProVersion holds and every selected item is archivable. An empty selection
     * passes the loop and returns true.
     */
    public boolean canArchive() {
        if (App.getInstance().isProVersion()) {
            for (DirectoryItem item : getAdapter().getSelectedItems()) {
                if (!App.getInstance().isArchivable(item)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rule as canArchive, but using isExtractable.
     */
    public boolean canExtract() {
        if (App.getInstance().isProVersion()) {
            for (DirectoryItem item : getAdapter().getSelectedItems()) {
                if (!App.getInstance().isExtractable(item)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public void deleteSelected() {
        deleteItems(getAdapter().getSelectedItems());
    }

    @Override
    protected int getTitleResId() {
        return R.string.local;
    }

    public void refresh() {
        refresh(null);
    }

    /**
     * Sends each menu id to its action; an id that is not listed is ignored.
     */
    @Override
    public void onMenuAction(int menuItemId) {
        if (menuItemId == R.id.local_paste_item) {
            paste();
        } else if (menuItemId == R.id.local_new_folder_item) {
            newFolder();
        } else if (menuItemId == R.id.local_refresh_item) {
            onRefresh();
        } else if (menuItemId == R.id.local_search_item) {
            search();
        } else if (menuItemId == R.id.local_select_all_item) {
            selectAll();
        } else if (menuItemId == R.id.local_new_file_item) {
            newFile();
        } else if (menuItemId == R.id.local_filter_item) {
            showFilterDialog();
        } else if (menuItemId == R.id.local_compare_item) {
            compare();
        } else if (menuItemId == R.id.local_upload_item) {
            upload();
        } else if (menuItemId == R.id.local_rename_item) {
            rename();
        } else if (menuItemId == R.id.local_delete_item) {
            confirmDelete();
        } else if (menuItemId == R.id.local_copy_item) {
            copy();
        } else if (menuItemId == R.id.local_cut_item) {
            cut();
        } else if (menuItemId == R.id.local_archive_item) {
            archive();
        } else if (menuItemId == R.id.local_extract_item) {
            extract();
        } else if (menuItemId == R.id.local_size_item) {
            showSize();
        } else if (menuItemId == R.id.local_checksum_item) {
            checksum();
        } else if (menuItemId == R.id.local_share_item) {
            share();
        } else if (menuItemId == R.id.local_view_item) {
            view();
        } else if (menuItemId == R.id.local_edit_item) {
            edit();
        } else if (menuItemId == R.id.local_add_to_queue_item) {
            addToQueue();
        } else if (menuItemId == R.id.local_cancel_cut_copy_item) {
            clearAndRefresh();
        }
    }

    /**
     * Picks view, edit or upload from the default file action setting. Upload needs an active
     * remote session, and an unknown setting value throws.
     */
    @Override
    protected void onFileClicked(final DirectoryItem item) {
        if (!checkBusy(true)) {
            String fileAction = App.getInstance().getSettings().getDefaultFileAction();
            if (fileAction.equals(AppConstants.fileActionViewValue)) {
                viewFile(item);
            } else if (fileAction.equals(AppConstants.fileActionEditValue)) {
                openForEdit(item);
            } else if (fileAction.equals(AppConstants.fileActionTransferValue)) {
                RemoteBrowser remote = findPage(2);
                if (remote != null && remote.isSessionActive()) {
                    uploadSelected(new DirectoryItem[]{item});
                } else {
                    showDialog(new MessageDialog(R.string.not_connected_to_a_server));
                }
            } else {
                throw new RuntimeException();
            }
        }
    }

    /**
     * Jumping to an arbitrary path turns off synchronized browsing on a connected remote, then
     * opens the path.
     */
    @Override
    public void navigateTo(String path) {
        if (!checkBusy(true)) {
            RemoteBrowser remote = findPage(2);
            if (remote != null && remote.isConnected()) {
                remote.disableSync();
            }
            openPath(path);
        }
    }

    /**
     * Creates name in the current directory and refreshes, passing callback on so it receives the
     * refresh result. On failure, callback gets false only after the error dialog is closed.
     */
    public void createDirectory(String name, final BooleanCallback callback) {
        final String path = AppUtils.joinPath(getCurrentPath(), name);
        try {
            AppUtils.createDirectory(path, true);
        } catch (IOException e) {
            showDialog(new MessageDialog(
                    AppUtils.getString(R.string.error),
                    AppUtils.getText(R.string.cannot_create_local_directory_s, path),
                    null,
                    AppUtils.getString(R.string.close),
                    null,
                    null,
                    new MessageDialog.ChoiceCallback() {

                        @Override
                        public void onChoice(int which) {
                            if (callback != null) {
                                callback.onResult(false);
                            }
                        }
                    }));
            return;
        }
        refresh(callback);
    }

    /**
     * Updates the caches after a directory move: listings and history under the old path are
     * dropped, the new path's parent listing is evicted, and on external storage the media rows
     * below the old path are rewritten.
     */
    public void onDirectoryMoved(String path, String newPath) {
        updateCaches(path);
        forgetPath(newPath);
        if (AppUtils.isOnExternalStorage(path)) {
            updateMediaPaths(path, newPath);
        }
    }

    /**
     * With true, every cached listing is cleared and the directory is relisted; with false, the
     * adapter only redraws what it already holds.
     */
    public void refreshAll(boolean all) {
        if (all) {
            getDirectoryCache().clear();
            refresh();
        } else {
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Restores the path stored under "currentDirectory" by onSaveState. Without one, the default
     * local directory from settings is normalized and loaded as current. With one, the path view
     * is updated and the listing is reused if still loaded or refreshed otherwise; either way the
     * menu is invalidated once the result is known.
     */
    @Override
    protected void restoreState(Bundle state) {
        if (state != null) {
            setCurrentPath(state.getString("currentDirectory"));
        }
        BooleanCallback callback = new BooleanCallback() {

            @Override
            public void onResult(boolean result) {
                invalidateMenu();
            }
        };
        if (getCurrentPath() == null) {
            loadDirectory(
                    AppUtils.normalizePath(App.getInstance().getSettings().getDefaultLocalDirectory()),
                    true,
                    callback);
        } else {
            updatePathView();
            // The listing survived, so the callback runs without a reload.
            if (getAdapter().isLoaded()) {
                callback.onResult(true);
            } else {
                refresh(callback);
            }
        }
    }

    /**
     * With a selection, the context menu shows upload and add-to-queue only with an active remote
     * session, rename only for one item, and share only for shareable items. Checksum also needs
     * isProVersion, and view or edit appear only for a single file when that action is not the
     * default click. Without a selection, paste and cancel-cut/copy hide when canPaste is false,
     * select-all and search hide for an empty listing, and compare hides without a session.
     */
    @Override
    public void onCreateTabMenu(Menu menu, MenuInflater inflater) {
        boolean hasSelection = getAdapter().hasSelection();
        RemoteBrowser remote = findPage(2);
        boolean connected = remote != null && remote.isSessionActive();
        if (hasSelection) {
            inflater.inflate(R.menu.local_context, menu);

            String fileAction = App.getInstance().getSettings().getDefaultFileAction();

            DirectoryItem[] items = getAdapter().getSelectedItems();
            boolean shareable = getAdapter().isShareable();

            MenuItem menuItemUpload = menu.findItem(R.id.local_upload_item);
            menuItemUpload.setVisible(connected);

            MenuItem menuItemRename = menu.findItem(R.id.local_rename_item);
            menuItemRename.setVisible(items.length == 1);

            MenuItem menuItemChecksum = menu.findItem(R.id.local_checksum_item);
            menuItemChecksum.setVisible(shareable && App.getInstance().isProVersion());

            MenuItem menuItemShare = menu.findItem(R.id.local_share_item);
            menuItemShare.setVisible(shareable);

            MenuItem archive = menu.findItem(R.id.local_archive_item);
            archive.setVisible(canArchive());

            MenuItem extract = menu.findItem(R.id.local_extract_item);
            extract.setVisible(canExtract());

            MenuItem view = menu.findItem(R.id.local_view_item);
            view.setVisible(items.length == 1 && items[0].isFile() && !fileAction.equals(AppConstants.fileActionViewValue));

            MenuItem edit = menu.findItem(R.id.local_edit_item);
            edit.setVisible(items.length == 1 && items[0].isFile() && !fileAction.equals(AppConstants.fileActionEditValue));

            MenuItem addToQueue = menu.findItem(R.id.local_add_to_queue_item);
            addToQueue.setVisible(connected);
        } else {
            inflater.inflate(R.menu.local, menu);

            if (!canPaste()) {
                MenuItem paste = menu.findItem(R.id.local_paste_item);
                paste.setVisible(false);

                MenuItem cancelCutCopy = menu.findItem(R.id.local_cancel_cut_copy_item);
                cancelCutCopy.setVisible(false);
            }
            if (isEmpty()) {
                MenuItem selectAll = menu.findItem(R.id.local_select_all_item);
                selectAll.setVisible(false);

                MenuItem search = menu.findItem(R.id.local_search_item);
                search.setVisible(false);
            }
            if (!connected) {
                MenuItem compare = menu.findItem(R.id.local_compare_item);
                compare.setVisible(false);
            }
        }
    }

    /**
     * Opens an item state dialog over the visible items, starting at this item's position; an item
     * with no position throws.
     */
    @Override
    public void onIconLongClick(DirectoryItem item) {
        if (!checkBusy(true)) {
            Integer pos = getAdapter().indexOfItem(item);
            if (pos == null) {
                throw new RuntimeException();
            }
            showDialog(new ItemStateDialog(
                    getCurrentPath(), pos, getAdapter().getVisibleItems(), new ItemStateDialog.ItemStateListener() {

                // toggleSelection is only called when the state differs, so setting the same state
                // twice changes nothing.
                @Override
                public void setState(DirectoryItem item, boolean selected) {
                    if (getAdapter().isSelected(item) != selected) {
                        getAdapter().toggleSelection(item);
                    }
                }

                @Override
                public boolean getState(DirectoryItem item) {
                    return getAdapter().isSelected(item);
                }
            }));
        }
    }

    /**
     * When both paths are on external storage and the file has a media kind, the media row is
     * renamed in place and both parent listings are evicted. Otherwise the old media row is
     * deleted, the old parent listing is evicted, and the new path is invalidated and scanned.
     */
    public void onFileMoved(String oldPath, String newPath) {
        if (AppUtils.isOnExternalStorage(oldPath)
                && AppUtils.isOnExternalStorage(newPath)
                && FileTypes.kindOf(oldPath) != null) {
            evictCache(oldPath);
            evictCache(newPath);
            renameMediaEntry(oldPath, newPath);
        } else {
            removeEntry(oldPath);
            invalidatePath(newPath, true);
        }
    }

    /**
     * Stores the current path under the key that restoreState reads back.
     */
    @Override
    public void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        outState.putString("currentDirectory", getCurrentPath());
    }

    public void openPath(String path) {
        navigateTo(path, null);
    }

    public void forgetPath(final String path) {
        evictCache(path);
    }

    /**
     * Drops cached listings and history entries under path; it is used after directories are
     * moved, deleted or pasted over.
     */
    public void updateCaches(final String path) {
        removeCachedPathsUnder(path);
        removeHistoryUnder(path);
    }

    /**
     * For a file that no longer exists at path, evicts its parent listing and deletes its media
     * row.
     */
    public void removeEntry(final String path) {
        evictCache(path);
        deleteMediaEntry(path);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().onLocalBrowserCreate(this);
    }

    /**
     * App is told about the pause before the base class pause runs.
     */
    @Override
    public void onPause() {
        App.getInstance().onLocalBrowserPause(this);
        super.onPause();
    }

    /**
     * After the base resume and App's hook, checks whether a file opened for editing has a later
     * time than the one recorded. For example, a recorded 1000 against a current 1500 refreshes,
     * while a missing file or an equal time does not. editPath is cleared in every case.
     */
    @Override
    public void onResume() {
        super.onResume();
        App.getInstance().onLocalBrowserResume(this);
        if (editPath != null) {
            DirectoryItem item = AppUtils.getFileItem(editPath);
            if (item != null) {
                if (item.modifiedTime() != null && editModified < item.modifiedTime()) {
                    refresh();
                }
            }
            editPath = null;
        }
    }

    /**
     * Runs one scan of a single path: it connects to the media scanner, scans the file once
     * connected, and disconnects when the scan completes.
     */
    private class MediaRunnable {

        private String path;

        private MediaScannerConnection connection;

        MediaRunnable(String path) {
            this.path = path;
        }

        void start() {
            MediaScannerConnection.MediaScannerConnectionClient client =
                    new MediaScannerConnection.MediaScannerConnectionClient() {

                        @Override
                        public void onMediaScannerConnected() {
                            connection.scanFile(path, null);
                        }

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            connection.disconnect();
                        }
                    };
            // connection is assigned before connect(), so the client callbacks that use it find it
            // already set.
            connection = new MediaScannerConnection(App.getInstance(), client);
            connection.connect();
        }
    }
}
