/*
 * Its one method lets a lambda that builds an iterator serve as a sequence.
 */
package app.sequence;

import java.util.Iterator;

/**
 * A sequence whose items are produced only while it is iterated.
 */
public interface LazySequence<T> {
    Iterator<T> iterator();
}
