// Flutter embedding stand-in: the component holder type that app.activity.PluginActivityCallbacks
// takes (no members used).
package io.flutter.embedding.android;

public interface c_2<T> {
}
