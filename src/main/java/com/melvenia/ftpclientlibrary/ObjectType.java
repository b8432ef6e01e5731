package com.melvenia.ftpclientlibrary;

/**
 * The kind of item a filter applies to. The order is the order of the filter_object_types array
 * (spinner position = ordinal) and is stored in parceled filters.
 */
enum ObjectType {
    ANY,
    FOLDERS,
    FILES,
    LINKS
}
