/*
 * Converts milliseconds to whole seconds and passes -1 through unchanged; 2500 gives 2.
 */
package app.util;

public final class TimeUtils {

    public static int toSeconds(final int millis) {
        return (millis == -1) ? -1 : millis / 1000;
    }
}
