/*
 * Listener contract for GATT events. CallbackRegistry calls each method on every registered
 * implementation, and has one notify method per callback. With no default methods, an
 * implementation must handle every event. onReadyToReconnect receives only an address and
 * onWaitingReady receives nothing.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * BLE GATT 事件回调接口
 */
public interface GattCallback {
    void onFailed(BluetoothGatt gatt, String msg, int error);
    void onConnected(BluetoothGatt gatt);
    void onDisconnected(BluetoothGatt gatt);
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    void onServicesDiscovered(BluetoothGatt gatt, int status);
    void onMtuChanged(BluetoothGatt gatt, int mtu, int status);
    /**
     * CallbackRegistry.notifyNotification passes its status argument into this error parameter.
     */
    void onNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled, int error);
    void onReadyToReconnect(String address);
    void onWaitingReady();
    void onTxRxInitialized(BluetoothGatt gatt);
    void onTaskTimeout(BluetoothGatt gatt, String msg, int error);
    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
}
