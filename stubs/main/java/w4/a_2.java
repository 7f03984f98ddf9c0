// Stand-in for an event-transport clock type under a short name that no registry serves (no
// members used).
package w4;

public interface a_2 {
}
