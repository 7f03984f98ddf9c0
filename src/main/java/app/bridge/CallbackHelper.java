/*
 * Offers a static dispatch method whose body is empty, so a call changes nothing in listener,
 * session or callback.
 */
package app.bridge;

import app.battery.BatterySession;
import app.battery.Battery;

/**
 * No-op callback dispatch.
 */
public final class CallbackHelper {

    public static void dispatch(BridgeListener listener,
                                BatterySession ctx,
                                Battery.LevelCallback cb) {
    }
}
