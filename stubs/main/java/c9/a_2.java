// Flutter embedding stand-in (short-named message channel): the constructor and the send that
// SystemChannel uses. No Dart side runs here, so a sent message goes nowhere.
package c9;

public class a_2<T> {

    public a_2(r8.a_2 dartExecutor, String name, f_2<T> codec) {
    }

    public void c(T message) {
    }
}
