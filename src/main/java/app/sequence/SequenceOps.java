/*
 * filter wraps a sequence in one that builds a new look-ahead iterator on each iteration. toList
 * drains any sequence into an ArrayList in order.
 */
package app.sequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import fota.FotaState;

/**
 * Operations on a {@link LazySequence}. filter is lazy: it tests an item only when the iteration
 * reaches it; toList walks the whole sequence.
 */
public class SequenceOps {

    public static <T> LazySequence<T> filter(LazySequence<T> sequence, FotaState<? super T> predicate) {
        return () -> new Iterator<T>() {
            private final Iterator<T> source = sequence.iterator();
            private T next;
            // True while next holds an item that passed the test and has not yet been returned, so
            // repeated hasNext calls test nothing more.
            private boolean hasNext;

            @Override
            public boolean hasNext() {
                // Pulls items until one passes. Over 1, 2, 3 with an even test, the first call
                // drops 1 and keeps 2.
                while (!hasNext && source.hasNext()) {
                    T item = source.next();
                    if (predicate.test(item)) {
                        next = item;
                        hasNext = true;
                    }
                }
                return hasNext;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                hasNext = false;
                return next;
            }
        };
    }

    /**
     * An endless sequence never returns.
     */
    public static <T> List<T> toList(LazySequence<T> sequence) {
        List<T> list = new ArrayList<>();
        for (Iterator<T> it = sequence.iterator(); it.hasNext(); ) {
            list.add(it.next());
        }
        return list;
    }
}
