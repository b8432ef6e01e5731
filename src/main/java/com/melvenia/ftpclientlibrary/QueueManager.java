/*
 * Keeps the in-memory transfer queue, mirrored into the app database through
 * App.instance().getDbManager(), and hands queued transfers out by site. The constructor rebuilds
 * each Transfer from stored rows; add inserts rows; the move and remove methods rewrite positions
 * or delete rows; and Transfer.setStatus, addFile and addCompletedFile keep per-item status and
 * file lists in step. Transfers are grouped by a Session built from their Site. getWaiting lists
 * sites that have waiting work and no active transfer, and getNext picks the next waiting transfer
 * for one site. globalLock guards the list and every status read or write, while each Transfer's
 * own lock guards its counters and error message.
 */
package com.melvenia.ftpclientlibrary;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class QueueManager {
    public enum Status {
        WAITING,
        ACTIVE,
        FAILED,
        FINISHED,
        EXCLUDED
    }

    public enum ActiveStatus {
        CONNECTING,
        FINDING_FILES,
        TRANSFERRING
    }

    public enum Type {
        UPLOAD,
        DOWNLOAD
    }

    public enum FileStatus {
        NOT_FOUND,
        STARTED,
        COMPLETED
    }

    /**
     * Because Transfer is an inner class, every Transfer uses this same lock for getStatus and
     * setStatus. Status changes therefore serialize with list changes, and getProgress and
     * getWaiting see a consistent set of statuses.
     */
    private final Object globalLock = new Object();
    private final ArrayList<Transfer> transferList;

    public QueueManager() {
        // The list keeps the order that getQueueItems returns, and getNext, getWaiting and
        // reorderQueueItems treat that list order as queue order.
        QueueItemData[] queueItems = App.instance().getDbManager().getQueueItems();
        transferList = new ArrayList<>(queueItems.length);

        for (QueueItemData data : queueItems) {
            transferList.add(new Transfer(data));
        }
    }

    /**
     * Returns how many of the given params were actually queued. A param equal to an existing item
     * under Transfer.equals, including one added earlier in the same call, is skipped without
     * touching the database.
     */
    public int add(TransferParams... transferParamsArray) {
        synchronized (globalLock) {
            int count = 0;

            for (TransferParams t : transferParamsArray) {
                Transfer tn = new Transfer(t);

                if (!transferList.contains(tn)) {
                    // The id 0 is a placeholder for the row's database id. The position is the
                    // current list size, so the row lands at the end, matching the append below.
                    QueueItemData data = new QueueItemData(0, transferList.size(), t.type.ordinal(),
                            Status.WAITING.ordinal(), t.sourcePath, t.sourceItem.getName(),
                            t.sourceItem.getType().ordinal(), t.sourceItem.getLastModified(), t.sourceItem.getSize(),
                            t.targetPath, t.site.getProtocol().getId(), t.site.getHost(), t.site.getPort(),
                            t.site.getUser(), t.site.getPassword(), t.site.getAccount(), t.site.getPassiveMode(),
                            t.site.getTransferSecurity().ordinal(), t.site.getForceShowHiddenFiles(),
                            t.site.getForceLIST(), t.site.getTimeZone(), t.site.getCharacterEncoding(),
                            t.site.getCompression(), t.site.getPrivateKey(), t.site.getDomain(),
                            t.site.getPreserveFileModificationTime(), t.fileExistsAction.ordinal(),
                            t.site.getAuthFirst(), t.site.getProxyType(), t.site.getProxyHost(), t.site.getProxyPort(),
                            t.site.getProxyUser(), t.site.getProxyPassword());
                    // The id must be stored before anything else uses the item, since addFile,
                    // setStatus and reorderQueueItems all key database rows by it.
                    tn.id = App.instance().getDbManager().insertQueueItem(data);
                    transferList.add(tn);
                    count++;
                }
            }

            return count;
        }
    }

    /**
     * Scans in queue order for transfers whose Session equals one built from site. The first
     * matching FAILED item ends the scan with null, so it blocks later waiting items for that
     * session until its status changes; ACTIVE, FINISHED and EXCLUDED items are passed over.
     */
    @Nullable public Transfer getNext(Site site) {
        synchronized (globalLock) {
            Session session = new Session(site);

            for (Transfer transfer : transferList) {
                if (transfer.getSession().equals(session)) {
                    if (transfer.getStatus().equals(Status.FAILED)) {
                        return null;
                    } else if (transfer.getStatus().equals(Status.WAITING)) {
                        return transfer;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Returns a fraction only when exactly one item is ACTIVE and all others are FINISHED or
     * EXCLUDED. Any WAITING or FAILED item, a second ACTIVE one, an unknown total or an empty
     * queue yields null. Skipped bytes count as done: 300 transferred plus 200 skipped out of 1000
     * gives 0.5.
     */
    @Nullable public Float getProgress() {
        synchronized (globalLock) {
            long totalBytesTransferred = 0;
            long totalBytesTotal = 0;
            boolean existsActiveTransfer = false;

            for (Transfer transfer : transferList) {
                if (transfer.getStatus().equals(Status.FINISHED) ||
                        transfer.getStatus().equals(Status.EXCLUDED)) {
                    continue;
                } else if (transfer.getStatus().equals(Status.ACTIVE)) {
                    if (existsActiveTransfer) {
                        return null;
                    }

                    existsActiveTransfer = true;
                    // Passing false leaves bytesSinceLastProgress untouched, so this read does not
                    // disturb a caller that resets it with true.
                    Long[] progress = transfer.getProgress(false);

                    if (progress[2] == null) {
                        return null;
                    }

                    totalBytesTransferred = progress[0] + progress[1];
                    totalBytesTotal = progress[2];
                } else {
                    return null;
                }
            }

            return existsActiveTransfer ? (float) totalBytesTransferred / (float) totalBytesTotal : null;
        }
    }

    /**
     * Returns a new array so callers can iterate without holding globalLock; the Transfer objects
     * themselves are shared, not copied.
     */
    public Transfer[] getQueue() {
        synchronized (globalLock) {
            return transferList.toArray(new Transfer[transferList.size()]);
        }
    }

    /**
     * Each session appears at most once, in order of its first waiting item. For [s1 WAITING, s2
     * WAITING, s1 ACTIVE], s1 is added and then removed once its active item is seen, so only s2's
     * site is returned.
     */
    public Site[] getWaiting() {
        ArrayList<Session> sessions = new ArrayList<>();
        ArrayList<Session> activeSessions = new ArrayList<>();

        synchronized (globalLock) {
            for (Transfer transfer : transferList) {
                Status status = transfer.getStatus();
                Session session = transfer.getSession();
                if (status.equals(Status.ACTIVE) && !activeSessions.contains(session)) {
                    activeSessions.add(session);
                    // Drops a session that was added earlier from a waiting item, because a later
                    // item shows it already has an active transfer.
                    sessions.remove(session);
                } else if (status.equals(Status.WAITING) &&
                        !sessions.contains(session) && !activeSessions.contains(session)) {
                    sessions.add(session);
                }
            }

            Site[] result = new Site[sessions.size()];

            for (int i = 0; i < sessions.size(); i++) {
                result[i] = (sessions.get(i).getSite());
            }

            return result;
        }
    }

    /**
     * Appends each given transfer in array order, so the group ends up at the bottom in argument
     * order. Transfers that are not in the queue are ignored.
     */
    public void moveToBottom(Transfer[] transfers) {
        synchronized (globalLock) {
            for (Transfer transfer : transfers) {
                if (transferList.remove(transfer)) {
                    transferList.add(transfer);
                }
            }

            reorderQueueItems();
        }
    }

    public void moveToTop(Transfer[] transfers) {
        synchronized (globalLock) {
            // Walks the array backwards and inserts each transfer at index 0, so the argument [X,
            // Y] leaves X then Y at the head of the queue.
            for (int i = transfers.length - 1; i >= 0; i--) {
                if (transferList.remove(transfers[i])) {
                    transferList.add(0, transfers[i]);
                }
            }

            reorderQueueItems();
        }
    }

    /**
     * Sends every id in current list order so the database can rewrite positions. Callers hold
     * globalLock so the list cannot change while it is read.
     */
    private void reorderQueueItems() {
        long[] ids = new long[transferList.size()];

        for (int i = 0; i < ids.length; i++) {
            ids[i] = transferList.get(i).id;
        }

        App.instance().getDbManager().reorderQueueItems(ids);
    }

    /**
     * ACTIVE transfers and ones not in the queue are skipped, and their slot in the caller's array
     * is set to null, so afterwards the array holds only the removed transfers. Returns the
     * removed count and rewrites positions only if something was removed.
     */
    public int remove(Transfer... transfers) {
        synchronized (globalLock) {
            int count = 0;

            for (int i = 0; i < transfers.length; i++) {
                // The status is checked first, so an ACTIVE transfer is never taken out of the
                // list.
                if (transfers[i].getStatus().equals(Status.ACTIVE) || !transferList.remove(transfers[i])) {
                    transfers[i] = null;
                } else {
                    App.instance().getDbManager().deleteQueueItem(transfers[i].id);
                    count++;
                }
            }

            if (count > 0) {
                reorderQueueItems();
            }

            return count;
        }
    }

    /**
     * One queued item: a fixed source, target and Site, plus mutable status, byte counters, an
     * error message and the started and completed file-path lists, which are persisted under id.
     */
    public final class Transfer {
        private final Object lock = new Object();
        private final Type type;
        private final Site site;
        private final Session session;
        private final String sourcePath;
        private final String targetPath;
        private final DirectoryItem sourceItem;
        /**
         * Database row id. For new items, QueueManager.add assigns it after construction.
         */
        private long id;
        private Status status;
        private long startTime;
        private ActiveStatus activeStatus;
        /**
         * Null while the total size is unknown; QueueManager.getProgress then returns null.
         */
        private Long bytesTotal;
        private long bytesSkipped;
        private long bytesTransferred;
        /**
         * Bytes added since the last getProgress(true) call by any caller.
         */
        private long bytesSinceLastProgress;
        private DirectoryNode sourceTree;
        private int errorMessageId;
        private Object[] errorMessageArguments;
        private final ArrayList<String> files;
        private final ArrayList<String> completedFiles;
        private ArrayList<LogEntry> logEntries = new ArrayList<>();

        private Transfer(QueueItemData data) {
            id = data.id;
            type = Type.values()[data.type];
            // The rebuilt Site gets empty strings and false for values the row does not hold, so
            // only the stored connection settings carry over.
            site = new Site("", App.instance().getProtocol(data.protocol),
                    data.host, data.port, data.user, data.password, data.account, false, "", "",
                    data.passiveMode, Site.TransferSecurity.values()[data.transferSecurity],
                    data.forceShowHiddenFiles, data.forceList, data.timeZone, data.characterEncoding, "",
                    data.compression, data.privateKey, data.domain, false, data.preserveFileModificationTime,
                    false, data.authFirst, data.proxyType, data.proxyHost, data.proxyPort, data.proxyUser,
                    data.proxyPassword);
            session = new Session(site);
            sourcePath = data.sourceFolder;
            targetPath = data.targetFolder;
            sourceItem = new DirectoryItem(DirectoryItem.Type.values()[data.sourceType], data.sourceName,
                    data.sourceLastModified, data.sourceSize, null, null, null);
            status = Status.values()[data.status];
            // A row stored as ACTIVE or FAILED comes back as WAITING, so it is queued again. Its
            // counters start at zero and its startTime is the load time.
            if (status.equals(Status.ACTIVE) || status.equals(Status.FAILED)) {
                status = Status.WAITING;
            }
            startTime = System.currentTimeMillis();
            // Reloads the started and completed file lists for this id, split by the completed
            // flag.
            files = new ArrayList<>(Arrays.asList(App.instance().getDbManager().getQueueFiles(id, false)));
            completedFiles = new ArrayList<>(Arrays.asList(App.instance().getDbManager().getQueueFiles(id, true)));
        }

        private Transfer(TransferParams transferParams) {
            type = transferParams.type;
            site = transferParams.site;
            session = new Session(site);
            sourcePath = transferParams.sourcePath;
            targetPath = transferParams.targetPath;
            sourceItem = transferParams.sourceItem;
            status = Status.WAITING;
            startTime = System.currentTimeMillis();
            files = new ArrayList<>();
            completedFiles = new ArrayList<>();
        }

        public void addCompletedFile(String file) {
            // Moves the path from started to completed and flips its stored flag through
            // updateQueueFile; repeat calls for the same path do nothing.
            if (!completedFiles.contains(file)) {
                completedFiles.add(file);
                files.remove(file);
                App.instance().getDbManager().updateQueueFile(id, file, true);
            }
        }

        public void addFile(String file) {
            // Duplicates are ignored, so the database gets at most one started row per path.
            if (!files.contains(file)) {
                files.add(file);
                App.instance().getDbManager().insertQueueFile(id, file, false);
            }
        }

        public void clearLogEntries() {
            logEntries.clear();
        }

        @Override
        public boolean equals(Object o) {
            // Identity covers only type, both folders, protocol id, host, port, user and source
            // name. Password, other site settings and status are ignored, so add treats a re-queue
            // that differs only in those as a duplicate.
            if (!(o instanceof Transfer)) {
                return false;
            }

            Transfer t = (Transfer) o;
            return this.type.equals(t.type) && this.sourcePath.equals(t.sourcePath) &&
                    this.targetPath.equals(t.targetPath) &&
                    this.site.getProtocol().getId().equals(t.site.getProtocol().getId()) &&
                    this.site.getHost().equals(t.site.getHost()) &&
                    this.site.getPort() == t.site.getPort() &&
                    this.site.getUser().equals(t.site.getUser()) &&
                    this.sourceItem.getName().equals(t.sourceItem.getName());
        }

        public ActiveStatus getActiveStatus() {
            synchronized (lock) {
                return activeStatus;
            }
        }

        /**
         * Maps type and status to a theme attribute. The throw below is reached only if a status
         * has no case here.
         */
        public int getDrawableAttr() {
            if (type.equals(Type.DOWNLOAD)) {
                switch (status) {
                    case ACTIVE:
                        return R.attr.download_active_drawable;
                    case WAITING:
                        return R.attr.download_waiting_drawable;
                    case FAILED:
                        return R.attr.download_failed_drawable;
                    case FINISHED:
                        return R.attr.download_finished_drawable;
                    case EXCLUDED:
                        return R.attr.download_blocked_drawable;
                }
            } else {
                switch (status) {
                    case ACTIVE:
                        return R.attr.upload_active_drawable;
                    case WAITING:
                        return R.attr.upload_waiting_drawable;
                    case FAILED:
                        return R.attr.upload_failed_drawable;
                    case FINISHED:
                        return R.attr.upload_finished_drawable;
                    case EXCLUDED:
                        return R.attr.upload_blocked_drawable;
                }
            }

            throw new RuntimeException();
        }

        public String getErrorMessage() {
            synchronized (lock) {
                // The retry notice is always appended after the formatted error text.
                return Utils.formatString(errorMessageId, errorMessageArguments) + Utils.getString(R.string.waiting_to_retry);
            }
        }

        public List<LogEntry> getLogEntries() {
            return logEntries;
        }

        public Site getSite() {
            return site;
        }

        public Status getStatus() {
            // Reads under globalLock rather than lock, so it serializes with setStatus and with
            // the list operations.
            synchronized (globalLock) {
                return status;
            }
        }

        public Long[] getProgress(boolean timestamp) {
            synchronized (lock) {
                // The array order is transferred, skipped, total (which may be null), then bytes
                // since the last reset. Passing true zeroes that last counter after copying it, so
                // the next caller sees only bytes added since then.
                Long[] result = new Long[]{bytesTransferred, bytesSkipped, bytesTotal, bytesSinceLastProgress};

                if (timestamp) {
                    bytesSinceLastProgress = 0;
                }

                return result;
            }
        }

        public DirectoryNode getSourceTree() {
            return sourceTree;
        }

        public FileStatus getFileStatus(String path) {
            // Completed is checked first, so a path in both lists reports COMPLETED.
            return completedFiles.contains(path) ? FileStatus.COMPLETED : files.contains(path) ? FileStatus.STARTED : FileStatus.NOT_FOUND;
        }

        public Session getSession() {
            return session;
        }

        public void increaseBytesTransferred(long increase) {
            synchronized (lock) {
                bytesTransferred += increase;
                bytesSinceLastProgress += increase;
                // Raises a known total when the counted bytes exceed it, so progress never passes
                // 1. With a total of 1000 and 200 skipped, reaching 900 transferred makes the
                // total 1100.
                if (bytesTotal != null && bytesTransferred + bytesSkipped > bytesTotal) {
                    bytesTotal = bytesTransferred + bytesSkipped;
                }
            }
        }

        public void increaseBytesSkipped(long increase) {
            synchronized (lock) {
                bytesSkipped += increase;
                if (bytesTotal != null && bytesTransferred + bytesSkipped > bytesTotal) {
                    bytesTotal = bytesTransferred + bytesSkipped;
                }
            }
        }

        public void logEntry(LogEntry entry) {
            logEntries.add(entry);
        }

        public void setActiveStatus(ActiveStatus activeStatus) {
            synchronized (lock) {
                this.activeStatus = activeStatus;
            }
        }

        public void setBytesTotal(Long bytesTotal) {
            synchronized (lock) {
                this.bytesTotal = bytesTotal;
            }
        }

        public void setErrorMessage(int errorMessageId, Object... errorMessageArguments) {
            synchronized (lock) {
                this.errorMessageId = errorMessageId;
                this.errorMessageArguments = errorMessageArguments;
            }
        }

        public void setSourceTree(DirectoryNode sourceTree) {
            this.sourceTree = sourceTree;
        }

        public void setStatus(Status status) {
            synchronized (globalLock) {
                // Side effects run only on an actual change, so setting the same status twice does
                // nothing.
                if (this.status != status) {
                    this.status = status;

                    switch (status) {
                        // Restarting clears the counters and start time but keeps bytesTotal and
                        // the file lists, which getFileStatus can still consult.
                        case ACTIVE:
                            startTime = System.currentTimeMillis();
                            bytesTransferred = 0;
                            bytesSkipped = 0;
                            errorMessageArguments = null;
                            break;
                        case WAITING:
                            errorMessageArguments = null;
                            break;
                        case FINISHED:
                            // Finishing drops the file lists both in memory and in the database,
                            // and releases the source tree.
                            files.clear();
                            completedFiles.clear();
                            App.instance().getDbManager().deleteQueueFiles(id);
                            sourceTree = null;
                            errorMessageArguments = null;
                            break;
                    }

                    // ACTIVE is never written, so a stored row keeps its last non-active status.
                    // FAILED and EXCLUDED reset no fields, but their status is persisted here.
                    if (!status.equals(Status.ACTIVE)) {
                        App.instance().getDbManager().setQueueItemStatus(id, status.ordinal());
                    }
                }
            }
        }

        public String sourcePath() {
            return sourcePath;
        }

        public DirectoryItem sourceItem() {
            return sourceItem;
        }

        public long startTime() {
            return startTime;
        }

        public String targetPath() {
            return targetPath;
        }

        public Type type() {
            return type;
        }
    }
}
