/*
 * Blends a color according to a configured mode, with a strength that grows with on-screen
 * distance. The constructor reads all settings once: an enable flag from theme attributes, the
 * mode and target alpha from prefs, and the screen density. adjustColor blends only when enabled
 * and the color passes the target-alpha check; otherwise it returns the input unchanged.
 */
package color.contrast;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import prefs.PrefsReader;
import theme.ThemeAttrs;
import attrs.ColorPrefs;

public class ContrastColorAdjuster {

    private final boolean alphaEnabled;
    private final int mode;
    private final int targetAlpha;

    private final float density;

    public ContrastColorAdjuster(Context context) {
        alphaEnabled = ThemeAttrs.getBoolean(
                context,
                ColorPrefs.CONTRAST_ENABLED,
                false
        );

        mode = PrefsReader.getInt(
                context,
                ColorPrefs.CONTRAST_MODE,
                0
        );

        targetAlpha = PrefsReader.getInt(
                context,
                ColorPrefs.CONTRAST_TARGET_ALPHA,
                0
        );

        density = context.getResources().getDisplayMetrics().density;
    }

    private boolean hasTargetAlpha(int color) {
        return ColorUtils.f(color, 255) == targetAlpha;
    }

    public float scaleFactor(float distancePx) {
        if (density <= 0f || distancePx <= 0f) return 0f;
        // percentage grows logarithmically with the distance in dp, capped at 100%
        float x = distancePx / density;
        float t = (float) Math.log1p(x);
        // For example, 100 px at density 2 is 50 dp: ln(51) ≈ 3.93, so 2 + 4.5·3.93 ≈ 19.7, giving
        // 0.197. Reaching the cap at 1 takes an enormous distance.
        float percent = (2f + 4.5f * t) / 100f;
        return Math.min(percent, 1f);
    }

    public int blendColor(int color, float distancePx) {
        float factor = scaleFactor(distancePx);
        // The alpha is read before blending and handed back afterwards together with the blended
        // color.
        int originalAlpha = Color.alpha(color);

        return ColorUtils.f(
                PrefsReader.blend(ColorUtils.f(color, 255), mode, factor),
                originalAlpha
        );
    }

    public int adjustColor(int color, float distancePx) {
        if (!alphaEnabled) return color;
        if (!hasTargetAlpha(color)) return color;
        return blendColor(color, distancePx);
    }

    public boolean isEnabled() {
        return alphaEnabled;
    }
}
