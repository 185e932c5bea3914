package com.vallezo.maximo.notify.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers for joining, splitting and blank-filtering strings.
 */
public class StringUtils {

    public static String join(Iterable vals, String separator) {
        return join(vals,null,separator,null);
    }

    public static String join(Iterable vals, String startCap, String separator, String endCap) {
        return join(vals,startCap,null,separator,null,endCap);
    }

    /**
     * Convenience form that returns the joined text. Null pieces are left out, the same as in the
     * StringBuilder form.
     */
    public static String join(Iterable vals, String startCap, String startEach, String separator, String endEach, String endCap) {
        StringBuilder sb = new StringBuilder();
        join(sb,vals,startCap,startEach,separator,endEach,endCap);
        return sb.toString();
    }

    public static String join(Object[] vals, String startCap, String separator, String endCap) {
        StringBuilder sb = new StringBuilder();
        join(sb,vals,startCap,separator,endCap);
        return sb.toString();
    }

    public static void join(StringBuilder sb,Object[] vals, String startCap, String separator, String endCap) {
        join(sb,Arrays.asList(vals),startCap,separator,endCap);
    }

    public static void join(StringBuilder sb,Iterable vals, String startCap, String separator, String endCap) {
        join(sb,vals,startCap,null,separator,null,endCap);
    }

    /**
     * Appends to sb and never clears it. Every null piece is skipped, but a null element is
     * appended as "null" by StringBuilder. An empty vals gives just startCap + endCap. Example:
     * [a, b] with "(", "'", ",", "'", ")" gives ('a','b'). A null vals throws
     * NullPointerException.
     */
    @SuppressWarnings("ConstantConditions")
    public static void join(StringBuilder sb,Iterable vals, String startCap, String startEach, String separator, String endEach, String endCap) {
        if(startCap != null) {
            // apply the start cap
            sb.append(startCap);
        }

        // apply separator(s) in between each
        boolean first = true;
        for(Object val : vals) {
            if(first) {
                first = false;
            } else {
                if(separator != null) {
                    sb.append(separator);
                }
            }
            if(startEach != null) {
                sb.append(startEach);
            }
            sb.append(val);
            if(endEach != null) {
                sb.append(endEach);
            }
        }

        if(endCap != null) {
            // apply the ending cap
            sb.append(endCap);
        }
    }

    /**
     * Whitespace-only text counts as empty, the same as null.
     */
    public static boolean isEmpty(final String target) {
        return target == null || target.trim().length() == 0;
    }

    /**
     * Null and blank entries are dropped, but kept entries stay untrimmed, so " a" stays " a". A
     * null array throws NullPointerException.
     */
    public static List<String> newListNoBlanks(final String... ids) {
        final List<String> result = new ArrayList<String>(ids.length);
        for(final String profileName : ids) {
            if(!isEmpty(profileName)) {
                result.add(profileName);
            }
        }
        return result;
    }

    /**
     * Same filtering as newListNoBlanks, but duplicates collapse and order is not kept.
     */
    public static Set<String> newSetNoBlanks(final String... ids) {
        final Set<String> result = new HashSet<String>(ids.length);
        for(final String profileName : ids) {
            if(!isEmpty(profileName)) {
                result.add(profileName);
            }
        }
        return result;
    }

    /**
     * A null input gives an empty set, not null. The delimiter is a regular expression, as in
     * String.split. Example: "a,,b, ,a" split on "," gives {a, b}.
     */
    public static @NotNull Set<String> splitSetByDelimiter(final @Nullable String serializedSet, final @NotNull String delimiter) {
        if(serializedSet == null) {
            return newSetNoBlanks();
        } else {
            return newSetNoBlanks(serializedSet.split(delimiter));
        }
    }

    /**
     * Same as splitSetByDelimiter but keeps order and duplicates: "a,,b, ,a" gives [a, b, a].
     */
    public static @NotNull List<String> splitListByDelimiter(final @Nullable String serializedSet, final @NotNull String delimiter) {
        if(serializedSet == null) {
            return newListNoBlanks();
        } else {
            return newListNoBlanks(serializedSet.split(delimiter));
        }
    }

    /**
     * Sort a collection of values and then concatenate them.
     * @param sourceCollection Collection of string values.
     * @param startCap An optional starting string to begin the newly created string.
     * @param separator A separator character to apply in between each of the elements in our collection. If you want no separator, use an empty string.
     * @param endCap An optional ending string to include after the last element. This can be useful when you know the separator that you used ahead of time so that you can supply an modified "terminating" separator.
     * @return Sorted and concatenated string value.
     */
    public static String sortedConcat(final @NotNull Collection<String> sourceCollection, final @Nullable String startCap, final @NotNull String separator, final @Nullable String endCap) {
        // Sorts a copy so the caller's collection is not reordered. Natural String order is used,
        // and a null element makes the sort throw NullPointerException.
        final String[] arrVersion = sourceCollection.toArray(new String[sourceCollection.size()]);
        Arrays.sort(arrVersion);

        return join(arrVersion,startCap,separator,endCap);
    }
}
