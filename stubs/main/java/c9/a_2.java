// Flutter embedding stand-in (short-named message channel): the constructor and the send that
// SystemChannel uses. A sent message goes through the Dart executor to the Dart end's handler of
// the channel, as the plugin's channels send theirs (no codec runs: the message is the object).
package c9;

public class a_2<T> {
    private final r8.a_2 dartExecutor;
    private final String name;

    public a_2(r8.a_2 dartExecutor, String name, f_2<T> codec) {
        this.dartExecutor = dartExecutor;
        this.name = name;
    }

    public void c(T message) {
        dartExecutor.send(name, message, null);
    }
}
