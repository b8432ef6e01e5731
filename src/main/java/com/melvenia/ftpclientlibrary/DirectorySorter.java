/*
 * Orders directory entries using sort settings read once, in the constructor, from the app's
 * settings manager. compare optionally puts folders before files, then applies the chosen size or
 * last-modified key, and falls back to comparing names, which also breaks ties.
 */
package com.melvenia.ftpclientlibrary;

import java.text.Collator;
import java.util.Comparator;

public final class DirectorySorter implements Comparator<DirectoryItem> {

	/**
	 * Only one of the sort-mode flags can be true; when none is, the sort is by name ascending.
	 */
	private final boolean foldersBeforeFiles;
	private final boolean sortByNameDesc;
	private final boolean sortBySizeAsc;
	private final boolean sortBySizeDesc;
	private final boolean sortByLastModifiedAsc;
	private final boolean sortByLastModifiedDesc;
	private final boolean naturalSorting;
	private final boolean fastSorting;

	public DirectorySorter() {
		this.foldersBeforeFiles = App.instance().getSettingsManager().getSortFoldersBeforeFiles();
		final String sortingMode = App.instance().getSettingsManager().getSortingMode();
		this.sortByNameDesc = sortingMode.equals(SettingsManager.SORTING_MODE_NAME_DESC);
		this.sortBySizeAsc = sortingMode.equals(SettingsManager.SORTING_MODE_SIZE_ASC);
		this.sortBySizeDesc = sortingMode.equals(SettingsManager.SORTING_MODE_SIZE_DESC);
		this.sortByLastModifiedAsc = sortingMode.equals(SettingsManager.SORTING_MODE_LAST_MODIFIED_ASC);
		this.sortByLastModifiedDesc = sortingMode.equals(SettingsManager.SORTING_MODE_LAST_MODIFIED_DESC);
		this.naturalSorting = App.instance().getSettingsManager().getNaturalSorting();
		this.fastSorting = App.instance().getSettingsManager().getFastSorting();
	}

	@Override
	public int compare(DirectoryItem a, DirectoryItem b) {
		// The folders-first rule only fires for a directory paired with a file; other pairs go on
		// to the chosen key.
		if (a.isDirectory()) {
			if (b.isFile() && this.foldersBeforeFiles) {
				return -1;
			}
		} else if (b.isDirectory() && this.foldersBeforeFiles) {
			return 1;
		}
		// Equal keys fall through to the name comparison below: two 10-byte files sorted by size
		// descending still come out in name order.
		if (this.sortBySizeAsc) {
			final int res = compareSize(a, b);
			if (res != 0) {
				return res;
			}
		} else if (this.sortBySizeDesc) {
			final int res = compareSize(a, b);
			if (res != 0) {
				return -res;
			}
		} else if (this.sortByLastModifiedAsc) {
			final int res = compareLastModified(a, b);
			if (res != 0) {
				return res;
			}
		} else if (this.sortByLastModifiedDesc) {
			final int res = compareLastModified(a, b);
			if (res != 0) {
				return -res;
			}
		} else if (this.sortByNameDesc) {
			// Name-descending returns the negated name result directly, without the ascending
			// fallback.
			final int res = compareName(a, b);
			return -res;
		}
		return compareName(a, b);
	}

	/**
	 * A missing timestamp counts as smaller, so it sorts first ascending and last descending,
	 * where the result is negated.
	 */
	private int compareLastModified(DirectoryItem a, DirectoryItem b) {
		return a.getLastModified() == null && b.getLastModified() == null ? 0 :
				a.getLastModified() == null ? -1 : b.getLastModified() == null ? 1 :
				a.getLastModified().compareTo(b.getLastModified());
	}

	private int compareName(DirectoryItem a, DirectoryItem b) {
		// Natural sorting takes priority and gets the fast flag; otherwise fast means a
		// case-insensitive compare and slow means the default-locale Collator.
		return this.naturalSorting ? NatStringComparator.compareStrings(a.getName(), b.getName(), this.fastSorting) :
				this.fastSorting ? a.getName().compareToIgnoreCase(b.getName()) :
				Collator.getInstance().compare(a.getName(), b.getName());
	}

	private int compareSize(DirectoryItem a, DirectoryItem b) {
		// A missing size counts as smaller, the same way as missing timestamps.
		return a.getSize() == null && b.getSize() == null ? 0 : a.getSize() == null ? -1 :
				b.getSize() == null ? 1 : a.getSize().compareTo(b.getSize());
	}

}
