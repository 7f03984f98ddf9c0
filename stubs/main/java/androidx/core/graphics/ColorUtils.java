// Stand-in for the androidx colour helper (not on Maven Central; the member's short name is its
// build's): f replaces a colour's alpha byte, the one call ContrastColorAdjuster makes.
package androidx.core.graphics;

public final class ColorUtils {

    public static int f(int color, int alpha) {
        // Alpha is not range-checked here, so 256 shifts out to alpha 0 and -1 fills the top byte
        // to alpha 255. androidx's ColorUtils throws IllegalArgumentException for an alpha outside
        // 0 to 255.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
