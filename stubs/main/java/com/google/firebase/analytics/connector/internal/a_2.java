// Stand-in for the analytics connector's internal origin/event checks, which no registry serves.
// Its rules are not in this tree: it accepts any non-empty origin and name.
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

public final class a_2 {

    public static boolean f(String origin) {
        return origin != null && !origin.isEmpty();
    }

    public static boolean c(String name, Bundle params) {
        return name != null && !name.isEmpty();
    }

    public static boolean d(String origin, String name, Bundle params) {
        return true;
    }

    public static void b(String origin, String name, Bundle params) {
    }
}
