/*
 * Abstract, so a concrete holder supplies the three values; the class keeps no state of its own.
 */
package app.persistence;

import t4.i_2;
import t4.p_2;

/**
 * An event as the {@link EventStore} keeps it: its row id, its transport context and the event.
 */
public abstract class EventRecord {

    public abstract long getId();

    public abstract p_2 getTransportContext();

    public abstract i_2 getEvent();
}
