// Flutter embedding stand-in (short-named Dart executor): the type that SystemChannel takes, the
// engine's messenger (DartExecutor is one).
package r8;

public abstract class a_2 implements io.flutter.plugin.common.BinaryMessenger {
}
