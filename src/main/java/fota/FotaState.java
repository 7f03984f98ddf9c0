package fota;

import java.util.function.Predicate;

/**
 * The condition that {@link app.sequence.SequenceUtils#filter} keeps items by.
 */
public interface FotaState<T> extends Predicate<T> {
}
