/*
 * Drives the app's Flutter plugin from Java the way Dart code would, under Robolectric. The
 * constructor grants the Bluetooth permissions, enables the shadow adapter, starts MainActivity,
 * puts a handler on the event channel and subscribes with a "listen" call. From then on every
 * event lands in events and goes to the callback. call sends a method on the "Status" channel and
 * keeps running the main looper through idle until the reply comes or time runs out, because
 * replies are only delivered while that looper runs.
 */
package plugin.status;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Test helper, the Dart side of the app under Robolectric: it starts the app's activity with the
 * Bluetooth permissions granted, listens on the plugin's event channel and calls the plugin's
 * methods on "Status" as Dart does, waiting for each reply while the main looper runs.
 */
public class DartSide {
    /** What call answers when no reply came in time. */
    public static final String NO_REPLY = "no reply";
    public final MainActivity activity;
    /**
     * Copy-on-write, so a waiting loop's contains or toString never throws
     * ConcurrentModificationException when the handler appends an event at the same time.
     */
    public final List<Object> events = new CopyOnWriteArrayList<>();
    private final MethodChannel status;

    /** Starts the activity; onEvent hears each event as it comes. */
    public DartSide(Consumer<Object> onEvent) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so the plugin finds the permissions already held
        // when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor().dart;
        String channel = "com.example.status/eventChannel";
        dart.setMessageHandler(channel, (message, reply) -> {
            // Each message is a list whose first item is the event. It is stored before onEvent
            // runs, so the callback already sees it in events.
            events.add(((List<?>) message).get(0));
            onEvent.accept(((List<?>) message).get(0));
        });
        // Sent after the handler is in place, so no event is missed. The reply to listen is
        // ignored.
        dart.send(channel, new MethodCall("listen", null), reply -> { });
        status = new MethodChannel(dart, "Status");
    }

    /** Calls method with arguments (key, value, ...) and waits up to 10 s for its reply. */
    public Object call(String method, Object... args) {
        return call(10000, method, map(args));
    }

    /**
     * Calls method and waits up to waitMs for its reply: the value, "error CODE: message", or
     * NO_REPLY.
     */
    public Object call(long waitMs, String method, Map<String, Object> args) {
        // A one-element array lets the anonymous Result write the answer. NO_REPLY is compared by
        // identity, so a null success also ends the wait and is returned as null.
        Object[] answer = {NO_REPLY};
        status.invokeMethod(method, args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = "error " + errorCode + ": " + errorMessage;
            }

            @Override
            public void notImplemented() {
                answer[0] = "not implemented";
            }
        });
        long end = System.currentTimeMillis() + waitMs;
        while (answer[0] == NO_REPLY && System.currentTimeMillis() < end) {
            // Replies only arrive while the main looper runs, so each pass runs it for about 5 ms.
            // A reply that comes after the deadline still writes answer[0], but nothing reads it.
            idle(5);
        }
        return answer[0];
    }

    /** Runs the main looper for about ms. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The do-while means an ms of 0 still runs one 5 ms step. idleFor moves the looper's clock
        // and runs the tasks that fall due; the real sleep lets other threads progress. idle(20)
        // makes about four rounds.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps looping until the deadline.
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Pairs up keys and values: map("cmd", 1) gives {cmd=1}, and a later duplicate key overwrites
     * an earlier one. No arguments give an empty map, not null. An odd count throws
     * ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
     */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
