/*
 * Declares what an app calls to update a device's firmware and what it hears back: the version
 * reads, starting and stopping the transfer, applying the new firmware, and a status listener that
 * gets progress and FotaStatus changes. getOTAStatus and getCurrentProgress let a caller poll the
 * status and progress instead of listening.
 */
package com.lorvevel.sdk.api.ota;

import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.utils.FotaStatus;

/**
 * Firmware update of the connected device: read its versions, transfer the new firmware, then
 * apply it.
 */
public interface LorvevelFOTAControl {

    void preTransferInit();

    void postTransferCleanup();

    LorvevelDevice getDevice();

    FotaStatus getOTAStatus();

    int getCurrentProgress();

    void registerOTAStatusListener(LorvevelFOTAStatusListener listener);

    void unregisterOTAStatusListener(LorvevelFOTAStatusListener listener);

    /**
     * Reads the firmware versions; null when the device does not answer in time.
     */
    FotaInfo requestDFUInfo();

    FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum target);

    /**
     * Reads the file-system (ROFS) versions; null where the chip has none.
     */
    RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum target);

    /**
     * Applies the transferred firmware (after STATUS_REBOOT); what the argument holds depends on the
     * chip (reboot flag, DFU slot or battery threshold).
     */
    boolean applyNewFirmware(int value);

    boolean startDataTransfer(FotaSettings settings, LorvevelFOTAStatusListener listener);

    boolean stopDataTransfer();

    void destroy();

    /**
     * Hears the progress (0..100) and the status changes of an update.
     */
    interface LorvevelFOTAStatusListener {

        void onFotaProgressChanged(int progress);

        void onFotaStatusChanged(FotaStatus status);
    }
}
