/*
 * Sends a ten-byte link request with a mode and an address, and accepts only replies that echo its
 * leading bytes. On status 0 it reports an old and new link state pair to the listener.
 * isExpectedResp gates which replies reach handleResp, which needs the command that start stored
 * in pending.
 */
package app.mmi3;

import app.listener2.MmiManager;
import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota.util.HexUtil;

public class DeviceLinkCommand extends MmiStageBase {

    final short version = 2;
    final byte kind = 1;

    int linkMode = 0;
    byte[] linkData = null;
    byte[] linkExtra = null;

    public DeviceLinkCommand(MmiManager listener, int spp, byte[] address) {
        super(listener);
        name = "MmiStageSetDeviceLink";
        this.respId = 0x2c86;
        this.packetType = 0x5b;
        linkMode = spp;
        linkData = address;
    }

    @Override
    public void start() {
        byte[] payload = new byte[10];
        payload[0] = 1; // kind
        payload[1] = 2; // version
        payload[2] = 0;
        payload[3] = (byte) linkMode;
        // The address fills bytes 4 onward: a six-byte address fills the payload exactly, a
        // shorter one leaves trailing zeros and a longer one throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < linkData.length; i++) {
            payload[i + 4] = linkData[i];
        }
        Command command = new Command((byte) 0x5a, respId, payload);
        queue.offer(command);
        pending.put(name, command);
    }

    @Override
    public boolean isExpectedResp(int id, int type, byte[] msg) {
        if (type != packetType || id != respId) {
            return false;
        }
        if (msg.length < 10) {
            return false;
        }
        // Bytes 7, 8 and 9 must be 1, 2 and 0, the same values as payload[0], payload[1] and
        // payload[2].
        if (msg[7] != 1) {
            return false;
        }
        if (msg[8] != 2 || msg[9] != 0) {
            return false;
        }
        return true;
    }

    @Override
    public void handleResp(int id, byte[] msg, byte status, int type) {
        logger.d(name, "resp packet: " + HexUtil.toHexString(msg));
        Command command = pending.get(name);
        if (status != 0) {
            command.setStatus(CommandStatus.NotSend);
            return;
        }

        int oldStatus = 0;
        int newStatus = 1;
        // Mode 1 reports states 0 then 1; any other mode, e.g. 0, reports 2 then 3.
        if (linkMode != 1) {
            oldStatus = 2;
            newStatus = 3;
        }
        command.setStatus(CommandStatus.Success);
        succeeded = true;
        listener.notifyLinkDeviceStatus((byte) oldStatus, (byte) newStatus, linkData, linkExtra);
    }

}
