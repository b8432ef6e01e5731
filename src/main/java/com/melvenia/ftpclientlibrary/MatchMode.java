package com.melvenia.ftpclientlibrary;

/**
 * How a filter's text is matched against item names. The order is the order of the
 * filter_pattern_types array (spinner position = ordinal) and is stored in parceled filters.
 */
enum MatchMode {
    CONTAINS,
    STARTS_WITH,
    ENDS_WITH,
    EQUALS,
    REGULAR_EXPRESSION
}
