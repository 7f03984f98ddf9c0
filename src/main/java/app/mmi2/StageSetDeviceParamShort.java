/*
 * Sends gain, encoded by HexUtil.shortToBytesLE, as relay command 0x0a09 wrapped by toRelay into
 * the outer command 0x0d01; response handling comes from StageSetLeParam.
 */
package app.mmi2;

import app.fota.util.HexUtil;
import app.listener.MmiStageManager;
import app.packet2.Command;

public class StageSetDeviceParamShort extends StageSetLeParam {

    public StageSetDeviceParamShort(MmiStageManager manager, short gain) {
        super(manager, gain);
        // name is also the key under which send files the pending command.
        this.name = "MmiStageReloadNvRelay";
        this.gain = gain;
        commandId = 0x0d01;
        expectedRespCode = 0x5d;
        relayCommandId = 0x0a09;
        relayRespCode  = 0x5b;
        relay = true;
    }

    @Override
    public void send() {
        byte[] payload = HexUtil.shortToBytesLE(gain);
        Command command = new Command((byte)0x5a, relayCommandId, payload);
        command = toRelay(command);
        sendQueue.offer(command);
        pendingCommands.put(name, command);
    }
}
