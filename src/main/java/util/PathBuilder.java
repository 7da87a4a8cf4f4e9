/*
 * Orders the filter tiers (1 off .. 4 full filter): a lower rank allows less work.
 */
package util;

public final class PathBuilder {
    private PathBuilder() {
    }

    public static int rank(int tier) {
        return tier - 1;
    }
}
