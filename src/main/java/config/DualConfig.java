/*
 * Plain mutable fields with no logic; it differs from SingleConfig only in action being a
 * FotaAction instead of a FotaStep.
 */
package config;

import app.fota3.FotaAction;

/**
 * Settings of a two-earbud run of fota.FotaManager; the fields mean what they do in SingleConfig.
 */
public class DualConfig {
    public int mode;
    public int packetSize;
    public boolean nonTwsMode;
    public int pollCount = 0;
    public int maxPollCount = 4;
    public FotaAction action = FotaAction.UNKNOWN;
}
