// Flutter embedding stand-in (short-named log): the log call that SystemChannel makes, written to
// android.util.Log.
package p8;

import android.util.Log;

public final class b_2 {

    public static void e(String tag, String message) {
        Log.v(tag, message);
    }
}
