package measurement.bridge;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.h2_2;
import com.google.android.gms.measurement.internal.t7_2;

/**
 * Simple wrapper around {@link h2_2}.
 */
public class EventForwarder {

    /**
     * Wrapped {@link h2_2} instance.
     */
    private final h2_2 service;

    /**
     * Creates an event forwarder that wraps the given {@link h2_2}.
     */
    public EventForwarder(h2_2 service) {
        // The constructor stores the reference as given, so every later call goes straight to this
        // instance and a null here only fails at the first forwarded call.
        this.service = service;
    }

    /**
     * Forwards an event to the wrapped service.
     */
    public void logEvent(String origin, String name, Bundle params) {
        service.D(origin, name, params);
    }

    /**
     * Registers an event listener callback.
     */
    public void registerListener(EventListener listener) {
        // The listener must also satisfy t7_2, which is what lets it pass to the wrapped service
        // unchanged.
        service.q(listener);
    }

    /**
     * Passes the enabled flag on to the wrapped service.
     */
    public final void setDataCollectionEnabled(boolean enable) {
        service.x(enable);
    }

    /**
     * Listener interface for event callbacks.
     */
    public interface EventListener extends t7_2 {
    }
}
