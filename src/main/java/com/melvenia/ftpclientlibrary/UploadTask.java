/*
 * Uploads a local selection into the remote browser's current directory on a background thread.
 * doInBackground first builds a tree of the local items and totals its files and bytes. It then
 * walks the tree with uploadDirectory, which creates remote folders and hands each file to
 * uploadFile. A file that already exists remotely can hold the worker on a dialog until the user
 * picks a policy. Meanwhile a timer thread reports progress from counters that the transfer
 * listener updates. onPreExecute takes the connection lock and onPostExecute releases it, so the
 * two must always run as a pair.
 */
package com.melvenia.ftpclientlibrary;

import android.app.AlertDialog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

class UploadTask extends BackgroundTask {
    final RemoteBrowser browser;
    final DirectoryItem[] items;
    final String sourceRoot;
    final FileOpenMode openMode;
    ProtocolClient connection;
    long startTime;
    /**
     * Null until the local tree is summed, and it can grow later if more bytes pass than were
     * counted.
     */
    Long totalBytes;
    TransferProgressDialog progressDialog;
    /**
     * Shown as "file n of m" in the progress label; filesDone rises before each file is tried,
     * including kept ones.
     */
    int filesDone;
    int filesTotal;
    /**
     * Counts files handed to the client; kept files return before it rises, so they are not
     * counted.
     */
    long uploadedCount;
    long bytesDone;
    /**
     * Bytes counted as done without being sent: whole kept files, plus the skipped head of a
     * resumed file.
     */
    long bytesSkipped;
    /**
     * Bytes sent since the last tick. The worker adds to it and the timer thread reads and resets
     * it, so both sides use this object's lock.
     */
    long bytesSinceTick;
    String currentFileLabel;
    long lastUpdateTime;
    boolean cancelled;
    /**
     * True while a conflict or resume dialog is open; updateProgress leaves the notification
     * unchanged while it is set.
     */
    boolean awaitingPrompt;
    /**
     * defaultPolicy holds an "apply to all" choice or the stored setting, and is reused for every
     * later conflict. currentPolicy is the choice for the file at hand.
     */
    FileConflictPolicy defaultPolicy;
    FileConflictPolicy currentPolicy;
    /**
     * The answer from the cannot-resume dialog: REPLACE uploads the whole file and KEEP skips it.
     */
    RemoteBrowser.ConflictMode conflictMode;
    Timer timer;

    /**
     * Adds each sent chunk to the counters and returns false once the cancel flag is set.
     */
    final ProtocolClient.ProgressListener progressListener = new ProtocolClient.ProgressListener() {
        @Override
        public boolean onProgress(long count) {
            bytesDone += count;
            synchronized (UploadTask.this) {
                bytesSinceTick += count;
            }
            // Keeps the fraction at or below 1 when the local sizes were understated. With a total
            // of 1000 and 1040 bytes counted, the total becomes 1040.
            if (totalBytes != null && bytesDone + bytesSkipped > totalBytes) {
                totalBytes = bytesDone + bytesSkipped;
            }
            return !cancelled;
        }
    };

    /**
     * Null when the total is unknown or zero, so no fraction is shown. For example, 300 sent plus
     * 200 skipped of 1000 gives 0.5.
     */
    Float progressFraction() {
        if (totalBytes == null || totalBytes <= 0) {
            return null;
        }
        return ((float) (bytesDone + bytesSkipped)) / totalBytes;
    }

    /**
     * Runs on the timer thread every second, and once before and once after the upload.
     * bytesSinceTick is reset on each call, so each call reports only the bytes since the
     * previous one. Notification updates pause while a prompt waits for the user.
     */
    void updateProgress() {
        Float progress = progressFraction();
        long sinceTick;
        // Taken and cleared under the lock that the sending thread adds under, so no bytes are lost.
        synchronized (this) {
            sinceTick = bytesSinceTick;
            bytesSinceTick = 0;
        }
        String text = AppUtils.formatProgress(startTime, totalBytes, bytesDone, bytesSkipped, sinceTick);
        progressDialog.update(currentFileLabel, text, progress);
        if (!awaitingPrompt) {
            // The notification time is fixed at the first shown update and reused, so later
            // updates keep the same timestamp.
            if (lastUpdateTime == 0) {
                lastUpdateTime = System.currentTimeMillis();
            }
            if (progress != null) {
                browser.showNotificationAt(AppUtils.getString(R.string.uploading), text, progress, lastUpdateTime);
            } else {
                // Without a total, -1 and empty text are passed instead of a fraction.
                browser.showNotificationAt(AppUtils.getString(R.string.uploading), "", -1f, lastUpdateTime);
            }
        }
    }

