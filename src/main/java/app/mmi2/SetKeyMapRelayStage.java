/*
 * Relay variant of the key-map write. It builds its payload from CommandTemplate.pendingGestures
 * with relay set, so buildPayload selects keys of the opposite parity. It adds the same preamble
 * as its parent, then sends under relayCommandId wrapped by wrapRelay. Response handling is
 * inherited.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.packet2.Command;
import app.gesture.CommandTemplate;

public class SetKeyMapRelayStage extends SetKeyMapStage {
    public SetKeyMapRelayStage(MmiStageManager manager) {
        super(manager);
        stageName = "MmiStageSetKeyMapRelay";
        commandId = 3329;
        maxRetry = 93;

        relayCommandId = 2561;
        relayMaxRetry = 91;
        relay = true;
    }

    @Override
    public void sendRequest() {
        byte[] preamble = {(byte)0xE7, (byte)0xF2};
        byte[] bytesPayload = buildPayload(CommandTemplate.pendingGestures);
        // Saves the payload without the preamble in the inherited field before the preamble is
        // added.
        payload = bytesPayload;
        bytesPayload = new byte[2 + payload.length];
        System.arraycopy(preamble, 0, bytesPayload, 0, 2);
        System.arraycopy(payload, 0, bytesPayload, 2, payload.length);

        Command cmd = new Command((byte) 90, relayCommandId, bytesPayload);
        cmd = wrapRelay(cmd);
        sendQueue.offer(cmd);
        pendingCommands.put(stageName, cmd);
    }

}
