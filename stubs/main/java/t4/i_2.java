// Stand-in for an event-transport internal that no registry serves: the event type that
// app.persistence stores; no members are used beyond equals, hashCode and toString.
package t4;

public abstract class i_2 {
}
