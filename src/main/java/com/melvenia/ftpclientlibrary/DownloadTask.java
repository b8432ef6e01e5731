/*
 * Downloads a set of selected remote items into a local base folder as a background task, with a
 * progress dialog and a notification. onPreExecute takes the connection lock, captures the current
 * remote path and shows the dialog. doInBackground gathers every item into one DirectoryNode tree,
 * totals it, checks free space, then recurses through downloadDirectory and downloadFile while a
 * Timer refreshes progress; onPostExecute releases the lock and reports through the callback. The
 * aborted flag is shared by the cancel button, the progress listener and every prompt: a prompt
 * sets it, blocks the worker on the browser's load latch, and clears it only for a go-on choice.
 */
package com.melvenia.ftpclientlibrary;

import android.content.DialogInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

class DownloadTask extends BackgroundTask {
  
  /**
   * Local folder that receives the download; it is also the folder checked for free space and the
   * base for paths in the close-error message.
   */
  final String localBase;
  final RemoteBrowser browser;
  /**
   * REGULAR enables existing-file conflict handling, STREAM enables the early stream-limit result,
   * and EDIT, VIEW and STREAM replace the finished message with a notification cancel.
   */
  final FileOpenMode openMode;
  /**
   * Selected remote items, collected relative to remotePath in doInBackground.
   */
  final DirectoryItem[] items;
  
  final RemoteBrowser.TransferCallback callback;
  
  /**
   * Created in onPreExecute; updateProgress writes to it from both the worker and the timer
   * thread.
   */
  TransferProgressDialog progressDialog;
  
  /**
   * Null when the tree's total size is unknown, which turns off the free-space check, the progress
   * fraction and the stream limit; the listener raises it if more bytes arrive than were listed.
   */
  Long totalSize;
  /**
   * Bytes received across all files of this task, never reset between files.
   */
  long transferredBytes;
  /**
   * Bytes counted as done without being downloaded (kept files and the part already on disk when
   * resuming), so progress still reaches the total.
   */
  long skippedBytes;
  /**
   * Bytes received since the last updateProgress; guarded by this task's monitor because the
   * download thread adds and the timer thread clears.
   */
  long bytesSinceUpdate;
  
  String currentFileName;
  
  long startTime;
  
  /**
   * Shared stop flag: set by the cancel button and by each prompt while it waits, polled between
   * items and returned negated from onProgress to stop a transfer.
   */
  boolean aborted;
  
  /**
   * Action chosen for the file now in conflict; set back to null after a file is kept.
   */
  FileConflictPolicy currentAction;
  /**
   * Once set, every later conflict takes this action without reading settings or asking again.
   */
  FileConflictPolicy applyToAllAction; 
  
  /**
   * One-based index of the file being downloaded, shown with totalFileCount in the dialog label.
   */
  int fileCount;
  int totalFileCount;
  
  /**
   * True while a prompt waits for the user; updateProgress skips notifications then.
   */
  boolean promptShowing;
  String remotePath;
  
  ProtocolClient downloader;
  
  /**
   * Answer of the cannot-resume prompt: REPLACE downloads the whole file, KEEP skips it.
   */
  RemoteBrowser.ConflictMode defaultExistingAction;
  
  /**
   * Only stores the arguments; the connection engine, lock and remote path are taken in
   * onPreExecute.
   */
  DownloadTask(final RemoteBrowser browser, final FileOpenMode openMode, final RemoteBrowser.TransferCallback callback,
      String localBase, DirectoryItem[] items) {
    
    this.browser = browser;
    this.openMode = openMode;
    this.callback = callback;
    this.localBase = localBase;
    this.items = items;
  }
  
