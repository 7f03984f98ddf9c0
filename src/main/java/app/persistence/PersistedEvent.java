/*
 * An immutable EventRecord that pairs a store id with its transport context and event; equality
 * and hashing use all three.
 */
package app.persistence;

import java.util.Objects;

import t4.i_2;
import t4.p_2;

final class PersistedEvent extends EventRecord {
  private final long id;
  private final p_2 transportContext;
  private final i_2 event;

  PersistedEvent(long id, p_2 transportContext, i_2 event) {
    this.id = id;
    // Null fields are rejected here, so equals, hashCode and toString can use them without checks.
    this.transportContext = Objects.requireNonNull(transportContext, "Null transportContext");
    this.event = Objects.requireNonNull(event, "Null event");
  }

  @Override
  public i_2 getEvent() {
    return event;
  }

  @Override
  public long getId() {
    return id;
  }

  @Override
  public p_2 getTransportContext() {
    return transportContext;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any EventRecord, not only a PersistedEvent, through its getters.
    if (o instanceof EventRecord) {
      EventRecord that = (EventRecord) o;
      return (this.id == that.getId())
          && (this.transportContext.equals(that.getTransportContext()))
          && (this.event.equals(that.getEvent()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the long id into an int by XOR-ing its two halves, then mixes in each field with the
    // multiplier 1000003.
    return (((int) (id ^ (id >>> 32)) ^ 1000003) * 1000003
        ^ transportContext.hashCode()) * 1000003
        ^ event.hashCode();
  }

  @Override
  public String toString() {
    return "PersistedEvent{"
        + "id="
        + id
        + ", "
        + "transportContext="
        + transportContext
        + ", "
        + "event="
        + event
        + "}";
  }
}
