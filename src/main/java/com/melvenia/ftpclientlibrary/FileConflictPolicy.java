package com.melvenia.ftpclientlibrary;

/**
 * What a paste or transfer does with a file whose name already exists at the target: replace it,
 * replace it unless the source is older, resume it when it is smaller, or keep it (skip).
 */
public enum FileConflictPolicy {
    REPLACE,
    REPLACE_IF_OLDER,
    RESUME_IF_SMALLER,
    KEEP
}
