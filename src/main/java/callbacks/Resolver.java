/*
 * Declares a two-type resolver that takes a value and a Kotlin Continuation.
 */
package callbacks;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

public interface Resolver<T, V> {
    V resolve(T t, @NotNull Continuation<?> continuation);
}
