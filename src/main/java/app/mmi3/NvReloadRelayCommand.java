/*
 * Sends the parent's NV id payload, built with inner id 0xa09 and wrapped by relayCommand, while
 * this stage waits for reply id 0xd01 of type 0x5d.
 */
package app.mmi3;

import app.fota.util.HexUtil;
import app.listener2.MmiManager;
import app.packet2.Command;

public class NvReloadRelayCommand extends NvReloadCommand {
    public NvReloadRelayCommand(MmiManager listener, short nvId) {
        super(listener, nvId);
        this.name = "MmiStageReloadNvRelay";
        this.nvId = nvId;
        respId = 0xd01;
        packetType = 0x5d;

        relayRespId = 0xa09;
        relayPacketType = 0x5b;

        // relay makes the inherited handleResp report the PARTNER role id.
        relay = true;
    }

    @Override
    public void start() {
        byte[] params = HexUtil.shortToBytesLE(nvId);
        Command command = new Command((byte) 0x5a, relayRespId, params);
        command = relayCommand(command);
        queue.offer(command);
        pending.put(name, command);
    }
}
