package app.fota;

import app.role.DeviceRole2;

/**
 * Callbacks for FOTA progress and outcome; the managers skip null entries and may invoke these
 * from a timer, handler or worker thread.
 */
public interface FotaListener {

    void onQueryComplete();

    /**
     * Notifies that the commit has finished.
     */
    void onCommitDone();

    void onTransferStarted();

    void onDeviceConnected();

    /**
     * Command listener to send a message when an error occurs during firmware
     * FOTA.
     *
     * @param error Enum for FOTA error status codes.
     */
    void onError(FotaStatus2 error);

    void onConnected();

    /**
     * Fired when a role switch is restarted, after the transfer stage.
     */
    void onTransferDone();

    /**
     * Listener to inform FOTA progress
     *
     * @param progress value for progress bar
     * @param agent    a device role to identify progress owner
     */
    void onProgress(int progress, DeviceRole2 agent);
}
