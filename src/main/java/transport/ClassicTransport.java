/*
 * Holds an RFCOMM link's address, service UUID and write size.
 */
package transport;

import java.util.UUID;

import lorvevel.link.LinkType;

/**
 * An RFCOMM link, opened through the SDP record of the given service UUID (by default the Serial
 * Port Profile).
 */
public class ClassicTransport extends Transport {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Final, so it is fixed for the life of the instance.
     */
    private final UUID uuid;

    public ClassicTransport(String address) {
        this(address, SPP_UUID);
    }

    public ClassicTransport(String address, UUID uuid) {
        // Writes are capped at 1000 bytes, whichever UUID is given.
        super(address, LinkType.SPP, 1000);
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }
}
