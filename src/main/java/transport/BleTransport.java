/*
 * Holds what one LE link needs before it opens: the service and characteristic UUIDs, the MTU to
 * ask for, a connection priority and an optional scan record. The one-argument constructor takes
 * the class constants, and the other lets a caller name other UUIDs. Nothing here connects; the
 * link reads these values through the getters.
 */
package transport;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

import lorvevel.link.LinkType;

/**
 * A GATT link over LE: the host writes to the tx characteristic of the service and hears the
 * device through notifications on rx. The host's piece size starts at MTU - 3 of the MTU asked
 * for and shrinks to what the device grants.
 */
public class BleTransport extends Transport {
    public static final UUID SERVICE_UUID = UUID.fromString("6e8a0001-3c51-4b4e-9c2a-5d7f40e1b9a3");
    public static final UUID TX_UUID = UUID.fromString("6e8a0002-3c51-4b4e-9c2a-5d7f40e1b9a3");
    public static final UUID RX_UUID = UUID.fromString("6e8a0003-3c51-4b4e-9c2a-5d7f40e1b9a3");
    /**
     * The base gets MTU - 3, so 509 bytes per write, the three bytes being the ATT write header;
     * getMtu returns this requested value.
     */
    public static final int MTU = 512;

    /**
     * The transport value given to connectGatt.
     */
    public enum TransportType {
        /**
         * Wraps the platform's TRANSPORT_LE value.
         */
        LE(BluetoothDevice.TRANSPORT_LE);

        private final int value;

        TransportType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final UUID serviceUuid;
    private final UUID txUuid;
    private final UUID rxUuid;
    /**
     * 0 until set, so no priority is asked for.
     */
    private int connectionPriority = 0;
    private byte[] scanRecord;

    public BleTransport(String address) {
        this(address, SERVICE_UUID, TX_UUID, RX_UUID);
    }

    public BleTransport(String address, UUID serviceUuid, UUID txUuid, UUID rxUuid) {
        super(address, LinkType.GATT_LE, MTU - 3);
        this.serviceUuid = serviceUuid;
        this.txUuid = txUuid;
        this.rxUuid = rxUuid;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public UUID getTxUuid() {
        return txUuid;
    }

    public UUID getRxUuid() {
        return rxUuid;
    }

    public int getMtu() {
        return MTU;
    }

    /**
     * Above 0 the link asks for this connection priority after discovery (1 = high, for FOTA).
     */
    public int getConnectionPriority() {
        return connectionPriority;
    }

    /**
     * Stored as given, with no range check.
     */
    public void setConnectionMode(int connectionPriority) {
        this.connectionPriority = connectionPriority;
    }

    /**
     * Same as setConnectionMode; the FOTA tests call it with 1.
     */
    public void setLinkMode(int connectionPriority) {
        setConnectionMode(connectionPriority);
    }

    /**
     * Same as setConnectionMode.
     */
    public void setLinkType(int connectionPriority) {
        setConnectionMode(connectionPriority);
    }

    /**
     * The advertisement that also identifies the device in a reconnect scan; null matches by
     * address alone.
     */
    public byte[] getScanRecord() {
        return scanRecord;
    }

    /**
     * Always LE, the enum's only value.
     */
    public TransportType getTransportType() {
        return TransportType.LE;
    }
}
