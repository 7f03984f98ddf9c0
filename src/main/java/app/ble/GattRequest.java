/*
 * Describes one GATT operation as a RequestType, the connection it targets, a typed payload and
 * retry and timeout settings. Static factories build each kind and choose its payload class. A
 * consumer reads the payload back through the getter for that type. Each getter casts without
 * checking, so a getter that does not match the type throws ClassCastException, while a null
 * payload comes back as null. Only the retry count and the timeout can change after construction.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import transport.BleTransport;

/**
 * Represents a GATT operation
 */
class GattRequest<T> {
    private RequestType type;
    private BluetoothGatt gatt;
    private T payload;
    private int retryCount;
    private int maxRetries;
    private int timeoutMs;

    enum RequestType {
        CONNECT,
        DISCONNECT,
        DISCOVER_SERVICES,
        INITIALIZE_TXRX,
        WRITE_CHARACTERISTIC,
        READ_CHARACTERISTIC,
        WRITE_DESCRIPTOR,
        SET_NOTIFICATION,
        SET_MTU,
        SET_CONNECTION_PRIORITY,
        READ_REMOTE_RSSI
    }

    /**
     * Defaults: no retries made yet, a limit of 2 retries and a 5000 ms timeout.
     */
    public GattRequest(RequestType type, BluetoothGatt gatt, T payload) {
        this.type = type;
        this.gatt = gatt;
        this.payload = payload;
        this.retryCount = 0;
        this.maxRetries = 2;
        this.timeoutMs = 5000;
    }

    /**
     * Returns null when device is null, so callers must check. The gatt is null because no
     * connection exists yet.
     */
    public static GattRequest forConnect(BluetoothDevice device, int transport) {
        GattRequest request = null;
        if(device != null) {
            request = new GattRequest(GattRequest.RequestType.CONNECT, null, new ConnectArgs(device, transport));
        }
        return request;
    }

    public static GattRequest forDisconnect(BluetoothGatt gatt) {
        return new GattRequest(GattRequest.RequestType.DISCONNECT, gatt, null);
    }

    public static GattRequest forDiscoverServices(BluetoothGatt gatt) {
        return new GattRequest(GattRequest.RequestType.DISCOVER_SERVICES, gatt, null);
    }

    /**
     * The BleTransport is stored directly as the payload, not wrapped in GattArgs. A null config
     * yields a null request.
     */
    public static GattRequest forInitTxRx(BluetoothGatt gatt, BleTransport config) {
        GattRequest request = null;
        if(config != null) {
            request = new GattRequest(GattRequest.RequestType.INITIALIZE_TXRX, gatt, config);
        }
        return request;
    }

    public static GattRequest forConnectionPriority(BluetoothGatt gatt, int priority) {
        return new GattRequest(GattRequest.RequestType.SET_CONNECTION_PRIORITY, gatt, new PriorityArgs(gatt, priority));
    }

    /**
     * Clamps into 23..517, the BLE minimum ATT MTU and the Android maximum. For example, 10
     * becomes 23, 600 becomes 517 and 247 stays 247.
     */
    public static GattRequest forMtu(BluetoothGatt gatt, int mtu) {
        if (mtu < 23) {
            mtu = 23;
        } else if (mtu > 517) {
            mtu = 517;
        }
        return new GattRequest(GattRequest.RequestType.SET_MTU, gatt, new MtuArgs(gatt, mtu));
    }

    /**
     * A null characteristic yields a null request. Null data is not rejected and is stored as
     * given.
     */
    public static GattRequest forWriteCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
        GattRequest request = null;
        if(characteristic != null) {
            request = new GattRequest(GattRequest.RequestType.WRITE_CHARACTERISTIC, gatt, new WriteArgs(gatt, characteristic, data));
        }
        return request;
    }

    /**
     * DISCONNECT and DISCOVER_SERVICES requests carry a null payload, so this and the other
     * payload getters return null for them.
     */
    public ConnectArgs getConnectArgs() {
        return (ConnectArgs)payload;
    }

    public PriorityArgs getPriorityArgs() {
        return (PriorityArgs)payload;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public BleTransport getTxRxConfig() {
        return (BleTransport)payload;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public MtuArgs getMtuArgs() {
        return (MtuArgs)payload;
    }

    public NotificationArgs getNotificationArgs() {
        return (NotificationArgs)payload;
    }

    public CharacteristicArgs getCharacteristicArgs() {
        return (CharacteristicArgs)payload;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public RequestType getType() {
        return type;
    }

    public WriteArgs getWriteArgs() {
        return (WriteArgs)payload;
    }

    public DescriptorArgs getDescriptorArgs() {
        return (DescriptorArgs)payload;
    }

    /**
     * Stored as given; nothing here checks it against maxRetries.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }
}
