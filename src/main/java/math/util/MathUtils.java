package math.util;

import gms.client.Preconditions;

/**
 * Math utilities.
 */
public final class MathUtils extends MathBase {
    /**
     * Returns a value that is guaranteed to fall inside the specified range both endpoint-inclusive.
     */
    public static int clamp(int value, int min,
                            int max) {
        // Rejecting min greater than max matters because the nested min and max below would
        // otherwise return max, which lies below min.
        Preconditions.checkArgument(
                min <= max, "min (%s) must be less than or equal to max (%s)", min, max);
        // Example: clamp(15, 0, 10) gives 10, clamp(-3, 0, 10) gives 0 and clamp(5, 0, 10) gives
        // 5.
        return Math.min(Math.max(value, min), max);
    }
}
