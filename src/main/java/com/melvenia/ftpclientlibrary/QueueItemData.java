/*
 * Carries every column of one persisted transfer-queue row as public final fields, with no logic
 * beyond assignment. QueueManager.add fills one from TransferParams and a Site and passes it to
 * the database manager's insertQueueItem. The database manager's getQueueItems returns an array of
 * them, and QueueManager's private Transfer constructor turns each back into Site, Session and
 * DirectoryItem objects.
 */
package com.melvenia.ftpclientlibrary;

/**
 * Immutable snapshot of one queue row, built in TransferQueue.addTransfers and read back by the Transfer
 * constructor. The int fields type, status, sourceType, transferSecurity and fileExistsAction hold
 * enum ordinals, so reordering those enum constants changes the meaning of stored rows.
 */
public final class QueueItemData {
    /**
     * Zero when built in TransferQueue.addTransfers, before the database has assigned an id.
     */
    public final int id;
    /**
     * Queue index at insert time: QueueManager.add passes transferList.size(), so the first item
     * added to an empty queue gets 0 and the next gets 1. Later moves reach the database through
     * reorderQueueItems, not through this field.
     */
    public final int position;
    public final int type;
    public final int status;
    public final String sourceFolder;
    public final String sourceName;
    public final int sourceType;
    /**
     * Boxed so that a source item with no known modification time or size can be stored as null;
     * Transfer passes both values straight into DirectoryItem.
     */
    public final Long sourceLastModified;
    public final Long sourceSize;
    public final String targetFolder;
    /**
     * Holds the protocol's id string, not an ordinal; Transfer resolves it back through
     * App.instance().getProtocol.
     */
    public final String protocol;
    public final String host;
    public final int port;
    public final String user;
    public final String password;
    public final String account;
    public final boolean passiveMode;
    public final int transferSecurity;
    public final boolean forceShowHiddenFiles;
    public final boolean forceList;
    public final String timeZone;
    public final String characterEncoding;
    public final boolean compression;
    public final String privateKey;
    public final String domain;
    public final boolean preserveFileModificationTime;
    public final int fileExistsAction;
    public final boolean authFirst;
    /**
     * Unlike the ordinal fields, this is copied as-is from Site.getProxyType and handed back to
     * the Site constructor unchanged.
     */
    public final int proxyType;
    public final String proxyHost;
    public final int proxyPort;
    public final String proxyUser;
    public final String proxyPassword;

    /**
     * Takes the values in column order with no checks. Null strings and out-of-range ordinals are
     * stored as given and fail only later, when Transfer indexes the enum values() arrays with
     * them.
     */
    public QueueItemData(int id, int position, int type, int status, String sourceFolder, String sourceName,
                  int sourceType, Long sourceLastModified, Long sourceSize, String targetFolder, String protocol,
                  String host, int port, String user, String password, String account, boolean passiveMode,
                  int transferSecurity, boolean forceShowHiddenFiles, boolean forceList, String timeZone,
                  String characterEncoding, boolean compression, String privateKey, String domain,
                  boolean preserveFileModificationTime, int fileExistsAction, boolean authFirst, int proxyType,
                  String proxyHost, int proxyPort, String proxyUser, String proxyPassword) {
        this.id = id;
        this.position = position;
        this.type = type;
        this.status = status;
        this.sourceFolder = sourceFolder;
        this.sourceName = sourceName;
        this.sourceType = sourceType;
        this.sourceLastModified = sourceLastModified;
        this.sourceSize = sourceSize;
        this.targetFolder = targetFolder;
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.account = account;
        this.passiveMode = passiveMode;
        this.transferSecurity = transferSecurity;
        this.forceShowHiddenFiles = forceShowHiddenFiles;
        this.forceList = forceList;
        this.timeZone = timeZone;
        this.characterEncoding = characterEncoding;
        this.compression = compression;
        this.privateKey = privateKey;
        this.domain = domain;
        this.preserveFileModificationTime = preserveFileModificationTime;
        this.fileExistsAction = fileExistsAction;
        this.authFirst = authFirst;
        this.proxyType = proxyType;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }
}
