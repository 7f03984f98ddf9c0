// Flutter embedding stand-in (short-named Dart executor): the type that SystemChannel takes (no
// members used).
package r8;

public class a_2 {
}
