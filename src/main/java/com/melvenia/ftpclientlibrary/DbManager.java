/*
 * Wraps one writable SQLite database holding saved sites, the transfer queue with its per-item
 * file lists, host fingerprints and an extension-to-MIME-type table. Rows become Site and
 * QueueItemData objects by fixed column positions, so the column arrays below and the reading
 * methods must change together. Site and proxy passwords pass through encryptPassword on the way
 * in and decryptPassword or tryDecryptPassword on the way out, with empty passwords skipping
 * encryption both ways. Sites can be exported to and imported from a key=value text format,
 * gzip-compressed when the file name ends in .gz. Callers can group several calls in one
 * transaction with beginTransaction, setTransactionSuccessful and endTransaction.
 */
package com.melvenia.ftpclientlibrary;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.annotation.Nullable;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class DbManager {

    public static final int PROXY_NONE = 0;
    public static final int PROXY_SOCKS4 = 1;
    public static final int PROXY_SOCKS5 = 2;
    public static final int PROXY_HTTP_CONNECT = 3;

    public static final String PROTOCOL_FTP = "ftp";
    public static final String PROTOCOL_FTPS = "ftps";
    public static final String PROTOCOL_FTPSE = "ftpse";
    public static final String PROTOCOL_SFTP = "sftp";
    public static final String PROTOCOL_WEBDAV = "webdav";
    public static final String PROTOCOL_WEBDAVS = "webdavs";
    public static final String PROTOCOL_SMB = "smb";

    /**
     * Splits an import line at its first '=': the lazy group stops there, so "host=a=b" gives key
     * "host" and value "a=b", while a line with no '=' does not match and ends the import.
     */
    private static final Pattern IMPORT_PATTERN = Pattern.compile("^(.+?)=(.*)$");

    /**
     * The order here fixes the cursor indexes used in getQueueItems, e.g. 16 is password and 35 is
     * proxy_password; site_name, message and reuse_ssl_session are fetched but not read there.
     */
    private static final String[] QUEUE_ITEMS_COLUMNS = new String[] {
        "id",
        "position",
        "site_name",
        "message",
        "type",
        "status",
        "source_folder",
        "source_name",
        "source_type",
        "source_last_modified",
        "source_size",
        "target_folder",
        "protocol",
        "host",
        "port",
        "user",
        "password",
        "account",
        "passive_mode",
        "transfer_security",
        "force_show_hidden_files",
        "force_list",
        "time_zone",
        "character_encoding",
        "compression",
        "private_key",
        "domain",
        "preserve_file_modification_time",
        "reuse_ssl_session",
        "file_exists_action",
        "auth_first",
        "proxy_type",
        "proxy_host",
        "proxy_port",
        "proxy_user",
        "proxy_password",
    };

    /**
     * The order here fixes the indexes siteFromCursor reads and the key order exportSites writes
     * for each record; authenticate_certificate and reuse_ssl_session are fetched but
     * siteFromCursor skips them.
     */
    private static final String[] SITES_COLUMNS = new String[] {
        "name",
        "protocol",
        "host",
        "port",
        "user",
        "password",
        "account",
        "always_prompt_for_credentials",
        "local_directory",
        "remote_directory",
        "passive_mode",
        "authenticate_certificate",
        "require_secure_data_channel",
        "force_show_hidden_files",
        "force_list",
        "time_zone",
        "character_encoding",
        "notes",
        "compression",
        "private_key",
        "domain",
        "transfer_files_in_the_background",
        "preserve_file_modification_time",
        "reuse_ssl_session",
        "synchronized_browsing",
        "auth_first",
        "proxy_type",
        "proxy_host",
        "proxy_port",
        "proxy_user",
        "proxy_password",
    };

    private final SQLiteDatabase mDb;

    public DbManager() {
        // Gets the writable database from DatabaseHelper, so each instance holds one open handle
        // that every method uses.
        mDb = new DatabaseHelper().getWritableDatabase();
    }

    public void deleteFingerprints() {
        mDb.delete("fingerprints", null, null);
    }

    /**
     * Removes only the file list of a queue item; deleteQueueItem removes the item row and its
     * list together.
     */
    public void deleteQueueFiles(long itemId) {
        mDb.delete("queue_files", "item_id = ?", new String[] { String.valueOf(itemId) });
    }

    public void deleteSites() {
        mDb.delete("sites", null, null);
    }

    /**
     * Changes made between beginTransaction and endTransaction are committed only if
     * setTransactionSuccessful was called in between; otherwise SQLite rolls them back at
     * endTransaction.
     */
    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    /**
     * Returns false when the old name has no row or reading it throws, for example on a password
     * that cannot be decrypted; otherwise returns whether the renamed copy was inserted.
     */
    public boolean cloneSite(String oldName, String newName) {
        Site site;
        try {
            site = getSite(oldName);
            if (site == null) {
                return false;
            }
        } catch (Exception ignore) {
            return false;
        }
        site.setName(newName);
        return insertSite(site);
    }

    /**
     * Reverses encodeString in one left-to-right pass, so an escaped backslash followed by n or r
     * stays a backslash and a letter.
     */
    private static String decodeString(String string) {
        StringBuilder result = new StringBuilder(string.length());
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            // A backslash at the very end has no following character and is appended as is.
            if (c == '\\' && i + 1 < string.length()) {
                char next = string.charAt(++i);
                // Any other escaped character, including a second backslash, is taken literally,
                // so the three characters \, \, n decode to a backslash and n, not to a newline.
                c = next == 'n' ? '\n' : next == 'r' ? '\r' : next;
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Unlike tryDecryptPassword, a value that fails to decrypt throws a RuntimeException here,
     * which propagates out of siteFromCursor and getQueueItems; cloneSite turns it into false.
     */
    private static String decryptPassword(String encryptedPassword) {
        String result;
        // An empty stored value stands for an empty password and is returned without calling
        // Crypto, mirroring encryptPassword.
        if (encryptedPassword.equals("")) {
            result = "";
        } else {
            try {
                result = Crypto.decryptString(getPassCryptoKey(), encryptedPassword);
            } catch (GeneralSecurityException e) {
                throw new RuntimeException();
            }
        }
        return result;
    }

    /**
     * Deletes the item row and then its queue_files rows by the same id; callers needing both
     * removed atomically can wrap this call in beginTransaction and endTransaction.
     */
    public void deleteQueueItem(long itemId) {
        mDb.delete("queue_items", "id=?", new String[] { String.valueOf(itemId) });
        mDb.delete("queue_files", "item_id=?", new String[] { String.valueOf(itemId) });
    }

    /**
     * True only when a row with exactly this name existed and was removed.
     */
    public boolean deleteSite(String name) {
        return mDb.delete("sites", "name=?", new String[] { name }) > 0;
    }

    public boolean deleteFileType(String extension) {
        return mDb.delete("file_types", "extension=?", new String[] { extension }) > 0;
    }

    /**
     * Backslashes are escaped first so the backslashes added for newlines and carriage returns are
     * not doubled; a line break followed by a literal backslash and n becomes \n\\n, which
     * decodeString restores.
     */
    private static String encodeString(String string) {
        return string
            .replace("\\", "\\\\")
            .replace("\n", "\\n")
            .replace("\r", "\\r");
    }

    /**
     * Empty passwords are stored as empty text; any other value is encrypted with
     * getPassCryptoKey, and a GeneralSecurityException becomes an AssertionError.
     */
    private static String encryptPassword(String password) {
        String result;
        if (password.equals("")) {
            result = "";
        } else {
            try {
                result = Crypto.encryptString(getPassCryptoKey(), password);
            } catch (GeneralSecurityException e) {
                throw new AssertionError(e);
            }
        }
        return result;
    }

    /**
     * Writes each site as key=value lines in SITES_COLUMNS order followed by a blank line, the
     * record separator importSites expects. Returns the number of rows queried, or -1 if the file
     * cannot be opened or a write fails.
     */
    public int exportSites(String path) {
        Cursor cursor = querySites();
        if (cursor == null) {
            return -1;
        }
        try {
            int count = cursor.getCount();
            BufferedWriter writer;
            try {
                OutputStream outputStream = new FileOutputStream(path, false);
                // A .gz suffix selects gzip compression, matching the suffix check in importSites.
                if (path.endsWith(".gz")) {
                    outputStream = new GZIPOutputStream(outputStream);
                }
                writer = new BufferedWriter(new OutputStreamWriter(outputStream));
            } catch (FileNotFoundException ignore) {
                return -1;
            } catch (IOException ignore) {
                return -1;
            }
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Values go through encodeString so embedded line breaks cannot split a
                    // record; password columns are written as stored, encrypted, and importSites
                    // inserts them unchanged.
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        writer.write(cursor.getColumnName(i)
                            + "=" + encodeString(cursor.getString(i)) + "\n");
                    }
                    writer.write("\n");
                    cursor.moveToNext();
                }
            } catch (IOException ignore) {
                return -1;
            } finally {
                try {
                    writer.close();
                } catch (IOException ignore) {
                }
            }
            return count;
        } finally {
            // The outer finally closes the cursor on every path, including the early -1 returns.
            cursor.close();
        }
    }

    /**
     * Maps every extension to its MIME type; the TreeMap keeps keys sorted whatever the query
     * order, and an empty table gives an empty map.
     */
    public TreeMap<String, String> getFileTypes() {
        TreeMap<String, String> result = new TreeMap<String, String>();
        Cursor cursor = mDb.query("file_types", new String[] { "extension", "mime_type" }, null,
            null, null, null, "`extension` ASC");
        if (cursor.moveToFirst()) {
            do {
                result.put(cursor.getString(0), cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    @Nullable
    public String getFingerprint(String hostname, int port) {
        // Matches both hostname and port, so the same host on another port has its own row; null
        // means no fingerprint is stored for the pair.
        Cursor cursor = mDb.query("fingerprints", new String[] { "fingerprint" },
            "hostname=? AND port=?", new String[] { hostname, Integer.toString(port) }, null, null,
            null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    public int getFingerprintCount() {
        // COUNT(*) always returns exactly one row, so moving to the first row and reading column 0
        // needs no empty check.
        Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM `fingerprints`", null);
        cursor.moveToFirst();
        int i = cursor.getInt(0);
        cursor.close();
        return i;
    }

    // Key used to encrypt stored passwords.
    private static byte[] getPassCryptoKey() {
        return new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    }

    /**
     * Resolves a stored scheme id through App; an id App does not recognise falls back to the
     * default protocol, so loaded sites get a protocol even when the stored one is unknown.
     */
    private static Protocol getProtocol(String id) {
        Protocol protocol = App.getInstance().protocolByScheme(id);
        if (protocol == null) {
            protocol = App.getInstance().getDefaultProtocol();
        }
        return protocol;
    }

    /**
     * Returns the paths of an item's files whose completed flag matches, compared as "1" or "0";
     * the array is sized from the row count, so no rows give an empty array.
     */
    public String[] getQueueFiles(long itemId, boolean completed) {
        Cursor cursor = mDb.query(
            "queue_files",
            new String[] {"path"},
            "`item_id` == ? AND `completed` == ?",
            new String[] { String.valueOf(itemId), completed ? "1" : "0" },
            null,
            null,
            null
        );

        String[] files = new String[cursor.getCount()];
        if (cursor.moveToFirst()) {
            for (int i = 0; i < files.length; i++) {
                files[i] = cursor.getString(0);
                cursor.moveToNext();
            }
        }

        cursor.close();
        return files;
    }

    /**
     * Loads the whole queue ordered by position from fixed indexes into QUEUE_ITEMS_COLUMNS; the
     * password uses tryDecryptPassword and comes back as stored if it cannot be decrypted, while
     * the proxy password uses decryptPassword and throws instead.
     */
    public QueueItemData[] getQueueItems() {
        Cursor cursor = mDb.query("queue_items", QUEUE_ITEMS_COLUMNS, null, null, null, null,
            "`position` ASC");
        QueueItemData[] items = new QueueItemData[cursor.getCount()];
        if (cursor.moveToFirst()) {
            for (int i = 0; i < items.length; i++) {
                items[i] = new QueueItemData(
                    // id
                    cursor.getInt(0),
                    // position
                    cursor.getInt(1),
                    // type
                    cursor.getInt(4),
                    // status
                    cursor.getInt(5),
                    // source folder
                    cursor.getString(6),
                    // source name
                    cursor.getString(7),
                    // source type
                    cursor.getInt(8),
                    // source last modified
                    cursor.isNull(9) ? null : cursor.getLong(9),
                    // source size
                    cursor.isNull(10) ? null : cursor.getLong(10),
                    // target folder
                    cursor.getString(11),
                    // protocol
                    cursor.getString(12),
                    // host
                    cursor.getString(13),
                    // port
                    cursor.getInt(14),
                    // user
                    cursor.getString(15),
                    // password
                    tryDecryptPassword(cursor.getString(16)),
                    // account
                    cursor.getString(17),
                    // enable passive mode
                    cursor.getInt(18) != 0,
                    // transfer security
                    cursor.getInt(19),
                    // force show hidden files
                    cursor.getInt(20) != 0,
                    // use list command for file listing
                    cursor.getInt(21) != 0,
                    // time zone
                    cursor.getString(22),
                    // character encoding
                    cursor.getString(23),
                    // compression
                    cursor.getInt(24) != 0,
                    // private key
                    cursor.getString(25),
                    // domain
                    cursor.getString(26),
                    // preserve file modification time
                    cursor.getInt(27) != 0,
                    // file exists action
                    cursor.getInt(29),
                    // auth first
                    cursor.getInt(30) != 0,
                    // proxy type
                    cursor.getInt(31),
                    // proxy host
                    cursor.getString(32),
                    // proxy port
                    cursor.getInt(33),
                    // proxy user
                    cursor.getString(34),
                    // proxy password
                    decryptPassword(cursor.getString(35))
                );
                cursor.moveToNext();
            }
        }
        cursor.close();
        return items;
    }

    @Nullable
    public Site getSite(String name) {
        // Returns the site with exactly this name or null; a stored password that fails to decrypt
        // throws from siteFromCursor.
        Cursor cursor = mDb.query("sites", SITES_COLUMNS, "name=?", new String[] { name }, null,
            null, null);
        try {
            if (cursor.moveToFirst()) {
                return siteFromCursor(cursor);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads all sites in table order with no sorting; an empty table gives an empty array.
     */
    public Site[] getSites() {
        Cursor cursor = querySites();
        try {
            ArrayList<Site> sites = new ArrayList<Site>();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                sites.add(siteFromCursor(cursor));
            }
            return sites.toArray(new Site[sites.size()]);
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads key=value records separated by blank lines and returns (sites inserted, records seen);
     * a record is inserted only if App knows its protocol and insertRow succeeds. Reading stops at
     * end of file or at the first line without '=', and a record still being collected then is
     * neither inserted nor counted; two records each ending in a blank line, one with an unknown
     * protocol, give (1, 2).
     */
    public Pair<Integer, Integer> importSites(File path) {
        BufferedReader reader;
        try {
            InputStream inputStream = new FileInputStream(path);
            if (path.getName().endsWith(".gz")) {
                inputStream = new GZIPInputStream(inputStream);
            }
            reader = new BufferedReader(new InputStreamReader(inputStream));
        } catch (IOException ignore) {
            // A file that cannot be opened, or a .gz file without a valid gzip header, returns (0,
            // 0).
            return new Pair<Integer, Integer>(0, 0);
        }

        int imported = 0;
        int numSitesTotal = 0;

        try {
            // Keys are used as column names as they stand, so a key with no matching column makes
            // insertRow fail and the record counts as seen but not imported.
            ContentValues site = new ContentValues();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    return new Pair<Integer, Integer>(imported, numSitesTotal);
                } else if (line.equals("")) {
                    // Make sure site has valid protocol.
                    if (
                        App.getInstance().hasProtocol(
                            site.getAsString("protocol"))
                        && insertRow("sites", site)
                    ) {
                        ++imported;
                    }
                    ++numSitesTotal;
                    // A fresh ContentValues starts the next record so keys from the previous site
                    // do not carry over.
                    site = new ContentValues();
                } else {
                    Matcher matcher = IMPORT_PATTERN.matcher(line);
                    if (!matcher.find()) {
                        break;
                    }
                    site.put(matcher.group(1), decodeString(matcher.group(2)));
                }
            }

        } catch (IOException ignore) {
        } finally {
            try {
                reader.close();
            } catch (IOException ignore) {
            }
        }
        return new Pair<Integer, Integer>(imported, numSitesTotal);
    }

    public boolean insertFileType(String extension, String mimeType) {
        ContentValues values = new ContentValues();
        values.put("extension", extension);
        values.put("mime_type", mimeType);
        return insertRow("file_types", values);
    }

    public boolean insertFingerprint(String hostname, int port, String fingerprint) {
        return insertRow("fingerprints", makeFingerprintContentValues(hostname, port, fingerprint));
    }

    /**
     * Adds one path under a queue item; updateQueueFile later finds it by the same item id and
     * exact path.
     */
    public void insertQueueFile(long itemId, String remotePath, boolean completed) {
        ContentValues values = new ContentValues();
        values.put("item_id", itemId);
        values.put("path", remotePath);
        values.put("completed", completed);
        mDb.insert("queue_files", null, values);
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 on failure; site_name and message
     * are written empty and both passwords go through encryptPassword, matching the decryption in
     * getQueueItems.
     */
    public long insertQueueItem(QueueItemData item) {
        ContentValues values = new ContentValues();
        values.put("position", item.position);
        values.put("site_name", "");
        values.put("message", "");
        values.put("type", item.type);
        values.put("status", item.status);
        values.put("source_folder", item.sourceFolder);
        values.put("source_name", item.sourceName);
        values.put("source_type", item.sourceType);
        values.put("source_last_modified", item.sourceLastModified);
        values.put("source_size", item.sourceSize);
        values.put("target_folder", item.targetFolder);
        values.put("protocol", item.protocol);
        values.put("host", item.host);
        values.put("port", item.port);
        values.put("user", item.user);
        values.put("password", encryptPassword(item.password));
        values.put("account", item.account);
        values.put("passive_mode", item.passiveMode);
        values.put("transfer_security", item.transferSecurity);
        values.put("force_show_hidden_files", item.forceShowHiddenFiles);
        values.put("force_list", item.forceList);
        values.put("time_zone", item.timeZone);
        values.put("character_encoding", item.characterEncoding);
        values.put("compression", item.compression);
        values.put("private_key", item.privateKey);
        values.put("domain", item.domain);
        values.put("preserve_file_modification_time", item.preserveFileModificationTime);
        values.put("file_exists_action", item.fileExistsAction);
        values.put("auth_first",  item.authFirst);
        values.put("proxy_type", item.proxyType);
        values.put("proxy_host", item.proxyHost);
        values.put("proxy_port", item.proxyPort);
        values.put("proxy_user", item.proxyUser);
        values.put("proxy_password", encryptPassword(item.proxyPassword));
        return mDb.insert("queue_items", null, values);
    }

    /**
     * Reports a failed insert as false whether SQLiteDatabase returns -1 or throws
     * SQLiteException, so importSites can keep going after a bad record.
     */
    private boolean insertRow(String table, ContentValues values) {
        try {
            return mDb.insert(table, null, values) != -1;
        } catch (SQLiteException ignore) {
        }
        return false;
    }

    public boolean insertSite(Site site) {
        return insertRow("sites", makeSiteContentValues(site));
    }

    /**
     * Replaces the whole file_types table with the FileTypes defaults inside one transaction, so
     * other connections see the old set or the new one; the positional INSERT assumes the columns
     * are extension then mime_type.
     */
    public void loadDefaultFileTypes() {
        mDb.beginTransaction();
        mDb.execSQL("DELETE FROM `file_types`");
        for (Map.Entry<String, String> extension
            : FileTypes.getDefaultMimeTypes().entrySet()
        ) {
            mDb.execSQL("INSERT INTO `file_types` VALUES(?, ?)", new String[] {
                extension.getKey(), extension.getValue() });
        }
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }

    /**
     * Port is an Integer so updateFingerprint can pass null for both host and port; hostname and
     * port are added only when both are non-null, leaving fingerprint as the only column set.
     */
    private static ContentValues makeFingerprintContentValues(String hostname, Integer port,
        String fingerprint
    ) {
        ContentValues result = new ContentValues();
        if (hostname != null && port != null) {
            result.put("hostname", hostname);
            result.put("port", port);
        }
        result.put("fingerprint", fingerprint);
        return result;
    }

    /**
     * Transfer security is stored as its enum ordinal in require_secure_data_channel and
     * siteFromCursor maps it back by index, so reordering Site.TransferSecurity changes the
     * meaning of stored rows; authenticate_certificate is always written as 1.
     */
    private static ContentValues makeSiteContentValues(Site site) {
        ContentValues v = new ContentValues();
        v.put("name", site.getName());
        v.put("protocol", site.getProtocol().getId());
        v.put("host", site.getHost());
        v.put("port", site.getPort());
        v.put("user", site.getUser());
        v.put("password", encryptPassword(site.getPassword()));
        v.put("account", site.getAccount());
        v.put("always_prompt_for_credentials", site.getAlwaysPromptForCredentials() ? 1 : 0);
        v.put("local_directory", site.getLocalDirectory());
        v.put("remote_directory", site.getRemoteDirectory());
        v.put("passive_mode", site.getPassiveMode() ? 1 : 0);
        v.put("authenticate_certificate", 1);
        v.put("require_secure_data_channel", site.getTransferSecurity().ordinal());
        v.put("force_show_hidden_files", site.getForceShowHiddenFiles() ? 1 : 0);
        v.put("force_list", site.getForceLIST() ? 1 : 0);
        v.put("time_zone", site.getTimeZone());
        v.put("character_encoding", site.getCharacterEncoding());
        v.put("notes", site.getNotes());
        v.put("compression", site.getCompression() ? 1 : 0);
        v.put("private_key", site.getPrivateKey());
        v.put("domain", site.getDomain());
        v.put("transfer_files_in_the_background", site.getTransferFilesInTheBackground() ? 1 : 0);
        v.put("preserve_file_modification_time", site.getPreserveFileModificationTime() ? 1 : 0);
        v.put("synchronized_browsing", site.getSynchronizedBrowsing() ? 1 : 0);
        v.put("auth_first", site.getAuthFirst() ? 1 : 0);
        v.put("proxy_type", site.getProxyType());
        v.put("proxy_host", site.getProxyHost());
        v.put("proxy_port", site.getProxyPort());
        v.put("proxy_user", site.getProxyUser());
        v.put("proxy_password", encryptPassword(site.getProxyPassword()));
        return v;
    }

    /**
     * Shared by getSites and exportSites so both see the same columns in the same order.
     */
    private Cursor querySites() {
        return mDb.query("sites", SITES_COLUMNS, null, null, null, null, null);
    }

    /**
     * Sets each listed item's position to its array index, so {7, 3} puts item 7 at 0 and item 3
     * at 1; ids missing from the array keep their old positions and unknown ids update nothing.
     */
    public void reorderQueueItems(long itemIds[]) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < itemIds.length; ++i) {
            // put replaces the previous position, so one ContentValues serves every update.
            values.put("position", i);
            mDb.update("queue_items", values, "id = ?", new String[] { String.valueOf(itemIds[i]) });
        }
    }

    public void setQueueItemStatus(long itemId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        mDb.update("queue_items", values, "id = ?", new String[] { String.valueOf(itemId) });
    }

    /**
     * Goes through getSite, so a stored password that cannot be decrypted throws here instead of
     * returning true.
     */
    public boolean siteExists(String name) {
        return getSite(name) != null;
    }

    /**
     * Reads a SITES_COLUMNS row by index, skipping 11 (authenticate_certificate) and 23
     * (reuse_ssl_session); index 12 becomes a TransferSecurity by ordinal, so a stored value
     * outside the enum's range throws ArrayIndexOutOfBoundsException.
     */
    private static Site siteFromCursor(Cursor cursor) {
        return new Site(
                cursor.getString(0),                             // name
                getProtocol(cursor.getString(1)),                // protocol
                cursor.getString(2),                             // host
                cursor.getInt(3),                                // port
                cursor.getString(4),                             // user
                decryptPassword(cursor.getString(5)),       // password
                cursor.getString(6),                             // account
                cursor.getInt(7) != 0,                           // always prompt for credentials
                cursor.getString(8),                             // local directory
                cursor.getString(9),                             // remote directory
                cursor.getInt(10) != 0,                          // passive mode
                Site.TransferSecurity.values()[cursor.getInt(12)],  // transfer security
                cursor.getInt(13) != 0,                          // force show hidden files
                cursor.getInt(14) != 0,                          // force LIST
                cursor.getString(15),                            // time zone
                cursor.getString(16),                            // character encoding
                cursor.getString(17),                            // notes
                cursor.getInt(18) != 0,                          // enable compression
                cursor.getString(19),                            // private key
                cursor.getString(20),                            // domain
                cursor.getInt(21) != 0,                          // transfer files in the background
                cursor.getInt(22) != 0,                          // preserve last modified
                cursor.getInt(24) != 0,                          // synchronized browsing
                cursor.getInt(25) != 0,                          // authenticate first
                cursor.getInt(26),                               // proxy type
                cursor.getString(27),                            // proxy host
                cursor.getInt(28),                               // proxy port
                cursor.getString(29),                            // proxy user
                decryptPassword(cursor.getString(30))       // proxy password
        );
    }

    /**
     * Returns the decrypted text, or the stored value unchanged when decryption throws
     * GeneralSecurityException, so callers get the raw stored text instead of an exception.
     */
    public String tryDecryptPassword(String encryptedPassword) {
        if (encryptedPassword.equals("")) {
            encryptedPassword = "";
        } else {
            try {
                encryptedPassword = Crypto.decryptString(getPassCryptoKey(), encryptedPassword);
            } catch (GeneralSecurityException ignore) {
            }
        }
        return encryptedPassword;
    }

    /**
     * True only when a row with this extension exists and was changed; a missing extension is not
     * inserted.
     */
    public boolean updateFileType(String extension, String mimeType) {
        ContentValues values = new ContentValues();
        values.put("mime_type", mimeType);
        return updateRow("file_types", values, "extension=?", new String[] { extension });
    }

    /**
     * Changes only the fingerprint of an existing host and port row, returning false when there is
     * none.
     */
    public boolean updateFingerprint(String hostname, int port, String fingerprint) {
        return updateRow("fingerprints", makeFingerprintContentValues(null, null, fingerprint),
            "hostname=? AND port=?", new String[] { hostname, Integer.toString(port) });
    }

    /**
     * Matches the row by item id and exact path as written by insertQueueFile; no match changes
     * nothing.
     */
    public void updateQueueFile(long itemId, String remotePath, boolean completed) {
        ContentValues values = new ContentValues();
        values.put("completed", completed);
        mDb.update("queue_files", values, "item_id = ? AND path = ?",
            new String[] { String.valueOf(itemId), remotePath });
    }

    /**
     * True when at least one row changed; zero matches and SQLiteException both give false.
     */
    private boolean updateRow(String table, ContentValues values, String whereClause,
        String[] whereArgs
    ) {
        try {
            return mDb.update(table, values, whereClause, whereArgs) > 0;
        } catch (SQLiteException ignore) {
        }
        return false;
    }

    /**
     * Finds the row by oldName and writes every column from site, including its name, so this can
     * rename; false if oldName is not stored or the update fails.
     */
    public boolean updateSite(String oldName, Site site) {
        return updateRow("sites", makeSiteContentValues(site), "name=?", new String[] { oldName });
    }

}
