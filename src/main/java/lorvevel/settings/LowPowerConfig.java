/*
 * Same defaults as HighPowerConfig except timeoutMs, which is 50 here instead of 70, all fields
 * mutable.
 */
package lorvevel.settings;

import mode.OperationMode;

public class LowPowerConfig {
    public OperationMode mode = OperationMode.Fota;
    public int txRetryCount = 4;
    public int rxRetryCount = 4;
    public boolean ackEnabled = true;
    public boolean crcEnabled = true;
    public boolean encrypted = false;
    public int timeoutMs = 50;
    public int priority = 0;

    public LowPowerConfig() {

    }

}
