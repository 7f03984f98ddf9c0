/*
 * Declares delayed scheduling with a priority and an app key, flushing, and a clock.
 */
package app.persistence;

public interface Scheduler {

  void schedule(long delayMs, w4.c_2.b_2 priority, String appKey);

  void flush();

  w4.a_2 getClock();
}
