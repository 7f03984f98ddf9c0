// Stand-in for an asynchronous-result type under a short name that no registry serves: the type
// that app.async.TextProvider returns (no members used).
package u5;

public abstract class j_2<T> {
}
