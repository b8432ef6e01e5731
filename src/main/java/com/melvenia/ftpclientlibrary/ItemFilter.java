/*
 * Tests one directory item and returns true to keep it.
 */
package com.melvenia.ftpclientlibrary;

public interface ItemFilter {
    boolean accept(DirectoryItem item);
}
