/*
 * Payload for a descriptor request: the owning characteristic, the descriptor UUID and the bytes
 * to write, each read back through a getter.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

class DescriptorArgs extends GattArgs {
    private BluetoothGattCharacteristic characteristic;
    private UUID uuid;
    private byte[] value;

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public UUID getUuid() {
        return uuid;
    }

    public byte[] getValue() {
        return value;
    }
}
