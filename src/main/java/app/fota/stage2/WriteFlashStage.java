/*
 * Inherits the erase stage's block loop and reply matching. Overriding data appends each block's
 * bytes, so a full 0x1000-byte block makes a payload of 11 + 0x1000 bytes.
 */
package app.fota.stage2;

import app.fota3.AgentCommand;
import fota.listener.FotaSession;

/**
 * Writes the image into the agent's FOTA partition, or the partner's through the relay: one
 * 0x0402 a 4 KiB block, laid out as the erase's with the block's bytes after it.
 */
public class WriteFlashStage extends ErasePartitionStage {

    public WriteFlashStage(FotaSession session, boolean partner) {
        super(session, partner);
        this.name = "12_WriteFlash";
        this.commandId = 0x0402;
        this.stage = partner ? AgentCommand.TwsWriteFlash : AgentCommand.WriteFlash;
    }

    @Override
    protected byte[] data(byte[] block) {
        return block;
    }
}
