/*
 * Wraps one iterator so that it can be passed wherever a LazySequence is wanted.
 */
package app.sequence;

import java.util.Iterator;

/**
 * A sequence over an iterator; like the iterator, it can be walked once.
 */
public final class IteratorSequence<T> implements LazySequence<T> {
    private final Iterator<T> iterator;

    private IteratorSequence(Iterator<T> iterator) {
        this.iterator = iterator;
    }

    public static <T> LazySequence<T> asSequence(Iterator<T> iterator) {
        return new IteratorSequence<>(iterator);
    }

    @Override
    public Iterator<T> iterator() {
        // Each call returns the same iterator, so a second walk starts where the first one
        // stopped.
        return iterator;
    }
}
