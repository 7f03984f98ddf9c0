package app.fota;

/**
 * Command hooks keyed by recipient byte, opcode and offset values.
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
