// Stand-in for a theme-attribute reader of a UI library that no Maven Central package serves: the
// boolean read that ContrastColorAdjuster makes.
package theme;

import android.content.Context;
import android.util.TypedValue;

public final class ThemeAttrs {

    public static boolean getBoolean(Context context, int attr, boolean defaultValue) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return defaultValue;
    }
}
