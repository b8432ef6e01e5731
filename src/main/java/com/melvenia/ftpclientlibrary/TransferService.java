/*
 * Foreground service that runs queued transfers with one worker thread per site that has waiting
 * transfers. onStartCommand either handles the Stop, Pause and Resume actions sent from its
 * notification, or starts a refresh timer and the workers. Each worker keeps one client while it
 * pulls that site's waiting transfers one at a time, walking a directory tree of files and
 * resuming files the task marked as started. The last worker to end stops the service and posts a
 * finished notification. A static pause flag guarded by pauseLock blocks progress callbacks,
 * cancelled makes workers requeue and exit, and every status change is sent as a local broadcast.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public final class TransferService extends Service {
    /**
     * Action carried by the notification's Stop button and matched first in onStartCommand.
     */
    private static final String stopAction = AppUtils.qualifiedName("ACTION_STOP");
    /**
     * Static so other classes can ask isRunning without binding; it is true from onCreate until
     * onDestroy.
     */
    private static boolean running = false;
    private static final Object pauseLock = new Object();
    /**
     * Static and volatile so worker threads see a change without taking the lock. Writers hold
     * pauseLock, so a resume's notifyAll reaches every listener waiting on it.
     */
    private static volatile boolean paused = false;
    private final ArrayList<TransferWorker> workers = new ArrayList<>();
    /**
     * Cleared in onCreate and set only in onDestroy. The worker loop, both scans, the directory
     * walks and the progress callbacks poll it to stop early.
     */
    private volatile boolean cancelled;
    private Timer refreshTimer;
    /**
     * Zero until the first foreground notification is built. After that it keeps the same start
     * time across all refreshes of this service instance.
     */
    private long notificationStartTime;

    public static boolean isRunning() {
        return running;
    }

    public static boolean isPaused() {
        return paused;
    }

    private void broadcastUpdate() {
        LocalBroadcastManager.getInstance(TransferService.this).sendBroadcast(new Intent(AppConstants.broadcastAction));
    }

    /**
     * Adding and starting under the lock means a worker that ends at once still finds itself in
     * the list when removeWorker takes the same lock.
     */
    private void startWorker(TransferWorker worker) {
        synchronized (workers) {
            workers.add(worker);
            worker.start();
        }
    }

    /**
     * Runs on the worker thread as its last step. It returns at once when cancelled: onDestroy
     * then holds the workers lock while joining each worker and clears the list itself, so a
     * worker waiting here for that lock would never end.
     */
    private void removeWorker(TransferWorker worker) {
        if (cancelled)
            return;
        synchronized (workers) {
            workers.remove(worker);
            // The last worker out ends the service. The refresh timer is cancelled so it can't
            // re-post the ongoing notification over the finished one.
            if (workers.size() == 0) {
                stopSelf();
                refreshTimer.cancel();
                // Detached first, so the finished notification outlives the stopped service.
                stopForeground(false);
                showFinishedNotification();
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void showFinishedNotification() {
        App.getInstance().getNotifier().show(R.drawable.ic_stat_svcnotify,
                new Intent(this, MainActivity.class).setAction(AppConstants.focusAction),
                null,
                getString(R.string.transfer_service_finished),
                "",
                null,
                true,
                System.currentTimeMillis(),
                true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        cancelled = false;
        // Enters the foreground before any worker starts; with the service disabled in settings,
        // the notification carries no progress.
        updateForegroundNotification();
        // Held for the whole life of the service and released in onDestroy, so each acquire is
        // paired with one release.
        App.getInstance().getWakeLock().acquire();
        running = true;
        // A new instance always starts unpaused, even if an earlier one ended while paused.
        TransferService.paused = false;
        broadcastUpdate();
    }

    @Override
    public void onDestroy() {
        // Null when no regular start command has created a timer, for example when the service is
        // stopped from the notification first.
        if (refreshTimer != null)
            refreshTimer.cancel();
        // Set before the workers are shut down so that their loops and callbacks stop, and so that
        // removeWorker returns instead of waiting for the lock held below.
        cancelled = true;
        App.getInstance().getWakeLock().release();
        synchronized (workers) {
            for (TransferWorker worker : workers) {
                // shutdown closes the client from a helper thread and interrupts the worker,
                // cutting short a retry sleep or a pause wait. join then waits for run to requeue
                // its task and finish.
                worker.shutdown();
                try {
                    worker.join();
                } catch (InterruptedException e) {
                    throw new RuntimeException(); // fatal
                }
            }
            workers.clear();
        }
        running = false;
        // Cleared so that isPaused reports false once the service is gone.
        TransferService.paused = false;
        broadcastUpdate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification buttons come back as start commands. These three cases return early without
        // touching workers or the timer.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(stopAction)) {
            stopSelf();
            return START_STICKY;
        } else if (intent != null && intent.getAction() != null && intent.getAction().equals(AppConstants.pauseAction)) {
            // Pausing only sets the flag; progress callbacks see it on their next call and block
            // there.
            synchronized (pauseLock) {
                TransferService.paused = true;
            }
            updateForegroundNotification();
            broadcastUpdate();
            return START_STICKY;
        } else if (intent != null && intent.getAction() != null && intent.getAction().equals(AppConstants.resumeAction)) {
            // Clearing the flag and calling notifyAll under the same lock wakes every callback
            // blocked in pauseLock.wait. Each one re-checks the flag inside the lock before going
            // on.
            synchronized (pauseLock) {
                TransferService.paused = false;
                pauseLock.notifyAll();
            }
            // Rebuilt so the notification swaps Resume back to Pause and shows the active text.
            updateForegroundNotification();
            broadcastUpdate();
            return START_STICKY;
        }
        // A plain start with the service disabled in settings ends at once, without a timer or
        // workers.
        if (!App.getInstance().getSettings().isServiceEnabled()) {
            stopSelf();
        } else {
            // The timer exists before any worker, which cancels it when it is the last to end, and
            // a repeated start replaces the previous timer instead of leaving it running.
            if (refreshTimer != null)
                refreshTimer.cancel();
            refreshTimer = new Timer();
            // The first refresh comes 5000 ms after scheduling and then every 5000 ms, on the
            // Timer's own thread.
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateForegroundNotification();
                }
            }, 5000, 5000);
            // One worker is created for each site returned by getWaitingSites.
            for (Site site : App.getInstance().getTransferQueue().getWaitingSites()) {
                startWorker(new TransferWorker(site));
            }
            synchronized (workers) {
                // With nothing waiting no worker runs, and only the last worker stops the service.
                if (workers.isEmpty())
                    stopSelf();
            }
        }
        // START_STICKY makes the system restart a killed service with a null intent, which skips
        // all three action checks and takes the normal start path.
        return START_STICKY;
    }

    /**
     * Rebuilds and re-posts the ongoing notification. It is called from onCreate, after pause or
     * resume, and by the refresh timer thread.
     */
    private void updateForegroundNotification() {
        // All three PendingIntents use request code 0 with FLAG_UPDATE_CURRENT. They stay distinct
        // because their intents carry different actions.
        NotificationCompat.Action stopAction = new NotificationCompat.Action(R.drawable.ic_action_stop_holo_dark,
                getString(R.string.stop),
                PendingIntent.getService(this, 0,
                        new Intent(this, TransferService.class).setAction(TransferService.stopAction),
                        PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationCompat.Action pauseOrResumeAction;
        if (TransferService.paused) {
            pauseOrResumeAction = new NotificationCompat.Action(R.drawable.ic_action_resume_holo_dark,
                    getString(R.string.resume),
                    PendingIntent.getService(this, 0,
                            new Intent(this, TransferService.class).setAction(AppConstants.resumeAction),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            pauseOrResumeAction = new NotificationCompat.Action(R.drawable.ic_action_pause_holo_dark,
                    getString(R.string.pause),
                    PendingIntent.getService(this, 0,
                            new Intent(this, TransferService.class).setAction(AppConstants.pauseAction),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }
        NotificationCompat.Action[] actions = new NotificationCompat.Action[]{
                stopAction,
                pauseOrResumeAction
        };
        Float progress;
        if (!App.getInstance().getSettings().isServiceEnabled())
            progress = null;
        else
            progress = App.getInstance().getTransferQueue().getOverallProgress();
        if (notificationStartTime == 0)
            notificationStartTime = System.currentTimeMillis();
        // The drawable id doubles as the notification id, so each refresh replaces the same
        // ongoing notification instead of adding one.
        startForeground(R.drawable.ic_stat_svcnotify,
        App.getInstance().getNotifier().show(R.drawable.ic_stat_svcnotify,
                new Intent(this, MainActivity.class).setAction(AppConstants.focusAction),
                actions,
                getString(TransferService.paused ? R.string.transfer_service_paused : R.string.transfer_service_active),
                "",
                progress,
                false,
                notificationStartTime,
                false));
    }

    /**
     * Keeps one client per site across that site's transfers. It reconnects only after a failure
     * that needs a reconnect (FormattedException.needsReconnect).
     */
    private class TransferWorker extends Thread {
        final Site site;
        /**
         * Client shared by every transfer this worker runs for its site. It is null before the
         * first connect and after disconnect.
         */
        ProtocolClient client;
        /**
         * The transfer being worked on, which logListener reads to attach log entries to it.
         */
        TransferQueue.Transfer task;
        final LogListener logListener = new LogListener() {
            @Override
            public void onEntry(LogEntry entry) {
                if (task != null) {
                    // A NEW_SESSION entry clears the task's log instead of being stored, so each
                    // connection starts a fresh log for that transfer.
                    if (entry.getLevel().equals(LogEntry.LogLevel.NEW_SESSION))
                        task.clearLogEntries();
                    else
                        task.addLogEntry(entry);
                }
                // Every entry also goes to the shared log file when it is open, prefixed with "B>
                // ".
                if (LogFile.isOpen())
                    LogFile.append("B> " + entry.getText());
            }
        };

        TransferWorker(Site site) {
            this.site = site;
        }

        /**
         * When the setting asks for a network check and the host isn't local, the connect fails
         * early without a network, or without WiFi if WiFi is required. These failures pass false
         * because no client exists yet.
         */
        private void connect(TransferQueue.Transfer task) throws FormattedException {
            Site site = task.getSite();
            if (App.getInstance().getSettings().checkNetworkBeforeConnect() && !AppUtils.isLocalHost(site.getHost())) {
                Integer activeNetwork = AppUtils.getActiveNetworkType();
                if (activeNetwork == null) {
                    throw new FormattedException(false, R.string.no_network_connection_log);
                }
                if (activeNetwork != ConnectivityManager.TYPE_WIFI && App.getInstance().getSettings().getRequireWifi()) {
                    throw new FormattedException(false, R.string.no_wifi_connection_log);
                }
            }
            try {
                // A fresh client of the site protocol's class on each connect; any failure to
                // create one becomes cannot_connect_log with no reconnect.
                client = site.getProtocol().getClientClass().newInstance();
            } catch (Exception e) {
                throw new FormattedException(false, R.string.cannot_connect_log);
            }
            client.setLogger(logListener);
            // The task shows CONNECTING only once a client object exists, and a failed connect
            // needs a reconnect, so run closes it.
            setPhase(task, TransferQueue.TransferStage.CONNECTING);
            try {
                client.connect(site);
            } catch (FtpException e) {
                throw new FormattedException(true, R.string.cannot_connect_log);
            }
        }

        private void disconnect() {
            if (client != null) {
                client.close();
                client = null;
            }
        }

        /**
         * Called from onDestroy. The close runs on its own thread while the caller waits for it to
         * end, and only then is the worker interrupted.
         */
        void shutdown() {
            Thread shutdownThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                }
            });
            shutdownThread.start();
            try {
                shutdownThread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(); // fatal
            }
            interrupt();
        }

        @Override
        public void run() {
            // Reset at the start of run, so the first pass through the loop always connects.
            client = null;
            TransferQueue transferQueue = App.getInstance().getTransferQueue();
            // findWaitingTransfer is asked again after each pass. A failed transfer set back to
            // WAITING is retried by this same loop after the delay, and new transfers for the site
            // are picked up too.
            while (!cancelled && (task = transferQueue.findWaitingTransfer(site)) != null) {
                try {
                    // The client is null only on the first transfer or after a failure that
                    // needed a reconnect dropped it.
                    if (client == null)
                        connect(task);
                    else
                        setState(task, TransferQueue.TransferStatus.ACTIVE);
                    transferTask(task, client);
                } catch (FormattedException e) {
                    // If it needs a reconnect, the connection may be unusable. Dropping it forces
                    // a fresh connect next iteration.
                    if (e.needsReconnect())
                        disconnect();
                    if (!cancelled) {
                        failWith(task, e.getResId(), e.getArgs());
                        try {
                            // The retry delay setting is a count of seconds held as a string: "30"
                            // sleeps 30000 ms. An interrupt from shutdown cuts the sleep short.
                            Thread.sleep(Integer.parseInt(App.getInstance().getSettings().getRetryDelay()) * 1000L);
                        } catch (InterruptedException e1) {
                            // do nothing
                        }
                        // Skipped if the service was cancelled during the sleep; the check below
                        // then requeues the task anyway.
                        if (!cancelled)
                            setState(task, TransferQueue.TransferStatus.WAITING);
                    }
                }
                // On cancel, an unfinished task, even a failed one, goes back to WAITING so a
                // later start of the service resumes it.
                if (cancelled) {
                    if (!task.getStatus().equals(TransferQueue.TransferStatus.FINISHED)) {
                        setState(task, TransferQueue.TransferStatus.WAITING);
                    }
                }
            }
            // Reached once the site has no waiting transfer or the service is cancelled. The
            // client is closed before the worker unregisters, and currentThread here is this
            // worker.
            disconnect();
            removeWorker((TransferWorker) currentThread());
        }
    }

    /**
     * Sets ACTIVE together with a stage. setState changes only the status and leaves the last
     * stage in place.
     */
    private void setPhase(TransferQueue.Transfer task, TransferQueue.TransferStage stage) {
        task.setStatus(TransferQueue.TransferStatus.ACTIVE);
        task.setStage(stage);
        broadcastUpdate();
    }

    private void setState(TransferQueue.Transfer task, TransferQueue.TransferStatus status) {
        task.setStatus(status);
        broadcastUpdate();
    }

    /**
     * Stores the message resource and its format arguments on the task, with status FAILED.
     */
    private void failWith(TransferQueue.Transfer task, int resId, Object... args) {
        task.setStatus(TransferQueue.TransferStatus.FAILED);
        task.setError(resId, args);
        broadcastUpdate();
    }

    /**
     * A tree stored on the task by an earlier attempt is reused, so a retry skips the scan and the
     * per-file states decide what is left to do.
     */
    private void transferTask(TransferQueue.Transfer task, ProtocolClient client) throws FormattedException {
        DirectoryNode rootNode;
        if (task.getDirectoryNode() != null)
            rootNode = task.getDirectoryNode();
        else {
            rootNode = new DirectoryNode();
            if (task.getItem().isDirectory()) {
                setPhase(task, TransferQueue.TransferStage.FINDING_FILES);
                DirectoryNode node = rootNode.addChild(task.getItem());
                scanDirectory(task, client, node);
            } else {
                rootNode.addItem(task.getItem());
                task.setSizeLimit(task.getItem().size());
            }
            task.setDirectoryNode(rootNode);
        }
        setPhase(task, TransferQueue.TransferStage.TRANSFERRING);
        // The size limit becomes the total of the tree, for example 30 for files of 10 and 20
        // bytes.
        DirectoryStats stats = DirectoryStats.summarize(rootNode);
        task.setSizeLimit(stats.getTotalSize());
        for (DirectoryItem directoryItem : rootNode.getChildren()) {
            if (directoryItem.isDirectory())
                dispatchDirectory(task, client, rootNode);
            else
                dispatchItem(task, client, directoryItem);
        }
        // Reached only when every item finished without throwing.
        setState(task, TransferQueue.TransferStatus.FINISHED);
    }

    private void scanDirectory(TransferQueue.Transfer task, ProtocolClient client, DirectoryNode rootNode) throws FormattedException {
        // Downloads list the remote tree over the client; uploads read the local file system. Both
        // start from the source path joined with the item's name.
        if (task.getType() == TransferQueue.TransferType.DOWNLOAD) {
            String path = AppUtils.joinPath(task.getSourcePath(), task.getItem().name());
            scanRemoteDirectory(client, rootNode, path);
        } else {
            collectLocalFiles(rootNode, AppUtils.joinPath(task.getSourcePath(), task.getItem().name()));
        }
    }

    private void scanRemoteDirectory(ProtocolClient client, DirectoryNode parent, String currentPath) throws FormattedException {
        // An empty FormattedException ends the scan on cancel. run then sees cancelled and puts
        // the task back to WAITING.
        if (cancelled)
            throw new FormattedException();
        final DirectoryItem[] items;
        try {
            items = client.listDirectory(currentPath, null);
        } catch (FtpException e) {
            // A protocol error needs a reconnect, so the connection is dropped. A null listing
            // does not, and the connection is kept.
            throw new FormattedException(true, R.string.cannot_read_remote_directory_log_s, currentPath);
        }
        if (items == null) {
            throw new FormattedException(false, R.string.cannot_read_remote_directory_log_s, currentPath);
        }
        // Depth first: each subdirectory is fully listed before its later siblings, with one
        // listDirectory call per directory.
        for (DirectoryItem item : items) {
            if (item.isDirectory()) {
                DirectoryNode child = parent.addChild(item);
                scanRemoteDirectory(client, child, AppUtils.joinPath(currentPath, item.name()));
            } else {
                parent.addItem(item);
            }
        }
    }

    private void collectLocalFiles(DirectoryNode parent, String currentPath) throws FormattedException {
        if (cancelled)
            throw new FormattedException();
        DirectoryItem[] contents = AppUtils.listDirectory(currentPath);
        if (contents == null) {
            // An unreadable local directory needs a reconnect as well, so the client is
            // reconnected before the retry.
            throw new FormattedException(true, R.string.cannot_read_local_directory_log_s, currentPath);
        }
        for (DirectoryItem item : contents) {
            if (item.isDirectory()) {
                DirectoryNode child = parent.addChild(item);
                collectLocalFiles(child, AppUtils.joinPath(currentPath, item.name()));
            } else {
                parent.addItem(item);
            }
        }
    }

    private void dispatchItem(TransferQueue.Transfer task, ProtocolClient client, DirectoryItem item) throws FormattedException {
        switch (task.getType()) {
            case DOWNLOAD:
                downloadFile(task, client, item, task.getSourcePath(), task.getTargetPath());
                break;
            case UPLOAD:
                uploadFile(task, client, item, task.getSourcePath(), task.getTargetPath());
                break;
        }
    }

    private void dispatchDirectory(TransferQueue.Transfer task, ProtocolClient client, DirectoryNode parent) throws FormattedException {
        switch (task.getType()) {
            case DOWNLOAD:
                downloadDirectory(task, client, parent, task.getSourcePath(), task.getTargetPath());
                break;
            case UPLOAD:
                uploadDirectory(task, client, parent, task.getSourcePath(), task.getTargetPath());
                break;
        }
    }

    private void downloadDirectory(final TransferQueue.Transfer task, ProtocolClient client, DirectoryNode node, String remotePath, String localPath) throws FormattedException {
        if (cancelled)
            throw new FormattedException();
        for (DirectoryItem item : node.getChildren()) {
            if (item.isDirectory()) {
                String thisLocalPath = AppUtils.joinPath(localPath, item.name());
                // Directory names from the listing go through the same check as file names before
                // any local directory is made.
                if (!isPlainName(item.name()))
                    throw new FormattedException(false, R.string.cannot_create_local_directory_log_s, thisLocalPath);
                File dir = new File(thisLocalPath);
                boolean success = AppUtils.ensureDirectory(dir);
                // An already existing directory counts as success too, so a retry continues over
                // folders that were created earlier.
                if (success || dir.isDirectory()) {
                    downloadDirectory(task, client, (DirectoryNode) item, AppUtils.joinPath(remotePath, item.name()), thisLocalPath);
                } else
                    throw new FormattedException(false, R.string.cannot_create_local_directory_log_s, thisLocalPath);
                // The time is set after the recursion, since writing files inside a directory
                // updates its modification time again.
                if (task.getSite().getPreserveFileModificationTime() && item.modifiedTime() != null)
                    AppUtils.setModifiedTime(thisLocalPath, item.modifiedTime());
            } else
                downloadFile(task, client, item, remotePath, localPath);
        }
    }

    private void uploadDirectory(final TransferQueue.Transfer task, ProtocolClient client, DirectoryNode node, String localPath, String remotePath) throws FormattedException {
        if (cancelled)
            throw new FormattedException();
        for (DirectoryItem item : node.getChildren()) {
            if (item.isDirectory()) {
                String thisRemotePath = AppUtils.joinPath(remotePath, item.name());
                try {
                    // If changing into the folder works, it already exists; only otherwise is it
                    // created. A refused make keeps the connection, while a protocol error drops
                    // it.
                    if (!client.changeDirectory(thisRemotePath)) {
                        if (!client.makeDirectory(thisRemotePath))
                            throw new FormattedException(false, R.string.cannot_create_remote_directory_log_s, thisRemotePath);
                    }
                } catch (FtpException e) {
                    throw new FormattedException(true, R.string.cannot_create_remote_directory_log_s, thisRemotePath);
                }
                // As with downloads, the recursion runs before the folder's time is set, so the
                // uploads into it can't change that time afterwards.
                uploadDirectory(task, client, (DirectoryNode) item, AppUtils.joinPath(localPath, item.name()), thisRemotePath);
                // The timestamp is set only when the server can set modification times.
                if (task.getSite().getPreserveFileModificationTime() && client.canSetModificationTime() && item.modifiedTime() != null) {
                    try {
                        client.setDirectoryModificationTime(thisRemotePath, item.modifiedTime());
                    } catch (FtpException e) {
                        throw new FormattedException(true, R.string.connection_error_log);
                    }
                }
            } else {
                uploadFile(task, client, item, localPath, remotePath);
            }
        }
    }

    private void downloadFile(final TransferQueue.Transfer task, ProtocolClient client, DirectoryItem item, String remotePath, String localPath) throws FormattedException {
        String remoteFilePath = AppUtils.joinPath(remotePath, item.name());
        String localFilePath = AppUtils.joinPath(localPath, item.name());
        if (!isPlainName(item.name()))
            throw new FormattedException(false, R.string.cannot_open_target_file_log_s, localFilePath);
        long offset;
        FileOutputStream destinationStream;
        // States are keyed by local path for downloads. A COMPLETED file from an earlier attempt
        // is skipped and only its size is passed to addOffset.
        if (task.getFileState(localFilePath).equals(TransferQueue.FileState.COMPLETED)) {
            if (item.size() != null)
                task.addOffset(item.size());
            return;
        } else if (task.getFileState(localFilePath).equals(TransferQueue.FileState.STARTED)) {
            offset = 0;
            DirectoryItem localFile = AppUtils.getFileItem(localFilePath);
            if (localFile != null && localFile.size() != null && item.size() != null && localFile.size() <= item.size()) {
                if (client.canResume(remoteFilePath)) {
                    offset = localFile.size();
                    task.addOffset(offset);
                }
            }
        } else {
            offset = 0;
        }
        try {
            // The second argument is true only for a resume, where offset is greater than 0.
            destinationStream = AppUtils.openOutputStream(localFilePath, offset > 0);
        } catch (FileNotFoundException e) {
            throw new FormattedException(false, R.string.cannot_open_target_file_log_s, localFilePath);
        }
        try {
            // Marked STARTED before any bytes arrive, so a later attempt treats the file as
            // resumable.
            task.markStarted(localFilePath);
            try {
                if (!client.download(remoteFilePath, destinationStream, offset, new ProtocolClient.ProgressListener() {
                    @Override
                    public boolean onProgress(long value) {
                        // Pausing blocks inside the client's progress callback, which holds the
                        // transfer in place. An interrupt from shutdown ends the wait.
                        if (paused) {
                            try {
                                synchronized (pauseLock) {
                                    while (paused)
                                        pauseLock.wait();
                                }
                            } catch (InterruptedException ignored) {
                            }
                        }
                        task.addBytes(value);
                        return !cancelled;
                    }
                })) {
                    // A false result keeps the connection; an FtpException below drops it before
                    // the retry.
                    throw new FormattedException(false, R.string.cannot_download_file_log_s, remoteFilePath);
                }
            } catch (FtpException e) {
                throw new FormattedException(true, R.string.cannot_download_file_log_s, remoteFilePath);
            }
            if (task.getSite().getPreserveFileModificationTime() && item.modifiedTime() != null) {
                AppUtils.setModifiedTime(localFilePath, item.modifiedTime());
            }
            // Marked COMPLETED only after the download and the optional timestamp both succeed, so
            // an earlier failure leaves the file STARTED.
            task.markCompleted(localFilePath);
        } finally {
            // Closed on every path, failures included; a failed close is ignored.
            try {
                destinationStream.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }

    /**
     * Refuses null, empty, "." and "..", and any name with '/' or NUL. Joining an accepted name
     * therefore adds exactly one path component below its parent.
     */
    private static boolean isPlainName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\0') < 0;
    }

    private void uploadFile(final TransferQueue.Transfer task, ProtocolClient client, DirectoryItem item, String localPath, String remotePath) throws FormattedException {
        String remoteFilePath = AppUtils.joinPath(remotePath, item.name());
        long offset;
        FileInputStream sourceStream;
        // States are keyed by remote path for uploads. A COMPLETED file is skipped and only its
        // size is passed to addOffset.
        if (task.getFileState(remoteFilePath).equals(TransferQueue.FileState.COMPLETED)) {
            if (item.size() != null)
                task.addOffset(item.size());
            return;
        } else if (task.getFileState(remoteFilePath).equals(TransferQueue.FileState.STARTED)) {
            final Long remoteSize;
            try {
                // The resume point is the size already on the server, for example 4000 of a
                // 10000-byte local file. An unknown size, a remote file larger than the local one,
                // or a client that can't resume starts at 0.
                remoteSize = client.getFileSize(remoteFilePath);
            } catch (FtpException e) {
                throw new FormattedException(true, R.string.connection_error_log);
            }
            if (remoteSize != null && item.size() != null && remoteSize <= item.size()) {
                if (client.canResume(remoteFilePath)) {
                    offset = remoteSize;
                    task.addOffset(offset);
                } else
                    offset = 0;
            } else
                offset = 0;
        } else {
            offset = 0;
        }
        String srcPath = AppUtils.joinPath(localPath, item.name());
        try {
            sourceStream = AppUtils.openInputStream(srcPath);
        } catch (FileNotFoundException e) {
            throw new FormattedException(false, R.string.cannot_open_source_file_log_s, srcPath);
        }
        try {
            if (offset > 0) {
                try {
                    // skip can move fewer bytes than asked. The count actually skipped becomes the
                    // offset given to the client, so the stream position and the offset match.
                    offset = sourceStream.skip(offset);
                } catch (IOException e) {
                    throw new FormattedException(false, R.string.connection_error_log);
                }
            }
            // Marked STARTED before sending, so a failed upload is checked for a resume point on
            // the next attempt.
            task.markStarted(remoteFilePath);
            try {
                // The local size and time go along with the data. The callback pauses and reports
                // progress as in downloadFile.
                if (!client.upload(sourceStream, remoteFilePath, offset, item.size(), item.modifiedTime(), new ProtocolClient.ProgressListener() {
                    @Override
                    public boolean onProgress(long bytes) {
                        if (paused) {
                            try {
                                synchronized (pauseLock) {
                                    while (paused)
                                        pauseLock.wait();
                                }
                            } catch (InterruptedException ignored) {
                            }
                        }
                        task.addBytes(bytes);
                        return !cancelled;
                    }
                })) {
                    throw new FormattedException(false, R.string.cannot_upload_file_log_s, srcPath);
                }
            } catch (FtpException e) {
                throw new FormattedException(true, R.string.cannot_upload_file_log_s, srcPath);
            }
            // The time is set only when the site asks for it and the client can set times on the
            // server.
            if (task.getSite().getPreserveFileModificationTime() && client.canSetModificationTime() && item.modifiedTime() != null) {
                try {
                    client.setFileModificationTime(remoteFilePath, item.modifiedTime());
                } catch (FtpException e) {
                    throw new FormattedException(true, R.string.connection_error_log);
                }
            }
            // Marked COMPLETED only after the upload and the optional time both succeed.
            task.markCompleted(remoteFilePath);
        } finally {
            try {
                sourceStream.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }
}
