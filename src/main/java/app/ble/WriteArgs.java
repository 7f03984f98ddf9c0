/*
 * Payload for WRITE_CHARACTERISTIC: the connection, the target characteristic and the bytes to
 * write. The array is kept by reference, so any later change the caller makes to it shows through
 * getValue.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class WriteArgs extends GattArgs {
    private BluetoothGattCharacteristic characteristic;
    private byte[] value;

    public WriteArgs(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.value = value;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public byte[] getValue() {
        return value;
    }
}
