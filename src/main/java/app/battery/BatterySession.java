package app.battery;

/**
 * The battery session that app.bridge passes to a callback.
 */
public class BatterySession {
}
