/*
 * Decides whether a directory listing item passes a name filter, and carries the filter's settings
 * through Android parcels. The constructor prepares the matching form once: EQUALS turns the text
 * from a glob into a regex, REGULAR_EXPRESSION compiles the text as is, and the other modes keep a
 * lower-cased copy when case is ignored. accept checks acceptAll first, then the target type, then
 * the item name, and applies inversion last. writeToParcel and readFilter must keep the same field
 * order, and reading rebuilds through the constructor so the derived fields are prepared again.
 */
package com.melvenia.ftpclientlibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

final class BrowserFilter implements Parcelable, ItemFilter
{
    BrowserFilter(String filterText, MatchMode matchMode, ObjectType targetType, boolean caseSensitive,
                  boolean inverted, boolean includeMismatched, boolean acceptAll)
    {
        this.filterText = filterText;
        this.matchMode = matchMode;
        this.targetType = targetType;
        this.caseSensitive = caseSensitive;
        this.inverted = inverted;
        this.includeMismatched = includeMismatched;
        this.acceptAll = acceptAll;

        if (matchMode.equals(MatchMode.EQUALS))
        {
            lowerCaseText = null;
            // In both regex modes case folding is left to the pattern flag, so lowerCaseText stays
            // null.
            pattern = Pattern.compile(AppUtils.globToRegex(filterText), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
        }
        else if (matchMode.equals(MatchMode.REGULAR_EXPRESSION))
        {
            lowerCaseText = null;
            pattern = Pattern.compile(filterText, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
        }
        else
        {
            // Lower-cased once here so accept only has to lower the item name; it stays null when
            // case matters, because accept then compares against filterText.
            lowerCaseText = caseSensitive ? null : filterText.toLowerCase();
            pattern = null;
        }
    }

    boolean caseSensitive()
    {
        return caseSensitive;
    }

    @Override
    public boolean accept(DirectoryItem item)
    {
        // acceptAll wins over everything, including the type check and inversion.
        if (acceptAll)
        {
            return true;
        }

        boolean match;

        //  Items of another type than the target type are not matched against the text.

        if (targetType != ObjectType.ANY)
        {
            // A type mismatch returns includeMismatched unchanged, so inversion does not apply to
            // it: with FOLDERS as target, a file item gets includeMismatched whatever its name.
            if (targetType.equals(ObjectType.FOLDERS) && !item.isDirectory())
            {
                return includeMismatched;
            }

            if (targetType.equals(ObjectType.FILES) && !item.isFile())
            {
                return includeMismatched;
            }

            if (targetType.equals(ObjectType.LINKS) && !item.isLink())
            {
                return includeMismatched;
            }
        }

        String itemText = item.name();

        // pattern is non-null only in the two regex modes; find() succeeds on a match anywhere in
        // the name unless the pattern itself is anchored.
        if (pattern != null)
        {
            match = pattern.matcher(itemText).find();
        }
        else
        {
            final String text;

            if (caseSensitive)
            {
                text = filterText;
            }
            else
            {
                text = lowerCaseText;

                itemText = itemText.toLowerCase();
            }

            // Only CONTAINS, STARTS_WITH and ENDS_WITH reach here; for example, CONTAINS ignoring
            // case with text "Log" compares "log" with "changelog.txt" and matches.
            switch (matchMode)
            {
                case CONTAINS:
                    match = itemText.contains(text);
                    break;

                case STARTS_WITH:
                    match = itemText.startsWith(text);
                    break;

                case ENDS_WITH:
                    match = itemText.endsWith(text);
                    break;

                default:
                    throw new RuntimeException();
            }
        }

        // With inverted set, the CONTAINS example above yields false.
        return inverted ? !match : match;
    }

    boolean acceptAll()
    {
        return acceptAll;
    }

    ObjectType targetType()
    {
        return targetType;
    }

    boolean inverted()
    {
        return inverted;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    boolean includeMismatched()
    {
        return includeMismatched;
    }

    String filterText()
    {
        return filterText;
    }

    MatchMode matchMode()
    {
        return matchMode;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(filterText);
        // Enums are written as ordinals, so reordering ObjectType or MatchMode constants changes
        // what already written parcels decode to.
        out.writeInt(targetType.ordinal());
        out.writeInt(matchMode.ordinal());
        // Booleans travel as 1 or 0 and are read back as "not zero".
        out.writeInt(caseSensitive ? 1 : 0);
        out.writeInt(inverted ? 1 : 0);
        out.writeInt(includeMismatched ? 1 : 0);
        out.writeInt(acceptAll ? 1 : 0);
    }

    public static final Parcelable.Creator<BrowserFilter> CREATOR
        = new Parcelable.Creator<BrowserFilter>()
    {
        @Override
        public BrowserFilter createFromParcel(Parcel in)
        {
            return readFilter(in);
        }

        @Override
        public BrowserFilter[] newArray(int size)
        {
            return newFilterArray(size);
        }
    };

    private static BrowserFilter readFilter(Parcel in)
    {
        String filterText = in.readString();
        // Read in the write order, target type before match mode, although the constructor takes
        // them the other way round.
        ObjectType targetType = ObjectType.values()[in.readInt()];
        MatchMode matchMode = MatchMode.values()[in.readInt()];
        boolean caseSensitive = in.readInt() != 0;
        boolean inverted = in.readInt() != 0;
        boolean includeMismatched = in.readInt() != 0;
        boolean acceptAll = in.readInt() != 0;

        // Going through the constructor recompiles the pattern and recomputes lowerCaseText,
        // neither of which is written to the parcel.
        return new BrowserFilter(filterText, matchMode, targetType, caseSensitive, inverted, includeMismatched,
            acceptAll);
    }

    private static BrowserFilter[] newFilterArray(int size)
    {
        return new BrowserFilter[size];
    }

    /**
     * Derived in the constructor from filterText, matchMode and caseSensitive; each is null when
     * its mode does not use it.
     */
    private final String lowerCaseText;
    private final Pattern pattern;
    private final String filterText;
    private final MatchMode matchMode;
    private final ObjectType targetType;
    private final boolean caseSensitive;
    private boolean inverted;
    private boolean includeMismatched;
    private boolean acceptAll;
}