    UploadTask(RemoteBrowser browser, DirectoryItem[] items, String sourceRoot, FileOpenMode openMode) {
        this.browser = browser;
        this.items = items;
        this.sourceRoot = sourceRoot;
        this.openMode = openMode;
    }

    @Override
    protected void doInBackground() throws TaskException {
        // Page 1 is the local browser that builds the tree; without it the task fails at once.
        LocalBrowser localBrowser = browser.findPage(1);
        if (localBrowser == null) {
            throw new TaskException(R.string.error);
        }
        // Collect the local tree first so that the totals are known before uploading
        DirectoryNode plan = new DirectoryNode();
        for (DirectoryItem item : items) {
            localBrowser.collectItems(sourceRoot, plan, item, false, new CancelCheck() {
                @Override
                public boolean shouldContinue() {
                    return !cancelled;
                }
            }, 0);
        }
        // A cancel during collection is checked once after all items, so the tree is then neither
        // summed nor uploaded.
        if (cancelled) {
            throw new TaskException();
        }
        DirectoryStats stats = DirectoryStats.summarize(plan);
        totalBytes = stats.getTotalSize();
        filesTotal = stats.getFileCount();
        updateProgress();
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                updateProgress();
            }
        };
        // The first tick comes one interval after scheduling, and finally cancels the timer even
        // when the walk throws.
        timer.schedule(timerTask, ProtocolClient.PROGRESS_UPDATE_INTERVAL, ProtocolClient.PROGRESS_UPDATE_INTERVAL);
        try {
            startTime = System.currentTimeMillis();
            // At the top level, remote matches come from the adapter's listing of the current
            // directory.
            uploadDirectory(sourceRoot, browser.getCurrentPath(), plan, browser.getAdapter().getAllItems());
            updateProgress();
        } finally {
            timer.cancel();
        }
    }

    /**
     * Holds the worker until the user answers. cancelled is set before the dialog opens, so any
     * close other than Replace or Keep leaves it set and ends the task. awaitingPrompt pauses
     * notification updates meanwhile.
     */
    void promptCannotResume(String remotePath) {
        awaitingPrompt = true;
        browser.acquireLoadLatch();
        cancelled = true;
        browser.showInputNeeded();
        browser.showDialog(new MessageDialog(
                AppUtils.getString(R.string.cannot_resume),
                AppUtils.getText(R.string.cannot_resume_prompt_s, remotePath),
                null,
                AppUtils.getString(R.string.replace),
                AppUtils.getString(R.string.keep),
                null,
                new MessageDialog.ChoiceCallback() {
                    @Override
                    public void onChoice(int choice) {
                        awaitingPrompt = false;
                        if (choice == AlertDialog.BUTTON_POSITIVE) {
                            conflictMode = RemoteBrowser.ConflictMode.REPLACE;
                            cancelled = false;
                        } else if (choice == AlertDialog.BUTTON_NEGATIVE) {
                            conflictMode = RemoteBrowser.ConflictMode.KEEP;
                            cancelled = false;
                        }
                        // Releasing the latch lets the waiting worker go on in uploadFile, which
                        // then reads cancelled and conflictMode.
                        browser.releaseLoadLatch();
                    }
                }
        ));
        browser.awaitLoad();
    }

    /**
     * A remembered default wins. Otherwise a stored setting of replace, resume or keep becomes the
     * default for the rest of the run. Any other setting value opens the dialog for this file.
     */
    void askConflictPolicy(String localPath, DirectoryItem localItem, DirectoryItem remoteItem) {
        if (defaultPolicy != null) {
            currentPolicy = defaultPolicy;
        } else {
            String storedChoice = App.getInstance().getSettings().getFileExistsAction();
            if (storedChoice.equals(AppConstants.fileExistsReplaceValue)) {
                currentPolicy = defaultPolicy = FileConflictPolicy.REPLACE;
            } else if (storedChoice.equals(AppConstants.fileExistsResumeValue)) {
                currentPolicy = defaultPolicy = FileConflictPolicy.RESUME_IF_SMALLER;
            } else if (storedChoice.equals(AppConstants.fileExistsKeepValue)) {
                currentPolicy = defaultPolicy = FileConflictPolicy.KEEP;
            } else {
                awaitingPrompt = true;
                browser.showInputNeeded();
                cancelled = true;
                browser.acquireLoadLatch();
                // Uses the same latch pattern as promptCannotResume: the worker waits until the
                // callback sets the policy and releases the latch.
                browser.showDialog(new FileConflictDialog(localPath, localItem, remoteItem, true, new FileConflictDialog.ConflictChoiceListener() {
                    @Override
                    public void onConflictChoice(FileConflictDialog.ConflictChoice choice) {
                        awaitingPrompt = false;
                        switch (choice) {
                            // Each plain choice applies to this file only. Each _ALL choice also
                            // becomes the default, so no further dialog is shown.
                            case REPLACE_IF_OLDER:
                                currentPolicy = FileConflictPolicy.REPLACE_IF_OLDER;
                                cancelled = false;
                                break;
                            case REPLACE_IF_OLDER_ALL:
                                currentPolicy = defaultPolicy = FileConflictPolicy.REPLACE_IF_OLDER;
                                cancelled = false;
                                break;
                            case REPLACE:
                                currentPolicy = FileConflictPolicy.REPLACE;
                                cancelled = false;
                                break;
                            case REPLACE_ALL:
                                currentPolicy = defaultPolicy = FileConflictPolicy.REPLACE;
                                cancelled = false;
                                break;
                            case RESUME:
                                currentPolicy = FileConflictPolicy.RESUME_IF_SMALLER;
                                cancelled = false;
                                break;
                            case RESUME_ALL:
                                currentPolicy = defaultPolicy = FileConflictPolicy.RESUME_IF_SMALLER;
                                cancelled = false;
                                break;
                            case SKIP:
                                currentPolicy = FileConflictPolicy.KEEP;
                                cancelled = false;
                                break;
                            case SKIP_ALL:
                                currentPolicy = defaultPolicy = FileConflictPolicy.KEEP;
                                cancelled = false;
                                break;
                            // Cancel leaves cancelled set, so uploadFile ends the task right after
                            // the wait.
                            case CANCEL:
                                break;
                            default:
                                throw new RuntimeException();
                        }
                        browser.releaseLoadLatch();
                    }
                }));
                browser.awaitLoad();
            }
        }
    }

    void uploadFile(String localPath, DirectoryItem localItem, String remotePath, DirectoryItem remoteItem, ProtocolClient.ProgressListener listener)
            throws TaskException {
        long resumeOffset = 0;
        // Conflicts are handled only in regular open mode. Other modes upload from offset 0
        // without asking.
        if (remoteItem != null && openMode.equals(FileOpenMode.REGULAR)) {
            askConflictPolicy(browser.resolveLocalPath(localPath), localItem, remoteItem);
            if (cancelled) {
                throw new TaskException();
            }
            switch (currentPolicy) {
                case REPLACE:
                    browser.logMessage(R.string.replacing_file_s, remotePath);
                    break;
                case REPLACE_IF_OLDER:
                    // The file is kept unless both times are known and the local one is strictly
                    // newer: local 100 against remote 100 is kept, while 101 against 100 is
                    // replaced.
                    if (localItem.modifiedTime() == null || remoteItem.modifiedTime() == null || localItem.modifiedTime() <= remoteItem.modifiedTime()) {
                        if (localItem.size() != null) {
                            bytesSkipped += localItem.size();
                        }
                        // Every keep clears the per-file policy; askConflictPolicy sets it again
                        // at the next conflict.
                        currentPolicy = null;
                        browser.logMessage(R.string.keeping_file_s, remotePath);
                        return;
                    }
                    browser.logMessage(R.string.replacing_file_s, remotePath);
                    break;
                case RESUME_IF_SMALLER:
                    // Resumes only when the local file is larger: local 5000 against remote 2000
                    // starts at offset 2000. Equal, smaller or unknown sizes keep the remote file.
                    if (localItem.size() != null && remoteItem.size() != null && localItem.size() > remoteItem.size()) {
                        if (connection.canResume(remotePath)) {
                            resumeOffset = remoteItem.size();
                            browser.logMessage(R.string.resuming_file_s, remotePath);
                        } else {
                            // When the server cannot resume at that path, the user chooses between
                            // a full replace and keeping the file.
                            promptCannotResume(browser.relativePath(remotePath));
                            if (cancelled) {
                                throw new TaskException();
                            }
                            if (conflictMode.equals(RemoteBrowser.ConflictMode.REPLACE)) {
                                browser.logMessage(R.string.replacing_file_s, remotePath);
                            } else {
                                bytesSkipped += localItem.size();
                                currentPolicy = null;
                                browser.logMessage(R.string.keeping_file_s, remotePath);
                                return;
                            }
                        }
                    } else {
                        if (localItem.size() != null) {
                            bytesSkipped += localItem.size();
                        }
                        currentPolicy = null;
                        browser.logMessage(R.string.keeping_file_s, remotePath);
                        return;
                    }
                    break;
                case KEEP:
                    if (localItem.size() != null) {
                        bytesSkipped += localItem.size();
                    }
                    currentPolicy = null;
                    browser.logMessage(R.string.keeping_file_s, remotePath);
                    return;
            }
        }
        FileInputStream input;
        try {
            input = AppUtils.openInputStream(localPath);
        } catch (FileNotFoundException e) {
            throw new TaskException(R.string.cannot_open_source_file_s, AppUtils.relativePath(sourceRoot, localPath));
        }
        if (resumeOffset > 0) {
            try {
                // skip can stop short, so the offset that is sent and the skipped count both use
                // the bytes actually skipped.
                resumeOffset = input.skip(resumeOffset);
                bytesSkipped += resumeOffset;
            } catch (IOException e) {
                browser.logMessage(R.string.io_error);
                throw new TaskException(R.string.cannot_read_from_source_file_s, AppUtils.relativePath(sourceRoot, localPath));
            }
        }
        browser.forgetMovedPath(remotePath);
        // The file is counted before the transfer starts, once its stream is open.
        uploadedCount++;
        try {
            if (!connection.upload(input, remotePath, resumeOffset, localItem.size(), localItem.modifiedTime(), listener)) {
                throw new TaskException(R.string.cannot_upload_file_s, AppUtils.relativePath(sourceRoot, localPath));
            }
            // The time is set only after a successful upload, only when the site asks for it, and
            // only when the client supports it.
            if (browser.site.getPreserveFileModificationTime() && connection.canSetModificationTime() && localItem.modifiedTime() != null) {
                connection.setFileModificationTime(remotePath, localItem.modifiedTime());
            }
        } finally {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
    }

    void uploadDirectory(String localPath, String remotePath, DirectoryNode localNode, DirectoryItem[] remoteChildren)
            throws TaskException {
        // Checked on entry and after each child, so a cancel set during a file ends the walk
        // before the next one starts.
        if (cancelled) {
            throw new TaskException();
        }
        DirectoryItem[] localChildren = localNode.getChildren();
        for (DirectoryItem localChild : localChildren) {
            String childLocalPath = AppUtils.joinPath(localPath, localChild.name());
            String childRemotePath = AppUtils.joinPath(remotePath, localChild.name());
            if (localChild.isDirectory()) {
                // A cached listing is used as is. Otherwise makeDirectory is called on the path:
                // if it succeeds, the cache entry is dropped and the children stay null. If it
                // fails, the path is listed, and a null listing ends the task with "cannot
                // create".
                DirectoryItem[] childRemoteChildren = browser.getDirectoryCache().get(childRemotePath);
                if (childRemoteChildren == null) {
                    if (connection.makeDirectory(childRemotePath)) {
                        browser.forgetCachedPath(childRemotePath);
                    } else {
                        childRemoteChildren = browser.listDirectory(childRemotePath);
                        if (childRemoteChildren == null) {
                            throw new TaskException(R.string.cannot_create_remote_directory_s, browser.relativePath(childRemotePath));
                        }
                    }
                }
                uploadDirectory(childLocalPath, childRemotePath, (DirectoryNode) localChild, childRemoteChildren);
                // A directory's time is set after its contents are uploaded, because adding
                // entries to a folder can change its time.
                if (browser.site.getPreserveFileModificationTime() && connection.canSetModificationTime() && localChild.modifiedTime() != null) {
                    connection.setDirectoryModificationTime(childRemotePath, localChild.modifiedTime());
                }
            } else {
                // The label shows the file number, the total and the path relative to the
                // browser's directory.
                filesDone++;
                currentFileLabel = AppUtils.getText(R.string.file_d_d_s,
                        filesDone, filesTotal, browser.relativePath(childRemotePath));
                DirectoryItem remoteMatch = null;
                // Without a remote listing, as for a newly made folder, no match is found and the
                // file is uploaded without a conflict check.
                if (remoteChildren != null) {
                    remoteMatch = DirectoryItem.findByName(remoteChildren, localChild.name());
                }
                uploadFile(childLocalPath, localChild, childRemotePath, remoteMatch, progressListener);
            }
            if (cancelled) {
                throw new TaskException();
            }
        }
    }

    /**
     * The current path's cache entry is always dropped; the view is reloaded only when success is
     * true.
     */
    void refreshListing(boolean success) {
        browser.invalidatePath(browser.getCurrentPath());
        if (success) {
            browser.refresh();
        }
    }

    @Override
    protected void onPostExecute() {
        // The lock is released first on every outcome, pairing the acquire in onPreExecute.
        browser.releaseConnectionLock();
        browser.dismissDialog(progressDialog);
        TaskException error = getError();
        // A lost connection skips the reload and hands over to the browser's lost-connection
        // handling.
        if (error instanceof FtpException) {
            refreshListing(false);
            browser.handleConnectionLost();
        } else if (cancelled) {
            // A cancel is not treated as an error: the upload notification is removed and the
            // partial result is shown.
            App.getInstance().getNotifier().cancel(R.drawable.ic_stat_notify);
            browser.logMessage(R.string.transfer_aborted);
            refreshListing(true);
        } else if (error != null) {
            browser.showMessage(R.string.upload_failed);
            browser.showDialog(new MessageDialog(
                    AppUtils.getString(R.string.error),
                    error.getMessage(), null,
                    AppUtils.getString(R.string.close),
                    null, null,
                    new MessageDialog.ChoiceCallback() {
                        @Override
                        public void onChoice(int choice) {
                            refreshListing(true);
                        }
                    }
            ));
        } else {
            browser.showMessage(R.string.upload_finished);
            // Elapsed time runs from the start of the walk, so time spent collecting files is not
            // counted.
            browser.showTransferStats(System.currentTimeMillis() - startTime, bytesDone, uploadedCount);
            refreshListing(true);
        }
    }

    @Override
    protected void onPreExecute() {
        // The engine is captured after the lock is taken. The cancel listener only sets the flag
        // that the progress listener and the walk check.
        browser.acquireConnectionLock();
        connection = browser.engine;
        progressDialog = new TransferProgressDialog(
                AppUtils.getString(R.string.uploading),
                AppUtils.getString(R.string.finding_files),
                "", null, new TransferProgressDialog.ProgressCancelListener() {
            @Override
            public void onCancel() {
                cancelled = true;
            }
        }
        );
        browser.showDialog(progressDialog);
    }
}
