package com.melvenia.ftpclientlibrary;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class MimeTypeResolver {
    private TreeMap<String, String> overrides;

    MimeTypeResolver() {
        load();
    }

    private void load() {
        // Overrides are read once, so edits take effect only after reload. Keys are put in lower
        // case, as getMimeType looks them up.
        overrides = new TreeMap<>();
        for (Map.Entry<String, String> entry : App.getInstance().getDbManager().getFileTypes().entrySet()) {
            overrides.put(entry.getKey().toLowerCase(Locale.US), entry.getValue());
        }
    }

    String getMimeType(String filename) {
        // Override keys are looked up in lower case.
        String extension = AppUtils.fileExtension(filename).toLowerCase(Locale.US);
        String mimeType = overrides.get(extension);
        if (mimeType == null) {
            // Names starting with a dot and no override get the default dot-file type; others get
            // the default file type.
            if (filename.startsWith(".")) {
                mimeType = App.getInstance().getSettings().getDefaultDotFileType();
            } else
                mimeType = App.getInstance().getSettings().getDefaultFileType();
        }
        return mimeType;
    }

    void reload() {
        load();
    }
}