  /**
   * Walks node's children, creating local folders and downloading files under downloadPath.
   * downloadChildren is the local listing of downloadPath and supplies the existing item for
   * conflict checks; null means nothing is known there, so files are written without asking.
   */
  private void downloadDirectory(String remotePath, String downloadPath, DirectoryNode node, DirectoryItem[] downloadChildren)
      throws TaskException {
    
    if (aborted) {
      throw new TaskException();
    }

    for (DirectoryItem child : node.getChildren()) {

      String itemPath = AppUtils.joinPath(remotePath, child.name());
      String downloadItemPath = AppUtils.joinPath(downloadPath, child.name());

      // Names that are empty, "." or "..", or hold a separator or NUL would not map to one entry
      // inside downloadPath, so the whole download stops with a matching error.
      if (!isSingleLocalName(child.name())) {
        
        if (child.isDirectory()) {
          throw new TaskException(R.string.cannot_create_local_directory_s,
              browser.resolveLocalPath(downloadItemPath));
        }
        throw new TaskException(R.string.cannot_open_target_file_s, browser.resolveLocalPath(downloadItemPath));
      }

      if (child.isDirectory()) {
        
        // Stays null when the folder is newly created, so its files are written without conflict
        // checks.
        DirectoryItem[] newDownloadChildren = null;
        
        // May be null when the local page is not open; every use below checks for that.
        LocalBrowser localBrowser = browser.findPage(1);
        
        try {
          AppUtils.createDirectory(downloadItemPath, true);
          
          if (localBrowser != null) {
            
            localBrowser.forgetPath(downloadItemPath);
          }
          
        }
        catch (IOException ioe) {
          // the directory may already exist; use what the local browser knows about it
          if (localBrowser != null) {
            
            newDownloadChildren = localBrowser.getDirectoryCache().get(downloadItemPath);
            if (newDownloadChildren == null) {
              newDownloadChildren = localBrowser.listDirectory(downloadItemPath);
            }
          }
          
          if (newDownloadChildren == null) {
            
            browser.logMessage(R.string.cannot_create_local_directory_log_s, downloadItemPath);
            
            throw new TaskException(R.string.cannot_create_local_directory_s,
                browser.resolveLocalPath(downloadItemPath));
          }
        }
        
        // The folder's modification time is set only after its contents are written, since adding
        // files changes a folder's time.
        downloadDirectory(itemPath, downloadItemPath, (DirectoryNode) child, newDownloadChildren);
        
        if (browser.site.getPreserveFileModificationTime()) {
          
          if (child .modifiedTime() != null) {
            
            AppUtils.setModifiedTime(downloadItemPath, child .modifiedTime());
          }
        }
      }
      else {
        
        // Counted before the label is built, so the first file reads as file 1 of totalFileCount.
        fileCount++;

        currentFileName = AppUtils.getText(R.string.file_d_d_s, fileCount, totalFileCount, browser
            .relativePath(itemPath));
        
        // The local item with the same name, or null when there is none or no listing is known.
        downloadFile(itemPath, child, downloadItemPath,
            downloadChildren == null ? null : DirectoryItem.findByName(downloadChildren, child.name()), streamListener);
      }

      // Checked after each child so a cancel stops before the next item starts.
      if (aborted) {
        throw new TaskException();
      }
    }
  }
  
  /**
   * Returns true only for a non-empty name other than "." and ".." that holds no '/', no platform
   * separator and no NUL; for example "a/b" and ".." both give false.
   */
  private static boolean isSingleLocalName(String name) {
    
    return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..") && name.indexOf('/') < 0
        && name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
  }
  
  /**
   * Runs the whole download on the worker; each abort check throws TaskException so onPostExecute
   * reports an abort.
   */
  @Override
  protected void doInBackground() throws TaskException {
    
    DirectoryNode rootNode = new DirectoryNode();
    
    for (DirectoryItem item : items) {
      
      // The cancel check lets tree collection stop as soon as aborted is set.
      browser.collectTree(remotePath, rootNode, item, false, new CancelCheck() {
        
        @Override public boolean shouldContinue() {
          return !aborted;
        }
      }, 0);
    }
    
    if (aborted) {
      throw new TaskException();
    }
    
    // The summary gives the total byte size, which can be null, and the file count used in the
    // labels.
    DirectoryStats stats = DirectoryStats.summarize(rootNode);
    totalSize = stats.getTotalSize();
    totalFileCount = stats.getFileCount();
    
    // Shows the file count and label before any byte moves.
    updateProgress();
    
    if (totalSize != null) {
      
      checkFreeSpace();
    }

    if (aborted) {
      throw new TaskException();
    }
    
    // Refreshes dialog and notification at the engine's progress interval while files download.
    Timer progressTimer = new Timer();
    progressTimer.schedule(new TimerTask() {
      
      @Override public void run() {
        
        updateProgress();
      }
    }, ProtocolClient.PROGRESS_UPDATE_INTERVAL, ProtocolClient.PROGRESS_UPDATE_INTERVAL);
    
    try {
      // Taken just before the transfer, so the reported stats leave out the scanning and prompt
      // time.
      startTime = System.currentTimeMillis();
      
      LocalBrowser localBrowser = browser.findPage(1);
      // The local page's current items serve as the existing listing for the top level of
      // localBase, or null when the page is not open.
      DirectoryItem[] localItems = localBrowser != null ? localBrowser.getAdapter().getAllItems() : null;
      
      downloadDirectory(remotePath, localBase, rootNode, localItems);
      
      updateProgress(); // finish it off
    }
    finally {
      // Cancelled in finally so the timer stops after errors and aborts as well as on success.
      progressTimer.cancel();
    }
  }
  
