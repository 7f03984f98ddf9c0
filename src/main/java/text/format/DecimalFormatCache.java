/*
 * Holds four per-thread DecimalFormat slots, each ThreadLocal created in the static initializer
 * with no initial value, plus a fixed false flag exposed through isEnabled.
 */
package text.format;

import java.text.DecimalFormat;

import org.jetbrains.annotations.NotNull;

public final class DecimalFormatCache {

    private static final boolean enabled = false;

    /**
     * Per-thread instance storage
     */
    @NotNull
    private static final ThreadLocal<DecimalFormat>[] formatters =
        (ThreadLocal<DecimalFormat>[]) new ThreadLocal[4];

    static {
        for (int i = 0; i < 4; i++) {
            formatters[i] = new ThreadLocal<DecimalFormat>();
        }
    }

	public static final boolean isEnabled() {
		return enabled;
	}

}
