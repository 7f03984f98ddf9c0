/*
 * Wraps a single characteristic as the payload of a GATT request.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;

class CharacteristicArgs extends GattArgs {
    private BluetoothGattCharacteristic characteristic;

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }
}
