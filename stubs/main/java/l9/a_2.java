// Stand-in for a dependency-injection provider interface under a short name that no registry serves.
package l9;

public interface a_2<T> {
    T get();
}
