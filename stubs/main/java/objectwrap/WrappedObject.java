// Stand-in for a Play-services object wrapper type that no registry serves (no members used).
package objectwrap;

public interface WrappedObject {
}
