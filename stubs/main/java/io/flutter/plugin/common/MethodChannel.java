// Flutter embedding stand-in: a named method channel on a messenger. A handler's answer goes back
// as a reply envelope; like the standard codec, it takes only null, Boolean, Integer, Long, Double,
// String, byte[], List and Map values, and a handler that throws answers with an error.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Calls the method on the other side; its answer comes to callback. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), reply -> {
            List<?> envelope = (List<?>) reply;
            if (envelope == null) {
                callback.notImplemented();
            } else if (envelope.size() == 1) {
                callback.success(envelope.get(0));
            } else {
                callback.error((String) envelope.get(0), (String) envelope.get(1), envelope.get(2));
            }
        });
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            Result result = new Result() {
                @Override
                public void success(Object value) {
                    reply.reply(envelope(value));
                }

                @Override
                public void error(String code, String message, Object details) {
                    reply.reply(envelope(code, message, details));
                }

                @Override
                public void notImplemented() {
                    reply.reply(null);
                }
            };
            try {
                handler.onMethodCall((MethodCall) message, result);
            } catch (RuntimeException e) {
                result.error("error", e.getMessage(), null);
            }
        });
    }

    /** A reply envelope of codec values; any other value throws, as the codec does. */
    static List<Object> envelope(Object... values) {
        for (Object value : values) {
            check(value);
        }
        return values.length == 1 ? Collections.singletonList(values[0]) : Arrays.asList(values);
    }

    private static void check(Object value) {
        if (value instanceof List) {
            ((List<?>) value).forEach(MethodChannel::check);
        } else if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> { check(k); check(v); });
        } else if (!(value == null || value instanceof Boolean || value instanceof Integer || value instanceof Long
                || value instanceof Double || value instanceof String || value instanceof byte[])) {
            throw new IllegalArgumentException("Unsupported value: " + value);
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
