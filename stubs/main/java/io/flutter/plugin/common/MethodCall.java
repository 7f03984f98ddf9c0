// Flutter embedding stand-in: a method call as Dart sends it, its arguments a map (or null).
package io.flutter.plugin.common;

import org.jetbrains.annotations.Nullable;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null when it is missing. */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T argument(String key) {
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
