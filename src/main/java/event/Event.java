package event;

import gms.client.Preconditions;

/**
 * General purpose value object representing a strongly typed event.
 *
 * @param <T> The type of data associated with the event.
 */
public class Event<T> {
    private final Class<T> type;
    private final T payload;

    public Event(Class<T> type, T payload) {
        // Both fields are checked at construction, so getType and getPayload never return null for
        // a constructed event.
        this.type = Preconditions.checkNotNull(type);
        this.payload = Preconditions.checkNotNull(payload);
    }

    /**
     * Return the event payload
     */
    public T getPayload() {
        return payload;
    }

    /**
     * Return the event {@code Class} token, used for type resolution
     */
    public Class<T> getType() {
        return type;
    }

    @Override
    public String toString() {
        // Uses the toString of the Class token and the payload, for example "Event{type: class
        // java.lang.String, payload: hi}".
        return String.format("Event{type: %s, payload: %s}", type, payload);
    }
}
