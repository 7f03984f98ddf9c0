/*
 * Carries the new on or off state in one public final field that is set at construction.
 */
package app.options;

/**
 * Published when data collection is switched on or off.
 */
public class DataCollectionEvent {
    public final boolean enabled;

    public DataCollectionEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
