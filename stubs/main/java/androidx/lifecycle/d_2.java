// Stand-in for an androidx lifecycle type under a short name that no registry serves: the type
// that app.activity.PluginActivityCallbacks takes (no members used).
package androidx.lifecycle;

public abstract class d_2 {
}
