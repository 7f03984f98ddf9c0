/*
 * Payload for SET_CONNECTION_PRIORITY: the connection and the priority value, stored unchecked as
 * forConnectionPriority passes it.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;

class PriorityArgs extends GattArgs {
    private int priority;

    public PriorityArgs(BluetoothGatt gatt, int priority) {
        this.gatt = gatt;
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
