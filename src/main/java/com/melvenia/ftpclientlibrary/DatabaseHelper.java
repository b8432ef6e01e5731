/*
 * Creates and upgrades the app's SQLite database "main.db" at schema version 11. It holds four
 * groups of data: saved sites, host fingerprints keyed by host and port, transfer queue items with
 * their files, and a table that maps file extensions to MIME types. onCreate builds the latest
 * schema directly. onUpgrade starts at the stored version and falls through every later step, so
 * both paths end with the same columns in the same order.
 */
package com.melvenia.ftpclientlibrary;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising the version number needs a matching new case in onUpgrade and the same change in the
     * create methods, or fresh and upgraded databases will differ.
     */
    DatabaseHelper() {
        super(App.getInstance(), "main.db", null, 11);
    }

    /**
     * The transaction commits the table and its default rows together; extension is the primary
     * key, and the Map's unique keys keep the inserts from colliding.
     */
    private void createFileTypesTable(SQLiteDatabase db) {
        db.beginTransaction();
        db.execSQL("CREATE TABLE `file_types` (`extension` TEXT NOT NULL, `mime_type` TEXT NOT NULL, " +
                "PRIMARY KEY (`extension`))");
        for (Map.Entry<String, String> entry : FileTypes.getDefaultMimeTypes().entrySet()) {
            // A positional insert, so it depends on extension being the first column and mime_type
            // the second.
            db.execSQL("INSERT INTO `file_types` VALUES(?, ?)", new String[]{entry.getKey(), entry.getValue()});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * One stored fingerprint per hostname and port pair.
     */
    private void createFingerprintsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE `fingerprints` (`hostname` TEXT NOT NULL, `port` INTEGER NOT NULL, " +
                "`fingerprint` TEXT NOT NULL, PRIMARY KEY (`hostname`, `port`))");
    }

    /**
     * Built with every queue column up to the current version, which is why onUpgrade adds queue
     * columns only when the queue tables already existed before the upgrade.
     */
    private void createQueueTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE `queue_items` (`id` INTEGER NOT NULL PRIMARY KEY, `position` INTEGER NOT NULL, " +
                "`site_name` TEXT NOT NULL, `message` TEXT NOT NULL, `type` INTEGER NOT NULL, `status` INTEGER NOT NULL, " +
                "`source_folder` TEXT NOT NULL, `source_name` TEXT NOT NULL, `source_type` INTEGER NOT NULL, " +
                "`source_last_modified` INTEGER, `source_size` INTEGER, `target_folder` TEXT NOT NULL, `protocol` TEXT NOT NULL, " +
                "`host` TEXT NOT NULL, `port` INTEGER NOT NULL, `user` TEXT NOT NULL, `password` TEXT NOT NULL, " +
                "`account` TEXT NOT NULL, `passive_mode` INTEGER NOT NULL, `transfer_security` INTEGER NOT NULL, " +
                "`force_show_hidden_files` INTEGER NOT NULL, `force_list` INTEGER NOT NULL, `time_zone` TEXT NOT NULL, " +
                "`character_encoding` TEXT NOT NULL, `compression` INTEGER NOT NULL, `private_key` TEXT NOT NULL, " +
                "`domain` TEXT NOT NULL, `preserve_file_modification_time` INTEGER NOT NULL, " +
                "`reuse_ssl_session` INTEGER NOT NULL DEFAULT 1, `file_exists_action` INTEGER NOT NULL DEFAULT 0, " +
                "`auth_first` INTEGER NOT NULL DEFAULT 0, `proxy_type` INTEGER NOT NULL DEFAULT 0, " +
                "`proxy_host` TEXT NOT NULL DEFAULT '', `proxy_port` INTEGER NOT NULL DEFAULT 0, " +
                "`proxy_user` TEXT NOT NULL DEFAULT '', `proxy_password` TEXT NOT NULL DEFAULT '')");
        // queue_files rows point to their queue item through item_id, which the index below speeds
        // up for lookups by item.
        db.execSQL("CREATE TABLE `queue_files` (`item_id` INTEGER NOT NULL, `path` TEXT NOT NULL, " +
                "`completed` INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX `queue_files_item_id_idx` ON `queue_files`(`item_id`)");
    }

    private void createSitesTable(SQLiteDatabase db) {
        // The columns with DEFAULT values are the ones that later versions add with ALTER TABLE,
        // in the same order, so a fresh and an upgraded sites table match.
        db.execSQL("CREATE TABLE `sites` (`name` TEXT PRIMARY KEY, `protocol` TEXT NOT NULL," +
                                         "`host` TEXT NOT NULL, `port` INTEGER NOT NULL, `user` TEXT NOT NULL, " +
                                         "`password` TEXT NOT NULL, `account` TEXT NOT NULL, " +
                                         "`always_prompt_for_credentials` INTEGER NOT NULL, " +
                                         "`local_directory` TEXT NOT NULL, " +
                                         "`remote_directory` TEXT NOT NULL, `passive_mode` INTEGER NOT NULL, " +
                                         "`authenticate_certificate` INTEGER NOT NULL, " +
                                         "`require_secure_data_channel` INTEGER NOT NULL, " +
                                         "`force_show_hidden_files` INTEGER NOT NULL, `force_list` INTEGER NOT NULL, " +
                                         "`time_zone` TEXT NOT NULL, `character_encoding` TEXT NOT NULL, " +
                                         "`notes` TEXT NOT NULL, `compression` INTEGER NOT NULL DEFAULT 0, " +
                                         "`private_key` TEXT NOT NULL DEFAULT '', " +
                                         "`domain` TEXT NOT NULL DEFAULT '', " +
                                         "`transfer_files_in_the_background` INTEGER NOT NULL DEFAULT 0, " +
                                         "`preserve_file_modification_time` INTEGER NOT NULL DEFAULT 0, " +
                                         "`reuse_ssl_session` INTEGER NOT NULL DEFAULT 1, " +
                                         "`synchronized_browsing` INTEGER NOT NULL DEFAULT 0, " +
                                         "`auth_first` INTEGER NOT NULL DEFAULT 0, " +
                                         "`proxy_type` INTEGER NOT NULL DEFAULT 0, " +
                                         "`proxy_host` TEXT NOT NULL DEFAULT '', " +
                                         "`proxy_port` INTEGER NOT NULL DEFAULT 0, " +
                                         "`proxy_user` TEXT NOT NULL DEFAULT '', " +
                                         "`proxy_password` TEXT NOT NULL DEFAULT '')");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createSitesTable(db);
        createFingerprintsTable(db);
        createQueueTables(db);
        createFileTypesTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No case ends in break until case 10, so a database at version N runs every step from N
        // through 10; for example, oldVersion 8 adds reuse_ssl_session, then synchronized_browsing
        // and file_exists_action, and then the auth and proxy columns.
        switch (oldVersion) {
            case 1:
                createFingerprintsTable(db);
            case 2:
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `compression` INTEGER NOT NULL DEFAULT 0");
            case 3:
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `private_key` TEXT NOT NULL DEFAULT ''");
            case 4:
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `domain` TEXT NOT NULL DEFAULT ''");
            case 5:
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `transfer_files_in_the_background` INTEGER NOT NULL DEFAULT 0");
            case 6:
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `preserve_file_modification_time` INTEGER NOT NULL DEFAULT 0");
                // Queue tables first appear here, already in their latest form.
                createQueueTables(db);
            case 7:
                // Reached from version 7 or earlier, creating and filling file_types in its own
                // transaction.
                createFileTypesTable(db);
            case 8:
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `reuse_ssl_session` INTEGER NOT NULL DEFAULT 1");
                // At version 6 or lower, createQueueTables above has just made queue_items with
                // this column, so adding it again would fail as a duplicate column; only queue
                // tables that existed since version 7 need it.
                if (oldVersion > 6) {
                    db.execSQL("ALTER TABLE `queue_items` ADD COLUMN `reuse_ssl_session` INTEGER NOT NULL DEFAULT 1");
                }
            case 9:
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `synchronized_browsing` INTEGER NOT NULL DEFAULT 0");
                if (oldVersion > 6) {
                    db.execSQL("ALTER TABLE `queue_items` ADD COLUMN `file_exists_action` INTEGER NOT NULL DEFAULT 0");
                }
            case 10:
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `auth_first` INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `proxy_type` INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `proxy_host` TEXT NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `proxy_port` INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `proxy_user` TEXT NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE `sites` ADD COLUMN `proxy_password` TEXT NOT NULL DEFAULT ''");
                if (oldVersion > 6) {
                    db.execSQL("ALTER TABLE `queue_items` ADD COLUMN `auth_first` INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE `queue_items` ADD COLUMN `proxy_type` INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE `queue_items` ADD COLUMN `proxy_host` TEXT NOT NULL DEFAULT ''");
                    db.execSQL("ALTER TABLE `queue_items` ADD COLUMN `proxy_port` INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("ALTER TABLE `queue_items` ADD COLUMN `proxy_user` TEXT NOT NULL DEFAULT ''");
                    db.execSQL("ALTER TABLE `queue_items` ADD COLUMN `proxy_password` TEXT NOT NULL DEFAULT ''");
                }
                // Ends after the last step; default covers old versions that have no case and
                // changes nothing.
                break;
            default:
                break;
        }
    }
}
