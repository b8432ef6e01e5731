/*
 * Keeps an ordered queue of upload and download jobs that is persisted through the app's database
 * manager. The constructor rebuilds the jobs from stored records, and adds, removals, reorders,
 * status changes and per-file progress are written back as they happen. Each Transfer holds one
 * site's connection settings, its source and target folders, the top item and progress counters.
 * The queue's own lock guards the list and every status, while each Transfer's private lock guards
 * its byte counters, error and stage. getWaitingSites lists sites that have waiting work and no
 * active job, and findWaitingTransfer returns the next waiting job for one of those sites.
 */
package com.melvenia.ftpclientlibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class TransferQueue {

    /**
     * Phase of a running transfer, written with setStage and read with getStage under the
     * transfer's own lock.
     */
    enum TransferStage {
        CONNECTING,
        FINDING_FILES,
        TRANSFERRING
    }

    /**
     * Answer of getFileState for one path, taken from the started and completed lists.
     */
    enum FileState {
        NOT_FOUND,
        STARTED,
        COMPLETED
    }

    /**
     * Ordinals are what the database stores, so the constructor maps stored numbers back by
     * position; reordering these constants would change the meaning of saved rows.
     */
    enum TransferStatus {
        WAITING,
        ACTIVE,
        FAILED,
        FINISHED,
        EXCLUDED
    }

    /**
     * Stored by ordinal like TransferStatus, and read back with values()[record.type].
     */
    public enum TransferType {
        UPLOAD,
        DOWNLOAD
    }

    final class Transfer {

        /**
         * Database row id. It is not final because a request-built transfer keeps 0 until
         * addTransfers stores the id returned by the insert.
         */
        private long transferId;
        private final TransferType type;
        private final Site site;
        private final SiteKey siteKey;
        private final String sourcePath;
        private final String targetPath;
        private final DirectoryItem item;
        private TransferStatus status;
        private long startTime;
        /**
         * Paths whose transfer began but has not finished. Each entry also has a queue-file row
         * saved with the completed flag set to false.
         */
        private final ArrayList<String> startedFiles;
        /**
         * Paths that finished. markCompleted moves a path here from startedFiles and flags its
         * stored row as completed.
         */
        private final ArrayList<String> completedFiles;
        /**
         * Guards the byte counters, error and stage. Status is guarded by the enclosing queue's
         * lock instead.
         */
        private final Object lock = new Object();
        private final ArrayList<LogEntry> logEntries = new ArrayList<>();
        private int errorResId;
        private Object[] errorArgs;
        /**
         * transferredBytes counts bytes since the last switch to ACTIVE. bytesSinceReport counts
         * bytes since the last takeCounters(true). baseBytes holds the starting offsets added with
         * addOffset.
         */
        private long transferredBytes;
        private long bytesSinceReport;
        private long baseBytes;
        /**
         * Expected total size, or null while unknown. A null limit makes getOverallProgress return
         * null.
         */
        private Long sizeLimit;
        private TransferStage stage;
        private DirectoryNode directoryNode;


        private Transfer(QueueItemData record) {
            transferId = record.id;
            // Stored ordinals index straight into values(), so an out-of-range number throws
            // ArrayIndexOutOfBoundsException.
            type = TransferType.values()[record.type];
            // Rebuilds the site from the saved connection fields. Values the record does not hold
            // are filled with empty strings or false.
            site = new Site(
                    "",
                    App.getInstance().protocolByScheme(record.protocol),
                    record.host,
                    record.port,
                    record.user,
                    record.password,
                    record.account,
                    false,
                    "",
                    "",
                    record.passiveMode,
                    Site.TransferSecurity.values()[record.transferSecurity],
                    record.forceShowHiddenFiles,
                    record.forceList,
                    record.timeZone,
                    record.characterEncoding,
                    "",
                    record.compression,
                    record.privateKey,
                    record.domain,
                    false,
                    record.preserveFileModificationTime,
                    false,
                    record.authFirst,
                    record.proxyType,
                    record.proxyHost,
                    record.proxyPort,
                    record.proxyUser,
                    record.proxyPassword);
            siteKey = new SiteKey(site);
            sourcePath = record.sourceFolder;
            targetPath = record.targetFolder;
            item = new DirectoryItem(DirectoryItem.ItemKind.values()[record.sourceType],
                    record.sourceName,
                    record.sourceLastModified,
                    record.sourceSize,
                    null,
                    null,
                    null);
            status = TransferStatus.values()[record.status];
            // Interrupted or failed transfers are queued again after a restart
            if (status.equals(TransferStatus.ACTIVE) || status.equals(TransferStatus.FAILED)) status = TransferStatus.WAITING;
            startTime = System.currentTimeMillis();
            // Reloads the started (false) and completed (true) paths saved under this id, so
            // getFileState gives the same answers after a restart.
            startedFiles = new ArrayList<>(Arrays.asList(App.getInstance().getDbManager().getQueueFiles(transferId, false)));
            completedFiles = new ArrayList<>(Arrays.asList(App.getInstance().getDbManager().getQueueFiles(transferId, true)));
        }


        /**
         * transferId stays 0 here. The transfer only becomes persistent once addTransfers inserts
         * it and assigns the returned id.
         */
        private Transfer(TransferRequest request) {
            type = request.type;
            site = request.site;
            siteKey = new SiteKey(site);
            // The source is the remote folder for a download and the local one for an upload.
            sourcePath = request.sourcePath;
            targetPath = request.targetPath;
            item = request.item;
            status = TransferStatus.WAITING;
            startTime = System.currentTimeMillis();
            startedFiles = new ArrayList<>();
            completedFiles = new ArrayList<>();
        }


        void clearLogEntries() {
            logEntries.clear();
        }


        /**
         * Two transfers match when they have the same type, folders and item name and go to the
         * same protocol id, host, port and user. Status and id are ignored, so the contains check
         * in addTransfers rejects a job that is already queued.
         */
        @Override
        public boolean equals(Object o) {
            boolean equals = false;
            if (o instanceof Transfer) {
                Transfer t = (Transfer)o;
                equals = type.equals(t.type) &&
                        sourcePath.equals(t.sourcePath) &&
                        targetPath.equals(t.targetPath) &&
                        site.getProtocol().getId().equals(t.site.getProtocol().getId()) &&
                        site.getHost().equals(t.site.getHost()) &&
                        site.getPort() == t.site.getPort() &&
                        site.getUser().equals(t.site.getUser()) &&
                        item.name().equals(t.item.name());
            }
            return equals;
        }


        public Site getSite() {
            return site;
        }

        public SiteKey getSiteKey() {
            return siteKey;
        }

        public TransferType getType() {
            return type;
        }

        DirectoryItem getItem() {
            return item;
        }

        long getStartTime() {
            return startTime;
        }

        /**
         * Picks a theme attribute from type and status. Every status has a case, so the final
         * throw is reached only if a constant is added without one.
         */
        int getIconResource() {
            if (type.equals(TransferType.DOWNLOAD)) {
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

        String getSourcePath() {
            return sourcePath;
        }

        String getTargetPath() {
            return targetPath;
        }

        /**
         * Reads under the queue lock, the same lock setStatus and the queue's list methods hold,
         * so status checks during list walks see settled values.
         */
        TransferStatus getStatus() {
            synchronized (TransferQueue.this.lock) {
                return status;
            }
        }

        FileState getFileState(String name) {
            // Completed is tested first, so a path listed in both reports COMPLETED.
            return completedFiles.contains(name) ? FileState.COMPLETED : (startedFiles.contains(name) ? FileState.STARTED : FileState.NOT_FOUND);
        }

        String getErrorMessage() {
            synchronized (lock) {
                // Error text is shown with a waiting-to-retry note appended; a zero id means no
                // error.
                return errorResId != 0 ? AppUtils.getText(errorResId, errorArgs) + AppUtils.getString(R.string.waiting_to_retry) : null;
            }
        }

        List<LogEntry> getLogEntries() {
            return logEntries;
        }


        /**
         * The arguments are kept as given and formatted only when getErrorMessage builds the text.
         */
        void setError(int messageId, Object... args) {
            synchronized (lock) {
                errorResId = messageId;
                errorArgs = args;
            }
        }


        /**
         * If the bytes seen so far pass the known limit, the limit grows to match. For example,
         * limit 1000, base 200 and 900 transferred give 1100, so the limit becomes 1100 and
         * progress stays at or below 1.
         */
        void addBytes(long byteCount) {
            synchronized (lock) {
                transferredBytes += byteCount;
                bytesSinceReport +=byteCount;
                if (sizeLimit != null && transferredBytes + baseBytes > sizeLimit) {
                    sizeLimit = transferredBytes + baseBytes;
                }
            }
        }


        /**
         * Acts only on a real change. ACTIVE restarts the clock and counters and clears the error.
         * WAITING clears the error. FINISHED drops the file lists, their stored rows and the
         * directory node. FAILED and EXCLUDED keep the error for getErrorMessage.
         */
        void setStatus(TransferStatus status) {
            synchronized (TransferQueue.this.lock) {
                if (this.status != status) {
                    this.status = status;
                    switch (status) {
                        case ACTIVE:
                            startTime = System.currentTimeMillis();
                            transferredBytes = 0L;
                            baseBytes = 0L;
                            errorResId = 0;
                            errorArgs = null;
                            break;
                        case WAITING:
                            errorResId = 0;
                            errorArgs = null;
                            break;
                        case FINISHED:
                            startedFiles.clear();
                            completedFiles.clear();
                            App.getInstance().getDbManager().deleteQueueFiles(transferId);
                            directoryNode = null;
                            errorResId = 0;
                            errorArgs = null;
                            break;
                    }
                    // ACTIVE is never written, so the stored row keeps the previous status. Any
                    // ACTIVE or FAILED value read back after a restart is turned into WAITING by
                    // the record constructor.
                    if (!status.equals(TransferStatus.ACTIVE)) {
                        App.getInstance().getDbManager().setQueueItemStatus(transferId, status.ordinal());
                    }
                }
            }
        }

        void setDirectoryNode(DirectoryNode node) {
            directoryNode = node;
        }

        void addLogEntry(LogEntry logEntry) {
            logEntries.add(logEntry);
        }


        /**
         * Adds a starting offset to the base and grows the limit the same way addBytes does. For
         * example, a resume from byte 500 with limit 400 raises the limit to 500.
         */
        void addOffset(long start) {
            synchronized (lock) {
                baseBytes += start;
                if (sizeLimit != null && transferredBytes + baseBytes > sizeLimit) {
                    sizeLimit = transferredBytes + baseBytes;
                }
            }
        }


        void setStage(TransferStage stage) {
            synchronized (lock) {
                this.stage = stage;
            }
        }


        TransferStage getStage() {
            synchronized (lock) {
                return stage;
            }
        }

        void setSizeLimit(Long size) {
            synchronized (lock) {
                sizeLimit = size;
            }
        }

        /**
         * Returns a snapshot in the order transferred, base, limit, sinceReport, and the limit may
         * be null. Passing reset clears only the since-report count, so the other readers are
         * unaffected.
         */
        Long[] takeCounters(boolean reset) {
            synchronized (lock) {
                Long[] counters = new Long[]{transferredBytes, baseBytes, sizeLimit, bytesSinceReport};
                if (reset) bytesSinceReport = 0;
                return counters;
            }
        }

        /**
         * A path already listed is ignored, so a repeated call adds no second row. The single
         * insert runs inside its own transaction.
         */
        void markStarted(String filePath) {
            if (!startedFiles.contains(filePath)) {
                startedFiles.add(filePath);
                App.getInstance().getDbManager().beginTransaction();
                try {
                    App.getInstance().getDbManager().insertQueueFile(transferId, filePath, false);
                    App.getInstance().getDbManager().setTransactionSuccessful();
                } finally {
                    App.getInstance().getDbManager().endTransaction();
                }
            }
        }

        /**
         * Updates the row that markStarted inserted rather than inserting a new one. A path that
         * is already completed is ignored.
         */
        void markCompleted(String filePath) {
            if (!completedFiles.contains(filePath)) {
                completedFiles.add(filePath);
                startedFiles.remove(filePath);

                App.getInstance().getDbManager().updateQueueFile(transferId, filePath, true);
            }
        }

        DirectoryNode getDirectoryNode() {
            return directoryNode;
        }

    }


    /**
     * List order is queue order. saveQueueOrder writes it out after every move or removal.
     */
    private ArrayList<Transfer> transfers;
    private final Object lock = new Object();



    /**
     * Loads every saved record in the order the database returns. A null result throws, so no
     * queue exists without its stored rows.
     */
    TransferQueue() {
        QueueItemData[] records = App.getInstance().getDbManager().getQueueItems();
        if (records == null) throw new RuntimeException();
        transfers = new ArrayList<>(records.length);
        for (QueueItemData record : records) {
            transfers.add(new Transfer(record));
        }
    }


    /**
     * Sends the ids in current list order, so each id's index is its saved position.
     */
    private void saveQueueOrder() {
        synchronized (lock) {
            long[] transferIds = new long[transfers.size()];
            for (int n = 0; n < transferIds.length; n++) transferIds[n] = transfers.get(n).transferId;
            App.getInstance().getDbManager().reorderQueueItems(transferIds);
        }
    }


    /**
     * Inserts all new requests in one transaction and returns how many were added. Duplicates are
     * skipped using Transfer.equals, and that includes repeats within the same batch, since
     * earlier ones are already in the list.
     */
    public int addTransfers(TransferRequest... requests) {
        synchronized (lock) {
            int count = 0;
            App.getInstance().getDbManager().beginTransaction();
            try {
                for (TransferRequest request : requests) {
                    Transfer transfer = new Transfer(request);
                    if (!transfers.contains(transfer)) {
                        // Position is the current list size, so the new row sorts after every
                        // existing one. The id of 0 is a placeholder, and the insert's result
                        // becomes the transfer's id.
                        QueueItemData record = new QueueItemData(
                                0,
                                transfers.size(),
                                request.type.ordinal(),
                                TransferStatus.WAITING.ordinal(),
                                request.sourcePath,
                                request.item.name(),
                                request.item.kind().ordinal(),
                                request.item.modifiedTime(),
                                request.item.size(),
                                request.targetPath,
                                request.site.getProtocol().getId(),
                                request.site.getHost(),
                                request.site.getPort(),
                                request.site.getUser(),
                                request.site.getPassword(),
                                request.site.getAccount(),
                                request.site.getPassiveMode(),
                                request.site.getTransferSecurity().ordinal(),
                                request.site.getForceShowHiddenFiles(),
                                request.site.getForceLIST(),
                                request.site.getTimeZone(),
                                request.site.getCharacterEncoding(),
                                request.site.getCompression(),
                                request.site.getPrivateKey(),
                                request.site.getDomain(),
                                request.site.getPreserveFileModificationTime(),
                                request.conflictPolicy.ordinal(),
                                request.site.getAuthFirst(),
                                request.site.getProxyType(),
                                request.site.getProxyHost(),
                                request.site.getProxyPort(),
                                request.site.getProxyUser(),
                                request.site.getProxyPassword()
                        );
                        transfer.transferId = App.getInstance().getDbManager().insertQueueItem(record);
                        if (transfer.transferId != -1) {
                            transfers.add(transfer);
                            ++count;
                        } else {
                            // Throwing skips setTransactionSuccessful, so the batch's database
                            // inserts are not committed, and its transfers leave the list too.
                            transfers.subList(transfers.size() - count, transfers.size()).clear();
                            throw new RuntimeException();
                        }
                    }
                }
                App.getInstance().getDbManager().setTransactionSuccessful();
            } finally {
                App.getInstance().getDbManager().endTransaction();
            }
            return count;
        }
    }


    /**
     * Walks in queue order and returns the first WAITING job for the site. A FAILED job for the
     * same site ends the search with null, so later jobs for that site wait behind it, while
     * ACTIVE, FINISHED and EXCLUDED ones are passed over.
     */
    Transfer findWaitingTransfer(Site site) {
        synchronized (lock) {
            SiteKey siteKey = new SiteKey(site);
            for(Transfer t : transfers) {
                if (t.getSiteKey().equals(siteKey)) {
                    if (t.getStatus().equals(TransferStatus.FAILED)) {
                        break;
                    }
                    if (t.getStatus().equals(TransferStatus.WAITING)) {
                        return t;
                    }
                }
            }
            return null;
        }
    }


    // Progress is only known while exactly one unfinished transfer is active and its size is known
    public Float getOverallProgress() {
        // Finished and excluded jobs are skipped. The first other job must be active with a known
        // limit, and any second unfinished job returns null.
        synchronized (lock) {
            boolean isFirst = true;
            long total = 0;
            long done = 0;

            for(Transfer t : transfers) {
                if (t.getStatus().equals(TransferStatus.FINISHED) || t.getStatus().equals(TransferStatus.EXCLUDED)) continue;
                if (!t.getStatus().equals(TransferStatus.ACTIVE) || !isFirst) {
                    return null;
                }
                Long[] counters = t.takeCounters(false);
                long current = counters[0];
                long offset = counters[1];
                Long limit = counters[2];
                if (limit == null) {
                    return null;
                }
                total = limit;
                done = offset + current;
                isFirst = false;
            }
            // Example: limit 2000, offset 500 and current 700 give 0.6. With no unfinished
            // transfers the fraction is unknown.
            return isFirst ? null : (float)done / total;
        }
    }




    /**
     * Each item found is moved to the end in array order, and items not in the queue are ignored.
     */
    void moveToEnd(Transfer[] items) {
        synchronized (lock) {
            for(Transfer item : items) {
                if (transfers.remove(item)) {
                    transfers.add(item);
                }
            }
            saveQueueOrder();
        }
    }


    /**
     * Walks backwards so the items end up at the front in array order. For example, [a, b] inserts
     * b at 0 and then a at 0, leaving a then b first.
     */
    void moveToFront(Transfer[] items) {
        synchronized (lock) {
            for(int n = items.length - 1; n >= 0; n--) {
                if (transfers.remove(items[n])) {
                    transfers.add(0, items[n]);
                }
            }
            saveQueueOrder();
        }
    }


    /**
     * Returns a new array, so later queue changes do not alter what the caller holds.
     */
    public Transfer[] getTransfers() {
        synchronized (lock) {
            return transfers.toArray(new Transfer[transfers.size()]);
        }
    }


    /**
     * Active jobs and jobs not in the queue are set to null in the caller's array, which leaves
     * only the removed ones there. The order is saved again only if something was removed.
     */
    public int removeTransfers(Transfer[] selected) {
        synchronized (lock) {
            int removed = 0;
            App.getInstance().getDbManager().beginTransaction();
            try {
                for (int n = 0; n < selected.length; n++) {

                    if (selected[n].getStatus().equals(TransferStatus.ACTIVE) || !transfers.remove(selected[n])) {
                        selected[n] = null;
                    } else {
                        App.getInstance().getDbManager().deleteQueueItem(selected[n].transferId);
                        ++removed;
                    }
                }
                App.getInstance().getDbManager().setTransactionSuccessful();
            } finally {
                App.getInstance().getDbManager().endTransaction();
            }
            if (removed > 0) saveQueueOrder();
            return removed;
        }
    }


    /**
     * Lists each site that has a waiting job but no active one, in order of first appearance. For
     * example, waiting A, active A, waiting B gives only B, because the active A removes the
     * earlier entry and blocks later ones.
     */
    Site[] getWaitingSites() {
        ArrayList<SiteKey> list = new ArrayList<>();
        ArrayList<SiteKey> actives = new ArrayList<>();
        synchronized (lock) {
            for (Transfer transfer : transfers) {
                TransferStatus status = transfer.getStatus();
                SiteKey siteKey = transfer.getSiteKey();
                if (status.equals(TransferStatus.ACTIVE) && !actives.contains(siteKey)) {
                    actives.add(siteKey);
                    list.remove(siteKey);
                }
                else if (status.equals(TransferStatus.WAITING) && !list.contains(siteKey) && !actives.contains(siteKey)) {
                    list.add(siteKey);
                }
            }
            Site[] sites = new Site[list.size()];
            for(int n = 0; n < list.size(); n++) {
                sites[n] = list.get(n).getSite();
            }
            return sites;
        }
    }

    /**
     * Groups transfers that can share one connection: same protocol, host, port and user.
     */
    static final class SiteKey {
        private final Site site;

        SiteKey(Site site) {
            this.site = site;
        }

        Site getSite() {
            return site;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SiteKey)) {
                return false;
            }
            Site other = ((SiteKey) o).site;
            return site.getProtocol().getId().equals(other.getProtocol().getId()) && site.getHost().equals(other.getHost())
                    && site.getPort() == other.getPort() && site.getUser().equals(other.getUser());
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields that equals compares, so equal keys always hash alike in
            // lists and hash-based collections.
            return Arrays.hashCode(new Object[]{site.getProtocol().getId(), site.getHost(), site.getPort(), site.getUser()});
        }
    }
}
