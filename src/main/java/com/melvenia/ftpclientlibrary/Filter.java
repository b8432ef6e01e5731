/*
 * Decides whether a directory item stays visible, and can be passed between Android components as
 * a Parcel. matches first checks the disable flag and the item-type restriction, then tests the
 * name with a contains, starts-with, ends-with or regular-expression pattern, optionally
 * case-insensitive, and can invert that result. A regular expression is compiled once, in the
 * constructor, and reused for every item.
 */
package com.melvenia.ftpclientlibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

public final class Filter implements Parcelable {

	public enum ItemType {
		ANY,
		FOLDERS,
		FILES,
		LINKS,
	}

	public enum PatternType {
		CONTAINS,
		STARTS_WITH,
		ENDS_WITH,
		REGULAR_EXPRESSION,
	}

	private final String pattern;
	private final PatternType patternType;
	private final ItemType itemType;
	private final boolean caseSensitive;
	private boolean invertPattern;
	private boolean keepOthers;
	private boolean disable;
	/**
	 * Set only for REGULAR_EXPRESSION, null otherwise; check uses it to pick the regex path.
	 */
	private Pattern rePattern;

	public Filter(String pattern, PatternType patternType, ItemType itemType, boolean caseSensitive, boolean negatePattern, boolean keepOthers, boolean disable) {
		this.pattern = pattern;
		this.patternType = patternType;
		this.itemType = itemType;
		this.caseSensitive = caseSensitive;
		this.invertPattern = negatePattern;
		this.keepOthers = keepOthers;
		this.disable = disable;
		if (patternType.equals(PatternType.REGULAR_EXPRESSION)) {
			// A malformed expression throws PatternSyntaxException here, including when rebuilding
			// from a Parcel.
			this.rePattern = Pattern.compile(pattern, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
		}
	}

	public boolean getCaseSensitive() {
		return this.caseSensitive;
	}

	public boolean getDisable() {
		return this.disable;
	}

	public ItemType getItemType() {
		return this.itemType;
	}

	public boolean getInvertPattern() {
		return this.invertPattern;
	}

	public boolean getKeepOthers() {
		return this.keepOthers;
	}

	public String getPattern() {
		return this.pattern;
	}

	public PatternType getPatternType() {
		return this.patternType;
	}

	public boolean matches(DirectoryItem item) {
		// A disabled filter lets every item through.
		if (this.disable) {
			return true;
		}
		// An item of the wrong type returns keepOthers without testing the pattern: a FILES filter
		// with keepOthers true keeps every folder, and inversion does not apply to it.
		if (this.itemType != ItemType.ANY) {
			if (this.itemType.equals(ItemType.FOLDERS) && !item.isDirectory()) {
				return this.keepOthers;
			}
			if (this.itemType.equals(ItemType.FILES) && !item.isFile()) {
				return this.keepOthers;
			}
			if (this.itemType.equals(ItemType.LINKS) && !item.isLink()) {
				return this.keepOthers;
			}
		}
		boolean result = check(item);
		if (this.invertPattern) {
			result = !result;
		}
		return result;
	}

	private boolean check(DirectoryItem item) {
		String name = item.getName();
		if (this.rePattern != null) {
			// find matches anywhere in the name, so "txt" matches "a.txt.bak"; anchors are needed
			// for a whole-name match.
			return this.rePattern.matcher(name).find();
		}
		String pattern = this.pattern;
		if (!this.caseSensitive) {
			// Both sides are lowercased so the plain string tests ignore case.
			name = name.toLowerCase();
			pattern = pattern.toLowerCase();
		}
		switch (this.patternType) {
			case CONTAINS:
				return name.contains(pattern);
			case STARTS_WITH:
				return name.startsWith(pattern);
			case ENDS_WITH:
				return name.endsWith(pattern);
			default:
				// REGULAR_EXPRESSION never gets here because rePattern is set for it.
				throw new RuntimeException();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in the order createFromParcel reads them; enums go as ordinals, so
		// reordering the enum constants changes what a stored ordinal means.
		dest.writeString(this.pattern);
		dest.writeInt(this.patternType.ordinal());
		dest.writeInt(this.itemType.ordinal());
		dest.writeInt(this.caseSensitive ? 1 : 0);
		dest.writeInt(this.invertPattern ? 1 : 0);
		dest.writeInt(this.keepOthers ? 1 : 0);
		dest.writeInt(this.disable ? 1 : 0);
	}

	public static final Creator<Filter> CREATOR = new Creator<Filter>() {
		@Override
		public Filter createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so each read lines up with the matching
			// constructor parameter.
			return new Filter(source.readString(), PatternType.values()[source.readInt()], ItemType.values()[source.readInt()], source.readInt() != 0, source.readInt() != 0, source.readInt() != 0, source.readInt() != 0);
		}
		@Override
		public Filter[] newArray(int size) {
			return new Filter[size];
		}
	};

}
