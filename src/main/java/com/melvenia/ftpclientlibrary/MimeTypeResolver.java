package com.melvenia.ftpclientlibrary;

import java.util.Locale;
import java.util.TreeMap;

final class MimeTypeResolver {
    private TreeMap<String, String> overrides;

    MimeTypeResolver() {
        load();
    }

    private void load() {
        // Overrides are read once, so edits take effect only after reload.
        overrides = App.getInstance().fileTypes().getAll();
    }

    String getMimeType(String filename) {
        // Override keys are looked up in lower case.
        String extension = AppUtils.fileExtension(filename).toLowerCase(Locale.getDefault());
        String mimeType = overrides.get(extension);
        if (mimeType == null) {
            // Names starting with a dot and no override get defaultExtensionType; others get
            // fallbackMimeType.
            if (filename.startsWith(".")) {
                mimeType = App.getInstance().preferences().defaultExtensionType();
            } else
                mimeType = App.getInstance().preferences().fallbackMimeType();
        }
        return mimeType;
    }

    void reload() {
        load();
    }
}
