/*
 * Relay variant of the peer key-map write. It uses its parent's buildPayload with relay set, which
 * selects the opposite parity, and stores the unprefixed bytes in payload2. It adds the 0xEF 0xF2
 * preamble and sends under relayCommandId, wrapped by wrapRelay.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.packet2.Command;
import app.gesture.CommandTemplate;

public class SetPeerKeyMapRelayStage extends SetPeerKeyMapStage {
    public SetPeerKeyMapRelayStage(MmiStageManager manager) {
        super(manager);
        stageName = "MmiStageSetPeerKeyMapRelay";
        // The inherited handleResponse compares against this.commandId, so replies here are
        // matched on 3329 rather than on the inner 2561.
        commandId = 3329;
        maxRetry = 93;

        relayCommandId = 2561;
        relayMaxRetry = 91;
        relay = true;
    }

    @Override
    public void sendRequest() {
        byte[] preamble = {(byte)0xEF, (byte)0xF2};
        byte[] bytesPayload = buildPayload(CommandTemplate.pendingGestures);
        payload2 = bytesPayload;
        bytesPayload = new byte[2 + payload2.length];
        System.arraycopy(preamble, 0, bytesPayload, 0, 2);
        System.arraycopy(payload2, 0, bytesPayload, 2, payload2.length);

        Command cmd = new Command((byte) 90, relayCommandId, bytesPayload);
        cmd = wrapRelay(cmd);
        sendQueue.offer(cmd);
        pendingCommands.put(stageName, cmd);
    }

}
