package app.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Connection arguments
 */
class ConnectArgs extends GattArgs {
    private BluetoothDevice device;
    private int attempts;

    /**
     * Holds the device to connect and how many connection attempts the caller asked for; neither
     * value is checked here.
     */
    public ConnectArgs(BluetoothDevice device, int attempts) {
        this.device = device;
        this.attempts = attempts;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getAttempts() {
        return attempts;
    }
}
