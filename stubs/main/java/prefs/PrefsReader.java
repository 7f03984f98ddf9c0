// Stand-in for a colour helper of a UI library that no Maven Central package serves: the theme
// colour read and the overlay blend that ContrastColorAdjuster calls.
package prefs;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

public final class PrefsReader {

    public static int getInt(Context context, int attr, int defaultValue) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT) {
            return value.data;
        }
        return defaultValue;
    }

    /**
     * Lays the overlay colour, its alpha scaled by the fraction, over the base colour.
     */
    public static int blend(int base, int overlay, float fraction) {
        float a = Color.alpha(overlay) / 255f * fraction;
        return Color.argb(Color.alpha(base),
                Math.round(Color.red(overlay) * a + Color.red(base) * (1 - a)),
                Math.round(Color.green(overlay) * a + Color.green(base) * (1 - a)),
                Math.round(Color.blue(overlay) * a + Color.blue(base) * (1 - a)));
    }
}
