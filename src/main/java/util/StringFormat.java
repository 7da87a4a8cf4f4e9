/*
 * Small text and index helpers shared by the filter code.
 */
package util;

public final class StringFormat {
    private StringFormat() {
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    /** Maps index i of n onto one of cells buckets, offset by base: i * cells / n + base. */
    public static int scaledIndex(int i, int cells, int n, int base) {
        return i * cells / n + base;
    }
}
