/*
 * Orders directory items by the sort settings read when the comparator is built. Directories can
 * optionally come before files; after that, items compare by size, by modification time or by name
 * in the chosen direction, and ties on size or time fall back to ascending name. The mode is
 * chosen by comparing the stored sorting-mode string with localized labels, and a mode that
 * matches none of them sorts by ascending name.
 */
package com.melvenia.ftpclientlibrary;

import java.text.Collator;
import java.util.Comparator;

/**
 * Raw Comparator: compare casts both arguments, so anything other than a DirectoryItem throws
 * ClassCastException.
 */
final class DirectoryItemComparator implements Comparator {
    /**
     * The labels are read once, when the class loads, and the stored setting must equal one of
     * them exactly.
     */
    private static final String nameDescLabel = AppUtils.getString(
            R.string.sorting_mode_name_desc);
    private static final String sizeAscLabel = AppUtils.getString(
            R.string.sorting_mode_size_asc);
    private static final String sizeDescLabel = AppUtils.getString(
            R.string.sorting_mode_size_desc);
    private static final String modifiedAscLabel = AppUtils.getString(
            R.string.sorting_mode_last_modified_asc);
    private static final String modifiedDescLabel = AppUtils.getString(
            R.string.sorting_mode_last_modified_desc);
    private final boolean foldersFirst = App.getInstance().getSettings().getSortFoldersBeforeFiles();
    private final boolean byNameDesc;
    private final boolean bySizeAsc;
    private final boolean bySizeDesc;
    private final boolean byModifiedAsc;
    private final boolean byModifiedDesc;
    private final boolean naturalOrder;

    DirectoryItemComparator() {
        String sortMode = App.getInstance().getSettings().getSortingMode();
        this.byNameDesc = sortMode.equals(nameDescLabel);
        this.bySizeAsc = sortMode.equals(sizeAscLabel);
        this.bySizeDesc = sortMode.equals(sizeDescLabel);
        this.byModifiedAsc = sortMode.equals(modifiedAscLabel);
        this.byModifiedDesc = sortMode.equals(modifiedDescLabel);
        this.naturalOrder = App.getInstance().getSettings().getNaturalSorting();
    }

    private int compareModified(DirectoryItem i1, DirectoryItem i2) {
        // An item with no time sorts before one with a time; the descending mode negates the
        // result, which moves such items to the end.
        return i1.modifiedTime() == null && i2.modifiedTime() == null ? 0 :
                i1.modifiedTime() == null ? -1 :
                        i2.modifiedTime() == null ? 1 :
                                i1.modifiedTime().compareTo(i2.modifiedTime());
    }

    private int compareNames(DirectoryItem i1, DirectoryItem i2) {
        return naturalOrder ? NaturalOrder.compare(i1.name(), i2.name()) :
               Collator.getInstance().compare(i1.name(), i2.name());
    }

    private int compareSizes(DirectoryItem i1, DirectoryItem i2) {
        // Same null rule as times: in ascending order items with no size come first, and in
        // descending order they come last.
        return i1.size() == null && i2.size() == null ? 0 :
                i1.size() == null ? -1 :
                        i2.size() == null ? 1 :
                                i1.size().compareTo(i2.size());
    }

    public int compareItems(DirectoryItem item1, DirectoryItem item2) {
        // Only a directory paired with a file is decided here; two directories or two files
        // continue to the mode comparison.
        if (item1.isDirectory()) {
            if (item2.isFile() && foldersFirst) {
                return -1;
            }
        } else if (item2.isDirectory() && foldersFirst) {
            return 1;
        }

        if (bySizeAsc) {
            int c = compareSizes(item1, item2);
            if (c != 0) {
                return c;
            }
        } else if (bySizeDesc) {
            int c = compareSizes(item1, item2);
            if (c != 0) {
                return -c;
            }
        } else if (byModifiedAsc) {
            int c = compareModified(item1, item2);
            if (c != 0) {
                return c;
            }
        } else if (byModifiedDesc) {
            int c = compareModified(item1, item2);
            if (c != 0) {
                return -c;
            }
        } else if (byNameDesc) {
            // Returns directly, while equal sizes or times skip their return and reach the
            // ascending name comparison below.
            return -compareNames(item1, item2);
        }

        return compareNames(item1, item2);
    }

    @Override
    public int compare(Object object1, Object object2) {
        return compareItems((DirectoryItem) object1, (DirectoryItem) object2);
    }
}
