// Stand-in for a library's strategy type that no registry serves (no members used).
package strategy;

public interface Strategy {
}
