// Flutter embedding stand-in: the engine's messenger. It has two ends: this one is the platform's,
// and dart is the end the Dart side (a test or the host example) uses. What one end sends reaches
// the other end's handler of that channel, and the handler's reply comes back to the sender. Like
// the engine, it takes sends and replies on the main thread only.
package io.flutter.embedding.engine.dart;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor extends r8.a_2 implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    /** The other end: the Dart side's for the platform's end, and back. */
    public final DartExecutor dart;

    public DartExecutor() {
        dart = new DartExecutor(this);
    }

    private DartExecutor(DartExecutor platform) {
        dart = platform;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        onMainThread();
        BinaryMessageHandler handler = dart.handlers.get(channel);
        if (handler != null) {
            handler.onMessage(message, reply -> {
                onMainThread();
                if (callback != null) {
                    callback.reply(reply);
                }
            });
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    private static void onMainThread() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Methods marked with @UiThread must be executed on the main thread.");
        }
    }
}
