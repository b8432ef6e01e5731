/*
 * Holds the built-in table of file extensions and their MIME types, and sorts a path into image,
 * audio or video media by the MIME type resolved for its file name. getDefaultMimeTypes copies the
 * table into a new sorted map on each call. kindOf asks the app's MIME type resolver rather than
 * reading this table directly.
 */
package com.melvenia.ftpclientlibrary;

import java.util.Map;
import java.util.TreeMap;

/**
 * The default file types: extension (lower case, no dot) to MIME type. The file_types table is
 * created with them, and "Load defaults" on the file types screen restores them.
 */
final class FileTypes {
    /**
     * Each row is {extension, MIME type}. Extensions are lower case without a dot, and each
     * appears only once.
     */
    private static final String[][] DEFAULT_MIME_TYPES = {
            {"7z", "application/x-7z-compressed"},
            {"aac", "audio/aac"},
            {"apk", "application/vnd.android.package-archive"},
            {"avi", "video/x-msvideo"},
            {"bmp", "image/bmp"},
            {"bz2", "application/x-bzip2"},
            {"c", "text/x-c"},
            {"conf", "text/plain"},
            {"cpp", "text/x-c++src"},
            {"css", "text/css"},
            {"csv", "text/csv"},
            {"doc", "application/msword"},
            {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {"epub", "application/epub+zip"},
            {"flac", "audio/flac"},
            {"gif", "image/gif"},
            {"gz", "application/gzip"},
            {"h", "text/x-c"},
            {"htm", "text/html"},
            {"html", "text/html"},
            {"ico", "image/x-icon"},
            {"ini", "text/plain"},
            {"jar", "application/java-archive"},
            {"java", "text/x-java"},
            {"jpeg", "image/jpeg"},
            {"jpg", "image/jpeg"},
            {"js", "application/javascript"},
            {"json", "application/json"},
            {"log", "text/plain"},
            {"m4a", "audio/mp4"},
            {"md", "text/markdown"},
            {"mkv", "video/x-matroska"},
            {"mov", "video/quicktime"},
            {"mp3", "audio/mpeg"},
            {"mp4", "video/mp4"},
            {"mpeg", "video/mpeg"},
            {"mpg", "video/mpeg"},
            {"odp", "application/vnd.oasis.opendocument.presentation"},
            {"ods", "application/vnd.oasis.opendocument.spreadsheet"},
            {"odt", "application/vnd.oasis.opendocument.text"},
            {"ogg", "audio/ogg"},
            {"pdf", "application/pdf"},
            {"php", "text/x-php"},
            {"png", "image/png"},
            {"ppt", "application/vnd.ms-powerpoint"},
            {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {"py", "text/x-python"},
            {"rar", "application/x-rar-compressed"},
            {"rtf", "application/rtf"},
            {"sh", "text/x-sh"},
            {"svg", "image/svg+xml"},
            {"tar", "application/x-tar"},
            {"tgz", "application/gzip"},
            {"tif", "image/tiff"},
            {"tiff", "image/tiff"},
            {"txt", "text/plain"},
            {"wav", "audio/x-wav"},
            {"webm", "video/webm"},
            {"webp", "image/webp"},
            {"xls", "application/vnd.ms-excel"},
            {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {"xml", "text/xml"},
            {"zip", "application/zip"},
    };

    private FileTypes() {
    }

    /**
     * The media-store tables a file can have a row in.
     */
    enum MediaKind {
        IMAGE, AUDIO, VIDEO
    }

    /**
     * Decided from the MIME type of the path's file name; null for a file that is not media.
     */
    static MediaKind kindOf(String path) {
        // Only the last path segment is resolved, so dots in folder names do not affect the
        // result. For example, for "music/a.mp3" only "a.mp3" is resolved.
        String mimeType = App.getInstance().getMimeTypeResolver().getMimeType(AppUtils.lastPathSegment(path));
        // Only the top-level type is tested, so any subtype counts. A name resolving to
        // image/svg+xml gives IMAGE, audio/mpeg gives AUDIO, and application/pdf falls through to
        // null.
        return mimeType.startsWith("image/") ? MediaKind.IMAGE
                : mimeType.startsWith("audio/") ? MediaKind.AUDIO
                : mimeType.startsWith("video/") ? MediaKind.VIDEO
                : null;
    }

    static Map<String, String> getDefaultMimeTypes() {
        // The TreeMap returns extensions in sorted order whatever the order of the array rows. A
        // new map on each call lets callers change it without touching the table.
        Map<String, String> result = new TreeMap<>();
        for (String[] entry : DEFAULT_MIME_TYPES) {
            // If an extension were listed twice, put would keep the MIME type from the later row.
            result.put(entry[0], entry[1]);
        }
        return result;
    }
}
