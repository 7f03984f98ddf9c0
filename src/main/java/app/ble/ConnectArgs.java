package app.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Connection arguments
 */
class ConnectArgs extends GattArgs {
    private BluetoothDevice device;
    private int transport;

    /**
     * Holds the device to connect and the transport to connect it over; neither
     * value is checked here.
     */
    public ConnectArgs(BluetoothDevice device, int transport) {
        this.device = device;
        this.transport = transport;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getTransport() {
        return transport;
    }
}
