package app.fota.config;

import app.state.AppState;

/**
 * Settings of a dual (TWS) FOTA run, set by FotaManager.start and read by the stages.
 */
public class DualConfig {
    /** Lowest battery level (percent) at which the run may go on */
    public int batteryThreshold;
    /** The control's channel mode in the background, 2 in the foreground; no stage reads it */
    public int mode;
    /** The app's state, sent to the device when the run starts */
    public AppState state = AppState.Active;
    /** 200 in the background, 0 in the foreground; no stage reads it */
    public int timeout;
    /** Gap in ms between the packets of a group in long packet mode */
    public int transmitInterval;
    /** 256-byte pages per write command */
    public int stageSetting = 16;
    /** Passed on to FotaStage.sharedOption */
    public int stageOption;
}
