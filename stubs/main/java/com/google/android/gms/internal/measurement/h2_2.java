// Stand-in for an analytics-measurement service internal that no registry serves: only the
// members that measurement.bridge.EventForwarder and AnalyticsConnectorImpl call. It sends nothing.
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.measurement.internal.t7_2;

import measurement.bridge.EventForwarder;

public class h2_2 {

    public static h2_2 f(Context context, String a, String b, String c, Bundle options) {
        return new h2_2();
    }

    public EventForwarder A() {
        return new EventForwarder(this);
    }

    public void D(String origin, String name, Bundle params) {
    }

    public void q(t7_2 listener) {
    }

    public void x(boolean enabled) {
    }
}
