/*
 * Reads a device name and stores it through the stage manager. sendRequest sends settingValue and
 * a length of 0x0064, each as two little-endian bytes. handleResponse reads a length from bytes 6
 * and 7 and decodes that many bytes from byte 8 onward as printable text. It stores the name under
 * the agent role, or under the partner role when a subclass sets relay.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.fota.util.HexUtil;
import app.role.DeviceRole2;
import app.packet2.Command;
import app.packet2.CommandStatus;

import java.util.Arrays;

public class GetDefaultDeviceNameStage extends BaseStage {
    /**
     * Protected so the relay subclass sends the same setting.
     */
    protected short settingValue = (short)0xF202;

    public GetDefaultDeviceNameStage(MmiStageManager manager) {
        super(manager);
        commandId = 2560;
        maxRetry = 91;
    }

    @Override
    public void sendRequest() {
        byte[] set = HexUtil.shortToBytesLE(settingValue);
        byte[] len = HexUtil.shortToBytesLE((short)0x0064);
        byte[] payload = new byte[]{set[0], set[1], len[0], len[1]};
        Command command = new Command((byte) 90, 2560, payload);
        sendQueue.offer(command);
        pendingCommands.put(stageName, command);
    }

    @Override
    public void handleResponse(int commandId, byte[] packet, byte status, int extra) {
        logger.d(stageName, "GetDefaultDeviceName "+(relay ? "Relay":"")+" resp packet: " + HexUtil.toHexString(packet));

        // The check uses the literal 2560 instead of this.commandId. The relay subclass changes
        // commandId, so this is what lets it still accept the inner reply.
        if (commandId != 2560) return;
        if (packet.length < 8) return;
        Command cmd = pendingCommands.get(stageName);
        short len = HexUtil.bytesToShort(packet[7], packet[6]);
        logger.d(stageName, "GetDefaultDeviceName "+(relay ? "Relay":"")+" resp length: " + len);
        // A length of 0 stores an empty name. For example, a length of 5 copies bytes 8 through
        // 12.
        String name = len == 0 ? "" : HexUtil.printableText(Arrays.copyOfRange(packet, 8, 8+len));
        DeviceRole2 role = relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT;
        mmiManager.setDeviceName(role.getId(), true, true, name);

        cmd.setStatus(CommandStatus.Success);
        // done is set once a valid reply has been handled.
        done = true;
        errorCode = 0;
    }
}
