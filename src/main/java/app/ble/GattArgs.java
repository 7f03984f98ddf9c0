package app.ble;

import android.bluetooth.BluetoothGatt;

/**
 * Base request arguments
 */
class GattArgs {
    /**
     * Connection handle shared by all argument types; ConnectArgs never sets it, since the
     * connection does not exist yet.
     */
    protected BluetoothGatt gatt;
}
