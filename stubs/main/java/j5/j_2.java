// Stand-in for a runtime check under a short name that no registry serves: the null check that
// app.util.ProcessUtils calls.
package j5;

public final class j_2 {

    public static void h(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
