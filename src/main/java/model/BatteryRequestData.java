/*
 * Builds the battery query, type 0x5A and id 0x0CD6, around the caller's payload.
 */
package model;

import app.packet2.Command;

/**
 * The battery query (0x0CD6); the payload names the earbud asked.
 */
public class BatteryRequestData extends Command {
    public BatteryRequestData(byte[] payload) {
        super((byte) 0x5A, 0x0CD6, payload);
    }
}
