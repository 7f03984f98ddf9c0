/*
 * Sends a 16-bit NV id and reports each reply's status to the listener with the agent or partner
 * role id. It then marks the pending command Success on status 0, otherwise NotSend. Subclasses
 * set relay to switch the reported role.
 */
package app.mmi3;

import app.fota.util.HexUtil;
import app.listener2.MmiManager;
import app.role.DeviceRole2;
import app.packet2.Command;
import app.packet2.CommandStatus;

public class NvReloadCommand extends MmiStageBase {

    protected short nvId;

    public NvReloadCommand(MmiManager listener, short nvId) {
        super(listener);
        this.name = "MmiStageReloadNv";
        this.nvId = nvId;
        respId = 0xa09;
        packetType = 0x5b;
    }

    @Override
    public void start() {
        byte[] params = HexUtil.shortToBytesLE(nvId);
        Command command = new Command((byte) 0x5a, respId, params);
        queue.offer(command);
        pending.put(name, command);
    }

    @Override
    public void handleResp(int id, byte[] msg, byte status, int type) {
        logger.d(name, "MmiStageReloadNv " + (relay ? "Relay" : "") + " resp status: " + status);
        Command command = pending.get(name);
        // The listener is notified before the status check, so failures are reported too.
        listener.notifyConnectionChanged((relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(), status);
        if (status == 0) {
            command.setStatus(CommandStatus.Success);
            succeeded = true;
            resultCode = 0;
        } else {
            command.setStatus(CommandStatus.NotSend);
        }
    }

}
