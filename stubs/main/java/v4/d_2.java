// Stand-in for a dependency-injection check under a short name that no registry serves: the null
// check that ContextFactory calls.
package v4;

public final class d_2 {

    public static <T> T c(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }
}
