/*
 * Plain mutable fields with no logic, read and written directly; pollCount starts at 0,
 * maxPollCount at 4, and action at FotaStep.UNKNOWN.
 */
package config;

import app.fota3.FotaStep;

/**
 * Settings of a single-earbud run of fota.FotaManager. mode holds the battery threshold the run
 * was started with; pollCount is the wait (ms) before the next command when the device is busy,
 * maxPollCount the number of commands sent before their replies.
 */
public class SingleConfig {
    public int mode;
    public int packetSize;
    public boolean nonTwsMode;
    public int pollCount = 0;
    public int maxPollCount = 4;
    public FotaStep action = FotaStep.UNKNOWN;
}
