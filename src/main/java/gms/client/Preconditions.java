/*
 * Static checks that either return quietly or throw, with no state.
 */
package gms.client;

/**
 * The argument and null checks that the client classes, the analytics connector, events and the
 * math helpers call.
 */
public final class Preconditions {

    private Preconditions() {
    }

    /**
     * Returns the reference, or throws NullPointerException when it is null.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            // The message is the same fixed text whatever the caller checked.
            throw new NullPointerException("null reference");
        }
        return reference;
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * The message is built with {@link String#format} only when the check fails.
     */
    public static void checkArgument(boolean expression, String format, Object... args) {
        if (!expression) {
            // A format that does not match args throws an IllegalFormatException, itself an
            // IllegalArgumentException, in place of the intended message.
            throw new IllegalArgumentException(String.format(format, args));
        }
    }
}
