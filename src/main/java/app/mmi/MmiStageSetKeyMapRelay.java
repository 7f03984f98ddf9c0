/*
 * Relay variant of the key-map stage: with relay set, the inherited buildPayload picks the groups
 * of the parity opposite to the agent stage, and sendStage wraps the base command in a relay
 * command.
 */
package app.mmi;

import app.packet2.Command;
import app.gesture.GestureStore;
import app.gesture.GestureInfo;
import app.mmi.listener.MmiManager;
import java.util.List;

public class MmiStageSetKeyMapRelay extends MmiStageSetKeyMap {

    public MmiStageSetKeyMapRelay(MmiManager host) {
        super(host);
        name = "MmiStageSetKeyMapRelay";
        cmdId = 3329;
        rspId = 93;
        baseCmdId = 2561;
        baseRspId = 91;
        relay = true;
    }


    @Override
    public void sendStage() {
        List<GestureInfo> keys = GestureStore.pendingGestures;

        keyBytes = buildPayload(keys);
        byte[] sendPacket = new byte[keyBytes.length + 2];

        sendPacket[0] = -42;
        sendPacket[1] = -14;
        System.arraycopy(keyBytes, 0, sendPacket, 2, keyBytes.length);

        // The inner command carries the base id; the wrapped child is what gets queued and stored
        // for onResponse.
        Command command = new Command((byte) 90, baseCmdId,sendPacket);
        Command childCommand = toRelayCommand(command);
        queue.offer(childCommand);
        commands.put(name, childCommand);
    }

}
