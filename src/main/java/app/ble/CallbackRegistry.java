/*
 * Keeps GattCallback listeners keyed by a caller id and hands each GATT event to every one of
 * them, one notify method per callback. Every method except notifyCharacteristicChanged runs under
 * the instance lock, so registration, clearing and those notifications take turns. Listeners run
 * on the notifying thread while the lock is held, so a register or clear from another thread waits
 * until they all return. Java locks are reentrant, so a listener may call register or clear on the
 * same thread.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages GATT callback registration and notification
 */
class CallbackRegistry {

    /**
     * Keyed by caller id; the concurrent map lets notifyCharacteristicChanged iterate without the
     * lock while register or clear run.
     */
    private ConcurrentHashMap<String, GattCallback> callbacks = new ConcurrentHashMap<>();

    /**
     * Keeps the first callback for an id; a second register with the same id is dropped instead of
     * replacing it.
     */
    public void register(String id, GattCallback callback) {
        synchronized (this) {
            // ConcurrentHashMap throws NullPointerException on a null key or value, so null input
            // is silently ignored here instead.
            if (id == null || callback == null) {
                return;
            }
            // The check and the put sit in one synchronized block, so two threads registering the
            // same id cannot both insert.
            if (callbacks.containsKey(id)) {
                return;
            }
            callbacks.put(id, callback);
        }
    }

    /**
     * Removes every listener at once; a notification that is already iterating outside the lock
     * may still reach some of them.
     */
    public void clear() {
        synchronized (this) {
            callbacks.clear();
        }
    }

    /**
     * Unlocked, so it can overlap register or clear; the map's weakly consistent iterator may or
     * may not see those changes and never throws ConcurrentModificationException.
     */
    public void notifyCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        for (Map.Entry<String, GattCallback> callback : callbacks.entrySet()) {
            callback.getValue().onCharacteristicChanged(gatt, characteristic);
        }
    }

    public void notifyConnected(BluetoothGatt gatt) {
        synchronized (this) {
            for (Map.Entry<String, GattCallback> callback : callbacks.entrySet()) {
                callback.getValue().onConnected(gatt);
            }
        }
    }

    public void notifyDisconnected(BluetoothGatt gatt) {
        synchronized (this) {
            for (Map.Entry<String, GattCallback> callback : callbacks.entrySet()) {
                callback.getValue().onDisconnected(gatt);
            }
        }
    }

    public void notifyFailed(BluetoothGatt gatt, String msg, int error) {
        synchronized (this) {
            for (Map.Entry<String, GattCallback> callback : callbacks.entrySet()) {
                callback.getValue().onFailed(gatt, msg, error);
            }
        }
    }

    public void notifyMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        synchronized (this) {
            for (Map.Entry<String, GattCallback> callback : callbacks.entrySet()) {
                callback.getValue().onMtuChanged(gatt, mtu, status);
            }
        }
    }

    public void notifyNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled, int status) {
        synchronized (this) {
            for (Map.Entry<String, GattCallback> callback : callbacks.entrySet()) {
                callback.getValue().onNotification(gatt, characteristic, enabled, status);
            }
        }
    }

    public void notifyConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        synchronized (this) {
            for (Map.Entry<String, GattCallback> callback : callbacks.entrySet()) {
                callback.getValue().onConnectionStateChange(gatt, status, newState);
            }
        }
    }

    /**
     * Takes only the address, so listeners get no BluetoothGatt for this event.
     */
    public void notifyReadyToReconnect(String address) {
        synchronized (this) {
            for (Map.Entry<String, GattCallback> callback : callbacks.entrySet()) {
                callback.getValue().onReadyToReconnect(address);
            }
        }
    }

    public void notifyServicesDiscovered(BluetoothGatt gatt, int status) {
        synchronized (this) {
            for (Map.Entry<String, GattCallback> callback : callbacks.entrySet()) {
                callback.getValue().onServicesDiscovered(gatt, status);
            }
        }
    }

    public void notifyTaskTimeout(BluetoothGatt gatt, String msg, int error) {
        synchronized (this) {
            for (Map.Entry<String, GattCallback> callback : callbacks.entrySet()) {
                callback.getValue().onTaskTimeout(gatt, msg, error);
            }
        }
    }

    public void notifyTxRxInitialized(BluetoothGatt gatt) {
        synchronized (this) {
            for (Map.Entry<String, GattCallback> callback : callbacks.entrySet()) {
                callback.getValue().onTxRxInitialized(gatt);
            }
        }
    }

    public void notifyWaitingReady() {
        synchronized (this) {
            for (Map.Entry<String, GattCallback> callback : callbacks.entrySet()) {
                callback.getValue().onWaitingReady();
            }
        }
    }
}
