/*
 * Relay variant of the peer key-map stage: with relay set, buildPayload picks the parity opposite
 * to the non-relay peer stage, and the packet built with the base id is wrapped by toRelayCommand
 * before being queued.
 */
package app.mmi;

import app.packet2.Command;
import app.gesture.GestureStore;
import app.gesture.GestureInfo;
import app.mmi.listener.MmiManager;
import java.util.List;

public class MmiStageSetPeerKeyMapRelay extends MmiStageSetPeerKeyMap {

    public MmiStageSetPeerKeyMapRelay(MmiManager host) {
        super(host);
        name = "MmiStageSetPeerKeyMapRelay";
        cmdId = 3329;
        rspId = 93;
        baseCmdId = 2561;
        baseRspId = 91;
        relay = true;
    }

  @Override
    public void sendStage() {
        List<GestureInfo> keys = GestureStore.pendingGestures;

        peerKeyBytes = buildPayload(keys);
        byte[] sendPacket = new byte[peerKeyBytes.length + 2];

        sendPacket[0] = -17;
        sendPacket[1] = -14;
        System.arraycopy(peerKeyBytes, 0, sendPacket, 2, peerKeyBytes.length);

        // Only the wrapped child is queued and stored under the stage name, so onResponse updates
        // that object.
        Command command = new Command((byte) 90, baseCmdId,sendPacket);
        Command childCommand = toRelayCommand(command);
        queue.offer(childCommand);
        commands.put(name, childCommand);
    }


}
