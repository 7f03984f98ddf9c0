/*
 * Payload for a notification request: the connection, the characteristic and whether notifications
 * are turned on or off. All three are fixed at construction.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Notification arguments
 */
class NotificationArgs extends GattArgs {
    private BluetoothGattCharacteristic characteristic;
    private boolean enabled;

    public NotificationArgs(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.enabled = enabled;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    /**
     * True asks for notifications to be enabled and false for them to be disabled.
     */
    public boolean isEnabled() {
        return enabled;
    }
}
