/*
 * Helpers for 31-based hash codes.
 */
package unnamed;

public final class Hashes {
    private Hashes() {
    }

    /** Adds value to the hash accumulated so far, then multiplies by factor for the next part. */
    public static int combine(final int value, final int acc, final int factor) {
        return (acc + value) * factor;
    }
}
