package app.bridge;

import app.battery.Battery;

/**
 * Interface alias for {@link Battery.StateListener}.
 * <p>
 * 这个 alias 不增加任何新方法。
 */
public interface BridgeListener extends Battery.StateListener { }
