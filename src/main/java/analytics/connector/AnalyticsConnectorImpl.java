/*
 * Provides one process-wide AnalyticsConnector, built lazily around an EventForwarder, and runs
 * static checks before it hands any work to that forwarder. getInstance must run first. It creates
 * the forwarder from the application context and from a Bundle that may carry the default
 * data-collection flag. When the options enable data collection, it also subscribes to
 * DataCollectionEvent so that later toggles reach the forwarder. registerListener keeps one
 * wrapper object per origin string in a concurrent map, and logEvent passes an event through three
 * validation calls and one more call before forwarding it.
 */
package analytics.connector;

import android.content.Context;
import android.os.Bundle;

import app.options.AppOptions;
import app.options.DataCollectionEvent;

import com.google.android.gms.internal.measurement.h2_2;

import event.EventSubscriber;

import gms.client.Preconditions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import measurement.bridge.EventForwarder;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
    /**
     * Volatile so that the unlocked first null check in getInstance sees an instance fully
     * published by another thread; it is written only while the class lock is held.
     */
    private static volatile AnalyticsConnector instance;

    /**
     * Maps an origin string to the wrapper created for it in registerListener. ConcurrentHashMap
     * rejects null values, and only non-null wrappers are put here.
     */
    final Map<String, Object> listeners;

    private final EventForwarder eventForwarder;

    /**
     * Private, so instances come only from getInstance; a null forwarder fails at once.
     */
    private AnalyticsConnectorImpl(EventForwarder eventForwarder) {
        Preconditions.checkNotNull(eventForwarder);
        this.eventForwarder = eventForwarder;
        this.listeners = new ConcurrentHashMap<>();
    }

    /**
     * Double-checked locking. The outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from building two connectors. The arguments
     * are checked on every call, but only the first successful call's options and context shape
     * the instance.
     */
    public static AnalyticsConnector getInstance(AppOptions options, Context context, EventSubscriber
            subscriber) {
        Preconditions.checkNotNull(options);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    // Capacity 1 matches the single flag that may be put in it; the bundle stays
                    // empty when data collection is disabled.
                    Bundle bundle = new Bundle(1);
                    if (options.isDataCollectionEnabled()) {
                        // Runnable::run runs the handler on the publishing thread. The handler
                        // takes the class lock before it reads instance, so it cannot read while
                        // another thread is still inside getInstance's locked block.
                        subscriber.subscribe(DataCollectionEvent.class, Runnable::run,
                                event -> {

                                    boolean enabled = ((DataCollectionEvent) event.getPayload()).enabled;
                                    synchronized (AnalyticsConnectorImpl.class) {
                                        ((AnalyticsConnectorImpl) Preconditions.checkNotNull
                                                (instance)).eventForwarder.setDataCollectionEnabled(enabled);
                                    }

                                });
                        bundle.putBoolean("dataCollectionDefaultEnabled", options
                                .isDataCollectionDefaultEnabled());
                    }

                    // h2_2.f(...).A() yields the EventForwarder. instance is assigned last, after
                    // the subscription, so the outer check never sees a connector without its
                    // forwarder.
                    instance = new AnalyticsConnectorImpl(h2_2.f(context, null, null, null,
                            bundle).A());
                }
            }
        }

        return instance;
    }

    /**
     * Returns false for an empty origin or for one with no stored wrapper; a null str throws on
     * isEmpty.
     */
    private final boolean hasListener(String str) {

        if (str.isEmpty() || !this.listeners.containsKey(str) || this.listeners.get(str) == null) {
            return false;
        }

        return true;
    }

    @Override
    public Registration registerListener(String str, EventListener eventListener) {
        Object obj;
        Preconditions.checkNotNull(eventListener);
        // Origins rejected by a_2.f get null instead of a Registration.
        if (!com.google.firebase.analytics.connector.internal.a_2.f(str)) {
            return null;
        }

        // A second registration for an origin already in the map returns null and keeps the first
        // wrapper.
        if (hasListener(str)) {
            return null;
        }

        EventForwarder forwarder = this.eventForwarder;
        // Only "fiam" and "clx" get a wrapper; any other origin that passed a_2.f ends with obj
        // null, and nothing is stored.
        if ("fiam".equals(str)) {
            obj = new com.google.firebase.analytics.connector.internal.d_2(forwarder, eventListener);
        } else {
            if ("clx".equals(str)) {
                obj = new com.google.firebase.analytics.connector.internal.f_2(forwarder, eventListener);
            } else {

                obj = null;
            }
        }

        if (obj != null) {
            this.listeners.put(str, obj);

            // The returned Registration has no methods and holds no reference to the wrapper, so
            // callers get only a non-null success marker.
            return new Registration() {
            };
        } else {
            return null;
        }
    }

    @Override
    public void logEvent(String str, String str2, Bundle bundle) {
        // A null bundle becomes an empty one, so the checks and the forwarder always receive a
        // non-null Bundle.
        Bundle bundle2 = bundle == null ? new Bundle() : bundle;
        // Each failed check returns without error, and the event is dropped.
        if (!com.google.firebase.analytics.connector.internal.a_2.f(str)) {
            return;
        }
        if (!com.google.firebase.analytics.connector.internal.a_2.c(str2, bundle2)) {
            return;
        }

        if (!com.google.firebase.analytics.connector.internal.a_2.d(str, str2, bundle2)) {
            return;
        }
        // Runs on the same bundle just before forwarding, so any change it makes to bundle2
        // reaches the forwarder.
        com.google.firebase.analytics.connector.internal.a_2.b(str, str2, bundle2);
        this.eventForwarder.logEvent(str, str2, bundle2);
    }
}
