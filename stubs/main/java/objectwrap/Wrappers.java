// Stand-in for a Play-services object wrapper that no registry serves: it wraps a value in process.
package objectwrap;

public final class Wrappers {

    public static WrappedObject wrap(Object value) {
        return new Holder(value);
    }

    public static Object unwrap(WrappedObject wrapped) {
        return ((Holder) wrapped).value;
    }

    private static final class Holder implements WrappedObject {
        final Object value;

        Holder(Object value) {
            this.value = value;
        }
    }
}
