// Flutter embedding stand-in (short-named message codec): the shared codec instance that
// SystemChannel passes to its channel.
package c9;

public class f_2<T> {
    public static final f_2<Object> a = new f_2<>();
}
