/*
 * Asks for a firmware version string for one role and passes the decoded text to listeners under
 * the role that the reply names. The constructor fixes the tag, command type 0x1c07 and flag 0x5D.
 * queueCommand sends the role as a single data byte and stores the command under tag, so
 * handleResponse can set its status.
 */
package app.mmi2;

import app.fota.util.HexUtil;
import app.listener.MmiStageManager;
import app.role.DeviceRole2;
import app.packet2.Command;
import app.packet2.CommandStatus;

public class GetFwVersion extends BaseStage {
    /**
     * This default is always replaced by the constructor's role argument.
     */
    private byte role = DeviceRole2.AGENT.getId();

    public GetFwVersion(MmiStageManager stageManager, byte role) {
        super(stageManager);

        this.tag = "00_GetFwVersion";

        this.cmdType = 0x1c07;
        this.role = role;
        this.packetFlag = 0x5D;
    }

    @Override
    public void queueCommand() {
        byte[] data = new byte[1];
        data[0] = role;

        Command cmd = new Command((byte) 0x5A, cmdType, data);
        commandQueue.offer(cmd);
        shakePackets.put(tag, cmd);
    }

    @Override
    public void handleResponse(int packetTag, byte[] payload, byte status, int cmdType) {

        logger.d(tag, "resp status: " + status);
        Command cmd = shakePackets.get(tag);

        // A nonzero status marks the command NotSend, and the payload is not read.
        if (status != 0) {
            cmd.setStatus(CommandStatus.NotSend);
            return;
        }

        cmd.setStatus(CommandStatus.Success);

        // The first nine bytes are a fixed prefix. Byte 7 names the role, byte 8 gives the string
        // length, and the string starts at offset 9.
        final int PREFIX_LEN = 9;

        if (payload == null || payload.length < PREFIX_LEN) {
            return;
        }

        byte role = payload[7];

        byte len = payload[8];
        // len is a signed byte, so any length above 127 reads as negative and is rejected. For
        // example, a 14-byte payload allows at most 14 - 9 = 5 string bytes.
        if (len <= 0 || len > payload.length - PREFIX_LEN) {
            return;
        }

        byte[] nameBytes = new byte[len];
        System.arraycopy(payload, PREFIX_LEN, nameBytes, 0, nameBytes.length);

        // A role other than AGENT or PARTNER still leaves the command at Success, but no listener
        // is notified.
        if (role == DeviceRole2.AGENT.getId()) {
            String info = HexUtil.printableText(nameBytes);
            listenerManager.notifyNamed(DeviceRole2.AGENT, info);
        } else if (role == DeviceRole2.PARTNER.getId()) {
            String info = HexUtil.printableText(nameBytes);
            listenerManager.notifyNamed(DeviceRole2.PARTNER, info);
        }
    }
}