  /**
   * Asks whether to replace or keep a file that cannot be resumed, blocking the worker until the
   * user answers. aborted is set first so any choice other than the two buttons ends the download;
   * the latch is taken before the dialog appears so the callback's release always has a matching
   * acquire.
   */
  void promptCannotResume(String path) {
    
    promptShowing = true;
    
    aborted = true;
    
    browser.acquireLoadLatch();
    browser.showInputNeeded();
    
    browser.showDialog(new MessageDialog(AppUtils.getString(R.string.cannot_resume), AppUtils.getText(
        R.string.cannot_resume_prompt_s, path), null, AppUtils.getString(R.string.replace), AppUtils.getString(R.string.keep),
        null, new MessageDialog.ChoiceCallback() {
          
          @Override public void onChoice(int choiceId) {
            
            promptShowing = false;
            
            if (choiceId == DialogInterface.BUTTON_POSITIVE) {
              
              defaultExistingAction = RemoteBrowser.ConflictMode.REPLACE;
              aborted = false;
            }
            else if (choiceId == DialogInterface.BUTTON_NEGATIVE) {
              
              defaultExistingAction = RemoteBrowser.ConflictMode.KEEP;
              aborted = false;
            }
            
            browser.releaseLoadLatch();
          }
        }));
    
    browser.awaitLoad();
  }
  
