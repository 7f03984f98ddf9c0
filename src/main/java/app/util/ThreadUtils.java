/*
 * Reports whether the caller runs on the main thread by comparing loopers.
 */
package app.util;

import android.os.Looper;

public final class ThreadUtils {

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
