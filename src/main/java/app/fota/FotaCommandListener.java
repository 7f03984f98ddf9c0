package app.fota;

/**
 * Reports of a RaceFotaManager run: status and error texts, versions, states, battery levels.
 */
public interface FotaCommandListener {
    void onAgentChannelReceived(boolean isRightSide);

    void onStatus(String status);

    void onCompleted(String message);

    void onBatteryStatus(byte role, int level);

    void onFotaState(byte role, String state, int stateValue);

    void onVersion(byte role, String version);

    void onTransmitInterval(byte role, short interval);

    void onError(String message);
}
