// Stand-in for the theme attribute ids that ContrastColorAdjuster reads. The app's attribute table
// is not in this tree; 0 names no attribute, so the readers return their defaults.
package attrs;

public final class ColorPrefs {
    public static final int CONTRAST_ENABLED = 0;
    public static final int CONTRAST_MODE = 0;
    public static final int CONTRAST_TARGET_ALPHA = 0;
}
