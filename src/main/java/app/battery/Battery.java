/*
 * Non-instantiable holder of two empty marker interfaces; the private constructor prevents
 * instances.
 */
package app.battery;

/**
 * The battery listener types that app.bridge passes along.
 */
public final class Battery {

    private Battery() {
    }

    /**
     * Told of battery state changes.
     */
    public interface StateListener {
    }

    /**
     * Receives the battery levels.
     */
    public interface LevelCallback {
    }
}
