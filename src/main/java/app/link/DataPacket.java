/*
 * Builds a command that carries another command inside its payload, under the fixed values 0x5A
 * and 0x0D01. The header's two bytes come first, followed by the wrapped command's serialized
 * bytes.
 */
package app.link;

import app.packet2.Command;

public class DataPacket extends Command {
    public DataPacket(CommandHeader commandHeader, Command commandData) {
        super((byte) 0x5A, 0x0D01);
        byte[] bytesData = commandData.getBytes();
        // payload = 2 header bytes followed by the wrapped command's bytes
        byte[] payloadData = new byte[bytesData.length + 2];
        // CommandHeader.toByteArray always returns exactly two bytes, so the fixed copy length of
        // 2 matches it.
        System.arraycopy(commandHeader.toByteArray(), 0, payloadData, 0, 2);
        System.arraycopy(bytesData, 0, payloadData, 2, bytesData.length);
        setPayload(payloadData);
    }
}
