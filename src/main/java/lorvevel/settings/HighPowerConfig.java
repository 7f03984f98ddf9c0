/*
 * Mutable settings with public defaults: Fota mode, four tx and rx retries, ack and CRC on,
 * timeoutMs 70.
 */
package lorvevel.settings;

import mode.OperationMode;

public class HighPowerConfig {
    public OperationMode mode = OperationMode.Fota;
    public int txRetryCount = 4;
    public int rxRetryCount = 4;
    public boolean ackEnabled = true;
    public boolean crcEnabled = true;
    public boolean encrypted = false;
    public int timeoutMs = 70;
    public int priority = 0;

    public HighPowerConfig() {

    }

}
