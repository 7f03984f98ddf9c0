/*
 * Payload for SET_MTU: the connection and an MTU, which forMtu has already clamped to 23..517.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;

class MtuArgs extends GattArgs {
    private int mtu;

    public MtuArgs(BluetoothGatt gatt, int mtu) {
        this.gatt = gatt;
        this.mtu = mtu;
    }

    public int getMtu() {
        return mtu;
    }
}
