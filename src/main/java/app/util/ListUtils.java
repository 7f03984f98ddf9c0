/*
 * Thin wrappers over the Collections factories. listOf picks the smallest fitting unmodifiable
 * list by argument count.
 */
package app.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ListUtils {

    @Deprecated
    public static <T> List<T> emptyList() {
        return Collections.emptyList();
    }

    @Deprecated
    public static <T> List<T> singletonList(T item) {
        return Collections.singletonList(item);
    }

    @Deprecated
    public static <T> List<T> listOf(T... items) {
        switch (items.length) {
            case 0:
                return emptyList();
            case 1:
                return singletonList(items[0]);
            default:
                // For two or more items this is a read-only view backed by the varargs array
                // itself, not a copy.
                return Collections.unmodifiableList(Arrays.asList(items));
        }
    }
}
