// Stand-in for an analytics connector's internal per-origin listener, which no registry serves:
// only the constructor that AnalyticsConnectorImpl calls.
package com.google.firebase.analytics.connector.internal;

import analytics.connector.AnalyticsConnector;

import measurement.bridge.EventForwarder;

public final class d_2 {

    public d_2(EventForwarder forwarder, AnalyticsConnector.EventListener listener) {
    }
}
