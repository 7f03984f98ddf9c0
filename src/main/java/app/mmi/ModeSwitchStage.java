/*
 * Asks the device to reload one NV key so that a value written there takes effect. The key's
 * little-endian bytes are sent, wrapped for relay when this is the partner variant. The reply
 * status goes to the listeners as the share-mode event, tagged with the agent's or partner's role
 * id.
 */
package app.mmi;

import app.fota.util.HexUtil;
import app.mmi.listener.MmiListenerMgr;
import app.mmi.listener.MmiManager;
import app.packet2.Command;
import app.packet2.CommandStatus;
import app.role.DeviceRole2;

/**
 * Reloads one NV key (the key map's, after it is written) so that the write takes effect;
 * SetModeStage is the relayed one. The result goes to the listeners as a flag event.
 */
public class ModeSwitchStage extends MmiStage {
    protected short nvKey;

    public ModeSwitchStage(MmiManager host, short nvKey) {
        super(host);
        name = "MmiStageReloadNv";
        this.nvKey = nvKey;
        cmdId = 0x0A09;
        rspId = 0x5B;
    }

    @Override
    public void sendStage() {
        // The payload is just the key, little-endian; key 0xF2D6 is sent as {0xD6, 0xF2}.
        Command command = new Command((byte) 0x5A, 0x0A09, HexUtil.shortToBytesLE(nvKey));
        if (relay) {
            command = toRelayCommand(command);
        }
        queue.offer(command);
        commands.put(name, command);
    }

    @Override
    public void onResponse(int cmdId, byte[] packet, byte status, int type) {
        log.d(name, "resp status: " + status);
        // Listeners get the raw status whether or not it is zero.
        MmiListenerMgr.getInstance().notifyShareMode((relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(), status);
        // A non-zero status marks the command NotSend.
        commands.get(name).setStatus(status == 0 ? CommandStatus.Success : CommandStatus.NotSend);
    }
}
