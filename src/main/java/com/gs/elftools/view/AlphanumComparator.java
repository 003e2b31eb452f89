package com.gs.elftools.view;

import java.util.Comparator;

/**
 * Natural order for names: runs of digits compare as numbers, so "var2" comes before "var10".
 * Other runs compare as text. A null name sorts first.
 */
public class AlphanumComparator implements Comparator<String> {

    @Override
    public int compare(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return s1 == null ? (s2 == null ? 0 : -1) : 1;
        }
        int i = 0;
        int j = 0;
        while (i < s1.length() && j < s2.length()) {
            String run1 = run(s1, i);
            String run2 = run(s2, j);
            i += run1.length();
            j += run2.length();
            int result;
            if (Character.isDigit(run1.charAt(0)) && Character.isDigit(run2.charAt(0))) {
                // Leading zeros aside, the longer run of digits is the larger number.
                String n1 = run1.replaceFirst("^0+(?=.)", "");
                String n2 = run2.replaceFirst("^0+(?=.)", "");
                result = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
            } else {
                result = run1.compareTo(run2);
            }
            if (result != 0) {
                return result;
            }
        }
        return (s1.length() - i) - (s2.length() - j);
    }

    /** The run of digits, or of other characters, that starts at from. */
    private static String run(String s, int from) {
        boolean digits = Character.isDigit(s.charAt(from));
        int end = from + 1;
        while (end < s.length() && Character.isDigit(s.charAt(end)) == digits) {
            end++;
        }
        return s.substring(from, end);
    }
}
