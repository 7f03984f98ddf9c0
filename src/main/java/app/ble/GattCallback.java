package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * BLE GATT 事件回调接口
 */
public interface GattCallback {
    /**
     * Every GATT event is delivered through one interface, so each registered listener must
     * implement all of these methods, even ones it ignores.
     */
    void onNameRead(BluetoothGatt gatt, String deviceName, int status);
    void onConnected(BluetoothGatt gatt);
    void onDisconnected(BluetoothGatt gatt);
    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    void onServicesDiscovered(BluetoothGatt gatt);
    void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);
    void onNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled, int status);
    void onMessage(String message);
    void onStopped();
    void onMtuChanged(BluetoothGatt gatt, int mtu);
    void onRead(BluetoothGatt gatt, String characteristicUuid, int status);
    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
}
