// Stand-in for a dependency-injection factory interface under a short name that no registry serves.
package v4;

public interface b_2<T> extends l9.a_2<T> {
}
