package io.flutter.embedding.engine.systemchannels;

import java.util.HashMap;
import java.util.Map;

/**
 * System channel that sends system messages from Android to Flutter, e.g., memory pressure
 * signals.
 */
public class SystemChannel {
  private static final String TAG = "SystemChannel";

  public final c9.a_2<Object> channel;

  public SystemChannel(r8.a_2 dartExecutor) {
    // Messages on "flutter/system" are encoded by c9.f_2.a, so the map built below must hold only
    // values that codec accepts.
    this.channel = new c9.a_2<>(dartExecutor, "flutter/system", c9.f_2.a);
  }

  /** Sends a memory pressure warning to the Flutter application. */
  public void sendMemoryPressureWarning() {
    p8.b_2.e(TAG, "Sending memory pressure warning to Flutter.");
    // Capacity 1 fits the single "type" entry; Flutter reads that key to tell which system message
    // arrived.
    Map<String, Object> message = new HashMap<String, Object>(1);
    message.put("type", "memoryPressure");
    channel.c(message);
  }
}
