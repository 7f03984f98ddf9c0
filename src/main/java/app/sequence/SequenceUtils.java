/*
 * Static helpers for lazy sequences, each delegating: iterator wrapping goes to IteratorSequence,
 * while filtering and list collection go to SequenceOps.
 */
package app.sequence;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import fota.FotaState;

public final class SequenceUtils extends SequenceOps {
    @NotNull
    public static LazySequence asSequence(@NotNull Iterator iterator) {
        return IteratorSequence.asSequence(iterator);
    }

    @NotNull
    public static LazySequence filter(@NotNull LazySequence filter, @NotNull FotaState predicate) {
        return SequenceOps.filter(filter, predicate);
    }

    @NotNull
    public static List toList(@NotNull LazySequence sequence) {
        return SequenceOps.toList(sequence);
    }
}
