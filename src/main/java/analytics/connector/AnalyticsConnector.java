/*
 * Declares the contract for registering per-origin event listeners and logging events that carry a
 * Bundle of parameters.
 */
package analytics.connector;

import android.os.Bundle;

public interface AnalyticsConnector {

  public interface EventListener {
    void onEvent(int i, Bundle bundle);
  }

  public interface Registration {}

  Registration registerListener(String str, EventListener eventListener);

  void logEvent(String str, String str2, Bundle bundle);
}