  /**
   * Sets currentAction for a file that already exists locally. A sticky applyToAllAction wins;
   * otherwise a fixed setting is used and also stored as applyToAllAction, so it is read only once
   * per task; any other setting value opens the conflict dialog and blocks the worker until a
   * choice is made.
   */
  void chooseExistingFileAction(String localPath, final DirectoryItem item, final DirectoryItem existingItem) {
    
    if (applyToAllAction != null) {
      
      currentAction = applyToAllAction;
    }
    else {
      
      String fileExistsDownload = App.getInstance().getSettings().getFileExistsAction();
      
      if (fileExistsDownload.equals(AppConstants.fileExistsReplaceValue)) {
        
        currentAction = applyToAllAction = FileConflictPolicy.REPLACE;
      }
      else if (fileExistsDownload.equals(AppConstants.fileExistsResumeValue)) {
        
        currentAction = applyToAllAction = FileConflictPolicy.RESUME_IF_SMALLER;
      }
      else if (fileExistsDownload.equals(AppConstants.fileExistsKeepValue)) {
        
        currentAction = applyToAllAction = FileConflictPolicy.KEEP;
      }
      else {
        
        promptShowing = true;
        
        aborted = true;
        
        browser.acquireLoadLatch();
        browser.showInputNeeded();
        
        // CANCEL leaves aborted set, so downloadFile throws after the prompt; each _ALL choice
        // also fills applyToAllAction, so picking SKIP_ALL keeps every later conflicting file
        // without asking.
        browser.showDialog(new FileConflictDialog(localPath, item, existingItem, true, new FileConflictDialog.ConflictChoiceListener() {
          
          @Override public void onConflictChoice(FileConflictDialog.ConflictChoice choice) {
            
            promptShowing = false;
            
            switch (choice) {
            
              case CANCEL:
                break;
              
              case REPLACE:
                currentAction = FileConflictPolicy.REPLACE;
                aborted = false;
                break;
              
              case REPLACE_ALL:
                currentAction = applyToAllAction = FileConflictPolicy.REPLACE;
                aborted = false;
                break;
              
              case RESUME:
                currentAction = FileConflictPolicy.RESUME_IF_SMALLER;
                aborted = false;
                break;
              
              case RESUME_ALL:
                currentAction = applyToAllAction = FileConflictPolicy.RESUME_IF_SMALLER;
                aborted = false;
                break;
              
              case REPLACE_IF_OLDER:
                currentAction = FileConflictPolicy.REPLACE_IF_OLDER;
                aborted = false;
                break;
              
              case REPLACE_IF_OLDER_ALL:
                currentAction = applyToAllAction = FileConflictPolicy.REPLACE_IF_OLDER;
                aborted = false;
                break;
              
              case SKIP:
                currentAction = FileConflictPolicy.KEEP;
                aborted = false;
                break;
              
              case SKIP_ALL:
                currentAction = applyToAllAction = FileConflictPolicy.KEEP;
                aborted = false;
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
  
  /**
   * Suppressed once the stream limit has already reported success, so the callback gets at most
   * one true from that path.
   */
  void notifyCompletion(boolean result) {
    
    if (!streamLimitReached) {
      
      callback.onResult(result);
    }
  }
  
  /**
   * Called by the engine with each received chunk; returning false stops the transfer when aborted
   * is set.
   */
  final ProtocolClient.ProgressListener streamListener = new ProtocolClient.ProgressListener() {
    
    @Override public boolean onProgress(long byteCount) {
      
      transferredBytes += byteCount;
      synchronized (DownloadTask.this) {
        bytesSinceUpdate += byteCount;
      }
      
      if (totalSize != null) {
        
        // Keeps the fraction at or below one: with totalSize 1000 and 1100 bytes counted,
        // totalSize becomes 1100.
        if (transferredBytes + skippedBytes > totalSize) {
          
          totalSize = transferredBytes + skippedBytes;
        }
        
        // The stream check sits inside the known-size branch, so with an unknown total no early
        // result is sent.
        if (openMode.equals(FileOpenMode.STREAM) && !streamLimitReached) {
          
          // The limit is read from settings once, on the first progress call, and kept for the
          // task.
          if (streamLimit == null) {
            
            String streamBuffer = App.getInstance().getSettings().getStreamBuffer();
            
            if (streamBuffer.equals(RemoteBrowser.BUFFER_SIZE_1_MB)) {
              
              streamLimit = (long) 1024 * 1024;
            }
            else if (streamBuffer.equals(RemoteBrowser.BUFFER_SIZE_5_MB)) {
              
              streamLimit = (long) 1024 * 1024 * 5;
            }
            else if (streamBuffer.equals(RemoteBrowser.BUFFER_SIZE_15_MB)) {
              
              streamLimit = (long) 1024 * 1024 * 15;
            }
            else if (streamBuffer.equals(RemoteBrowser.BUFFER_SIZE_50_MB)) {
              
              streamLimit = (long) 1024 * 1024 * 50;
            }
            else {
              // A buffer setting outside the four known values throws.
              throw new RuntimeException();
            }
          }
          
          // Reports success on the UI side as soon as enough bytes are buffered, while the
          // download itself keeps going; for a 1 MB setting that is at 1,048,576 bytes.
          if (transferredBytes >= streamLimit) {
            
            streamLimitReached = true;
            
            browser.runOnUi(new Runnable() {
              
              @Override public void run() {
                
                callback.onResult(true);
              }
            });
          }
        }
      }
      
      return !aborted;
    }
  };
  
  Long streamLimit;
  boolean streamLimitReached;
  
  /**
   * Writes one remote file to localPath, first resolving a conflict when existingItem is known and
   * the mode is REGULAR. Each skip path adds the remote size to skippedBytes, clears currentAction
   * and returns without opening anything.
   */
  void downloadFile(final String remotePath, DirectoryItem item, String localPath,
      DirectoryItem existingItem, ProtocolClient.ProgressListener progressListener) throws TaskException {
    
    long resumePosition = 0;
    
    if (existingItem != null && openMode.equals(FileOpenMode.REGULAR)) {
      
      chooseExistingFileAction(browser.resolveLocalPath(localPath), item, existingItem);
      
      if (aborted) {
        throw new TaskException();
      }
      
      switch (currentAction) {
        
        case REPLACE: {
          browser.logMessage(R.string.replacing_file_s, localPath);
          break;
        }
        case RESUME_IF_SMALLER: {
          
          // Resumes only when both sizes are known and the remote one is larger: remote 500 bytes
          // and local 200 gives resumePosition 200; any other case keeps the local file.
          if (item.size() != null && existingItem.size() != null && item.size() > existingItem.size()) {
            
            if (downloader.canResume(remotePath)) {
              
              resumePosition = existingItem.size();
              
              browser.logMessage(R.string.resuming_file_s, localPath);
            }
            else {
              
              promptCannotResume(browser.resolveLocalPath(localPath));
              
              if (aborted) {
                throw new TaskException();
              }
              
              // Only REPLACE or KEEP can reach here, since any other answer left aborted set and
              // threw above.
              if (defaultExistingAction.equals(RemoteBrowser.ConflictMode.REPLACE)) {
                
                browser.logMessage(R.string.replacing_file_s, localPath);
              }
              else {
                
                skippedBytes += item.size();
                
                currentAction = null;
                
                browser.logMessage(R.string.keeping_file_s, localPath);
                
                return;
              }
            }
          }
          else {
            
            if (item.size() != null) {
              
              skippedBytes += item.size();
            }
            
            currentAction = null;
            
            browser.logMessage(R.string.keeping_file_s, localPath);
            
            return;
          }
          break;
        }
        case KEEP: {
          
          if (item.size() != null) {
            
            skippedBytes += item.size();
          }
          
          currentAction = null;
          
          browser.logMessage(R.string.keeping_file_s, localPath);
          
          return;
        }
        case REPLACE_IF_OLDER: {
          
          // Replaces only when both times are known and the remote one is newer; missing times
          // keep the local file.
          if (item.modifiedTime() != null && existingItem.modifiedTime() != null
              && item.modifiedTime() > existingItem.modifiedTime()) {
            
            browser.logMessage(R.string.replacing_file_s, localPath);
          }
          else {
            
            if (item.size() != null) {
              
              skippedBytes += item.size();
            }
            
            currentAction = null;
            
            browser.logMessage(R.string.keeping_file_s, localPath);
            
            return;
          }
          break;
        }
      }
    }
    
    FileOutputStream outputStream;
    
    try {
      // Resuming opens the file for appending and counts the bytes already on disk as skipped, so
      // progress starts from them.
      if (resumePosition > 0) {
        
        outputStream = AppUtils.openOutputStream(localPath, true);
        
        skippedBytes += resumePosition;
      }
      else {
        
        outputStream = AppUtils.openOutputStream(localPath, false);
      }
    }
    catch (FileNotFoundException e) {
      browser.logMessage(R.string.cannot_open_target_file_log_s, localPath);
      throw new TaskException(R.string.cannot_open_target_file_s, browser.resolveLocalPath(localPath));
    }
    
    LocalBrowser localBrowser = browser.findPage(1);
    
    if (localBrowser != null) {
      // The local page is told about the path before writing and again after a successful regular
      // download.
      localBrowser.invalidatePath(localPath, false);
    }
    
    try {
      // Counts every file opened for download, including ones that then fail; it is reported in
      // the transfer stats.
      openedFileCount++;
      
      boolean result = downloader.download(remotePath, outputStream, resumePosition, progressListener);
      
      if (localBrowser != null && result && openMode.equals(FileOpenMode.REGULAR)) {
        localBrowser.invalidatePath(localPath, true);
      }
      
      if (!result) {
        throw new TaskException(R.string.cannot_download_file_s, browser.relativePath(remotePath));
      }
      
      if (browser.site.getPreserveFileModificationTime()) {
        
        if (item.modifiedTime() != null) {
          
          AppUtils.setModifiedTime(localPath, item.modifiedTime());
        }
      }
    }
    finally {
      // The stream is closed whether the download succeeded or threw.
      try {
        outputStream.close();
      }
      catch (IOException e) {
        throw new TaskException(R.string.cannot_close_target_file_s, AppUtils.relativePath(localBase,
            localPath));
      }
    }
  }
  
  long openedFileCount;
  
  /**
   * Releases the connection lock and dismisses the progress dialog first, then reports in this
   * order: a lost connection, an abort, another error, or success.
   */
  @Override protected void onPostExecute() {
    
    browser.releaseConnectionLock();
    
    browser.dismissDialog(progressDialog);
    
    TaskException taskException = getError();
    
    // Checked before aborted, so an FtpException is handled as a lost connection even if the user
    // also cancelled; with a local page open it is refreshed first and the result follows from its
    // callback.
    if (taskException instanceof FtpException) {
      
      LocalBrowser localBrowser = browser.findPage(1);
      
      if (localBrowser != null) {
        
        localBrowser.removeCurrentTreeFromCache();
        
        localBrowser.refresh(new AbstractBrowserFragment.BooleanCallback() {
          
          @Override public void onResult(boolean success) {
            
            browser.handleConnectionLost();
            
            notifyCompletion(false);
          }
        });
      }
      else {
        
        browser.handleConnectionLost();
        
        notifyCompletion(false);
      }
    }
    else if (aborted) {
      
      App.getInstance().getNotifier().cancel(R.drawable.ic_stat_notify);
      
      browser.logMessage(R.string.transfer_aborted);
      
      notifyCompletion(false);
    }
    else if (taskException != null) {
      
      browser.showMessage(R.string.download_failed);
      
      // The false result is delivered only after the user closes the error dialog.
      browser.showDialog(new MessageDialog(AppUtils.getString(R.string.error), taskException
          .getMessage(), null, AppUtils.getString(R.string.close), null, null, new MessageDialog.ChoiceCallback() {
        
        @Override public void onChoice(int choiceId) {
          
          notifyCompletion(false);
        }
      }));
    }
    else {
      
      if (openMode.equals(FileOpenMode.EDIT) || openMode.equals(FileOpenMode.VIEW) || openMode.equals(FileOpenMode.STREAM)) {
        
        App.getInstance().getNotifier().cancel(R.drawable.ic_stat_notify);
      }
      else {
        
        browser.showMessage(R.string.download_finished);
      }
      
      browser.showTransferStats(System.currentTimeMillis() - startTime, transferredBytes, openedFileCount);
      
      notifyCompletion(true);
    }
  }
  
  /**
   * Takes the engine and the connection lock that onPostExecute releases, and records the remote
   * folder the selected items are resolved against.
   */
  @Override protected void onPreExecute() {
    
    downloader = browser.engine;
    
    browser.acquireConnectionLock();
    
    remotePath = browser.getCurrentPath();
    
    progressDialog = new TransferProgressDialog(AppUtils.getString(R.string.downloading), AppUtils.getString(R.string.finding_files), "", null, new TransferProgressDialog.ProgressCancelListener() {
      
      // Cancel only sets the flag; the worker stops at its next check or when onProgress returns
      // false.
      @Override public void onCancel() {
        aborted = true;
      }
    });
    
    browser.showDialog(progressDialog);
  }
  
  /**
   * Expects totalSize to be non-null. Asks the user when usable space is below the total plus
   * 102,400 bytes: with 10,000,000 bytes to fetch and 10,050,000 usable, 10,050,000 < 10,102,400,
   * so the prompt appears; only Continue clears aborted.
   */
  void checkFreeSpace() {
    
    long bytesLeft = totalSize;
    long usableSpace = new File(localBase).getUsableSpace();
    
    if (usableSpace < bytesLeft + (1024 * 100)) { // always leave some free space
      
      aborted = true;
      
      browser.acquireLoadLatch();
      browser.showInputNeeded();
      
      browser.showDialog(new MessageDialog(AppUtils.getString(R.string.not_enough_space), AppUtils.getText(
          R.string.not_enough_space_s_s, AppUtils.formatSize(bytesLeft), AppUtils.formatSize(usableSpace)), null, AppUtils.getString(R.string.continue_), AppUtils.getString(R.string.cancel),
          null, new MessageDialog.ChoiceCallback() {
            
            @Override public void onChoice(int choiceId) {
              
              if (choiceId == DialogInterface.BUTTON_POSITIVE) {
                
                aborted = false;
              }
              
              browser.releaseLoadLatch();
            }
          }));
      
      browser.awaitLoad();
    }
  }
  
  long lastUpdateTime;
  
  /**
   * Returns the done fraction, or null when the size is unknown or not positive; 300 transferred
   * plus 200 skipped of 1000 gives 0.5.
   */
  Float getProgress() {
    
    return totalSize == null || totalSize <= 0 ? null : ((float) (transferredBytes + skippedBytes) / (float) totalSize);
  }
  
  /**
   * Called from both the timer thread and the worker.
   */
  void updateProgress() {
    
    Float progress = getProgress();
    
    long sinceUpdate;
    
    // Taken and cleared under the lock that the download thread adds under, so no bytes are lost.
    synchronized (this) {
      sinceUpdate = bytesSinceUpdate;
      bytesSinceUpdate = 0;
    }
    
    String progressText = AppUtils.formatProgress(startTime, totalSize, transferredBytes, skippedBytes, sinceUpdate);
    
    progressDialog.update(currentFileName, progressText, progress);
    
    if (!promptShowing) {
      
      // Fixed at the first call and passed unchanged to every later notification of this task.
      if (lastUpdateTime == 0) {
        lastUpdateTime = System.currentTimeMillis();
      }
      
      if (progress != null) {
        browser.showNotificationAt(AppUtils.getString(R.string.downloading), progressText, progress, lastUpdateTime);
      }
      else {
        // With no known fraction the notification gets empty text and -1f in place of a fraction.
        browser.showNotificationAt(AppUtils.getString(R.string.downloading), "", -1f, lastUpdateTime);
      }
    }
  }
};
