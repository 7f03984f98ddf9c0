// Stand-in for an event-transport type under a short name that no registry serves: only its
// nested priority type, which app.persistence.Scheduler takes (no members used).
package w4;

public final class c_2 {

    public static final class b_2 {
    }
}
