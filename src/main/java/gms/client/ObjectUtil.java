/*
 * Two static helpers for value classes. hash combines field values in order, and describe returns
 * a builder that collects name=value pairs and joins them when toString is called.
 */
package gms.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * hashCode and toString helpers for the parcelable value classes.
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    public static int hash(Object... values) {
        // Order counts and nulls hash as 0, so hash(a, b) and hash(b, a) usually differ, and
        // hash() with no values gives 1.
        return Arrays.hashCode(values);
    }

    /**
     * Starts a description of the object; the result reads like {@code FeatureInfo{name=a, version=3}}.
     */
    public static DescriptionBuilder describe(Object instance) {
        return new DescriptionBuilder(instance);
    }

    public static final class DescriptionBuilder {
        private final List<String> fields = new ArrayList<>();
        private final Object instance;

        private DescriptionBuilder(Object instance) {
            this.instance = Preconditions.checkNotNull(instance);
        }

        public DescriptionBuilder add(String name, Object value) {
            fields.add(name + "=" + value);
            return this;
        }

        @Override
        public String toString() {
            // With no add calls the result is just the class name with empty braces, such as
            // FeatureInfo{}.
            return instance.getClass().getSimpleName() + "{" + String.join(", ", fields) + "}";
        }
    }
}
