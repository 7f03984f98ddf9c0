/*
 * Relay variant of the index write. It sends the same three bytes, 0xEA, 0xF2 and the index, under
 * relayCommandId wrapped by wrapRelay. Because relay is set, the inherited handleResponse reports
 * the partner role.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.packet2.Command;

public class SetVaIndexRelayStage extends SetVaIndexStage {
    public SetVaIndexRelayStage(MmiStageManager manager, byte index) {
        super(manager, index);
        commandId = 3329;
        maxRetry = 93;
        vaIndex = index;

        relayCommandId = 2561;
        relayMaxRetry = 91;
        relay = true;
    }

    @Override
    public void sendRequest() {
        byte[] payload = {(byte)0xEA, (byte)0xF2, vaIndex};
        Command command = new Command((byte) 90, relayCommandId, payload);
        command = wrapRelay(command);
        sendQueue.offer(command);
        pendingCommands.put(stageName, command);
    }
}
