/*
 * Reads the firmware info stored under NV key 0xF500 and passes its two 20-byte text fields to the
 * listeners, as the agent's device info or, when relayed, the partner's. sendStage queues the read
 * under the stage's name, and onResponse looks that command up again to mark it done. A reply
 * whose length field is not 44 is ignored.
 */
package app.mmi;

import app.fota.util.HexUtil;
import app.mmi.listener.MmiListenerMgr;
import app.mmi.listener.MmiManager;
import app.packet2.Command;
import app.packet2.CommandStatus;
import app.role.DeviceRole2;

import java.util.Arrays;

/**
 * Reads the agent's firmware info (NV 0xF500): two 20-byte text fields, which go to the listeners
 * as the device info; PartnerSetupStage reads the partner's. A reply of another length is a
 * failure.
 */
public class AgentSetupStage extends MmiStage {

    public AgentSetupStage(MmiManager host) {
        super(host);
        name = "MmiStageGetFwInfo";
        cmdId = 0x0A00;
        rspId = 0x5B;
    }

    @Override
    public void sendStage() {
        byte[] key = HexUtil.shortToBytesLE((short) 0xF500);
        byte[] length = HexUtil.shortToBytesLE((short) 100);
        // Payload: the key, then a read length of 100, both little-endian, giving {0x00, 0xF5,
        // 0x64, 0x00}.
        Command command = new Command((byte) 0x5A, 0x0A00, new byte[]{key[0], key[1], length[0], length[1]});
        if (relay) {
            command = toRelayCommand(command);
        }
        queue.offer(command);
        // Stored under the stage's name so that onResponse can find it and set its status.
        commands.put(name, command);
    }

    @Override
    public void onResponse(int cmdId, byte[] packet, byte status, int type) {
        log.d(name, "resp packet: " + HexUtil.toHexString(packet));
        // The frame's length field: id, data length and the 40 bytes of the two fields.
        if (HexUtil.bytesToShort(packet[3], packet[2]) != 44) {
            // The command's status, done and state are left untouched.
            return;
        }
        // Bytes 8..27 and 28..47 are the two fields. printableText turns each into a String.
        String first = HexUtil.printableText(Arrays.copyOfRange(packet, 8, 28));
        String second = HexUtil.printableText(Arrays.copyOfRange(packet, 28, 48));
        commands.get(name).setStatus(CommandStatus.Success);
        done = true;
        state = 0;
        MmiListenerMgr.getInstance().notifyDeviceInfo(relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT, first, second);
    }
}
