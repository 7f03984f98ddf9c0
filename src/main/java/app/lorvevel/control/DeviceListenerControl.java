/*
 * Extends the base control with three methods that each register a device listener, for the NVDM
 * version, the device type or the chip name.
 */
package app.lorvevel.control;

import com.lorvevel.sdk.api.control.LorvevelBaseControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;

public interface DeviceListenerControl extends LorvevelBaseControl {
    void registerNvdmVersionListener(LorvevelDeviceListener deviceListener);

    void registerDeviceTypeListener(LorvevelDeviceListener deviceListener);

    void registerChipNameListener(LorvevelDeviceListener deviceListener);
}
