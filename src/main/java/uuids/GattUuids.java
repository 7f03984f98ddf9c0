package uuids;

import java.util.UUID;

/**
 * Standard GATT UUIDs.
 */
public class GattUuids {
    /**
     * The Client Characteristic Configuration descriptor (0x2902), written to turn notifications
     * on.
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
