/*
 * A command made only from the fixed values 0x5A and 0x0D00; this class sets no payload.
 */
package app.link;

import app.packet2.Command;

public class InitPacket extends Command {
    public InitPacket() {
        super((byte) 0x5A, 0x0D00);
    }
}
