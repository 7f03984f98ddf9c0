/*
 * Immutable holder of the four UUIDs, set once in the constructor with no checks, so a null passed
 * in comes back unchanged from its getter. The fields are final, so a different set of UUIDs needs
 * a new instance.
 */
package com.lorvevel.sdk.api.utils;

import java.util.UUID;

/**
 * The UUIDs a connection uses instead of the transports' own: the GATT service with its TX and RX
 * characteristics for BLE, the service record for SPP.
 */
public class ConnectionUUID {

    private final UUID bleServiceUUID;
    private final UUID bleTxUUID;
    private final UUID bleRxUUID;
    private final UUID sppUUID;

    public ConnectionUUID(UUID bleServiceUUID, UUID bleTxUUID, UUID bleRxUUID, UUID sppUUID) {
        this.bleServiceUUID = bleServiceUUID;
        this.bleTxUUID = bleTxUUID;
        this.bleRxUUID = bleRxUUID;
        this.sppUUID = sppUUID;
    }

    public UUID getBleServiceUUID() {
        return bleServiceUUID;
    }

    public UUID getBleTxUUID() {
        return bleTxUUID;
    }

    public UUID getBleRxUUID() {
        return bleRxUUID;
    }

    public UUID getSppUUID() {
        return sppUUID;
    }
}
