// Stand-in for a function type under a short name that no registry serves: the type that
// app.function.TriFunction extends (no members used).
package m9;

public interface c_2<R> {
}
