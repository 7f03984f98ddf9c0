/*
 * Declares per-transport-context event storage: persisting single events, loading batches,
 * recording success or failure for records, next-call times, pending checks, clean-up and closing.
 */
package app.persistence;

import java.io.Closeable;

import t4.i_2;
import t4.p_2;

/** Interface for {@link EventRecord} persistence. */
public interface EventStore extends Closeable {
  Iterable<p_2> loadTransportContexts();

  EventRecord persist(p_2 transportContext, i_2 event);

  void recordFailure(Iterable<EventRecord> records);

  long getNextCallTime(p_2 transportContext);

  void setNextCallTime(p_2 transportContext, long millis);

  boolean hasPendingEvents(p_2 transportContext);

  int cleanUp();

  void recordSuccess(Iterable<EventRecord> records);

  Iterable<EventRecord> loadBatch(p_2 transportContext);
}
