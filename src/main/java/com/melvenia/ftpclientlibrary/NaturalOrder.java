package com.melvenia.ftpclientlibrary;

import java.util.Comparator;

/**
 * Natural ("human") order of names: runs of digits compare by their numeric value, so "file2"
 * comes before "file10"; other characters compare ignoring case, with case as the last tie-break.
 * The static compare serves one-off calls, an instance serves sorting (it takes any CharSequence,
 * so it sorts lists of String).
 */
public final class NaturalOrder implements Comparator<CharSequence> {

    public static int compare(String lhs, String rhs) {
        int i = 0;
        int j = 0;
        while (i < lhs.length() && j < rhs.length()) {
            char a = lhs.charAt(i);
            char b = rhs.charAt(j);
            if (Character.isDigit(a) && Character.isDigit(b)) {
                int startA = i;
                int startB = j;
                while (i < lhs.length() && Character.isDigit(lhs.charAt(i))) {
                    i++;
                }
                while (j < rhs.length() && Character.isDigit(rhs.charAt(j))) {
                    j++;
                }
                // Leading zeros are skipped, then the longer run is the larger number.
                while (startA < i - 1 && lhs.charAt(startA) == '0') {
                    startA++;
                }
                while (startB < j - 1 && rhs.charAt(startB) == '0') {
                    startB++;
                }
                int result = (i - startA) - (j - startB);
                if (result == 0) {
                    result = lhs.substring(startA, i).compareTo(rhs.substring(startB, j));
                }
                if (result != 0) {
                    return result;
                }
            } else {
                int result = Character.toLowerCase(a) - Character.toLowerCase(b);
                if (result != 0) {
                    return result;
                }
                i++;
                j++;
            }
        }
        int result = (lhs.length() - i) - (rhs.length() - j);
        return result != 0 ? result : lhs.compareTo(rhs);
    }

    @Override
    public int compare(CharSequence lhs, CharSequence rhs) {
        return compare(lhs.toString(), rhs.toString());
    }
}
