/*
 * Writes the peer's share of the gesture key map, reusing the parent's entry encoding but with its
 * own first header byte, parity rule and reply handling. For the same relay flag, buildPayload
 * picks the parity opposite to the parent stage and does not append the suffix entries.
 */
package app.mmi;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota.util.HexUtil;
import app.gesture.GestureStore;
import app.gesture.GestureInfo;
import app.mmi.listener.MmiManager;
import java.util.List;

public class MmiStageSetPeerKeyMap extends MmiStageSetKeyMap {
    /**
     * Last peer payload built by sendStage, without its two header bytes.
     */
    protected byte[] peerKeyBytes;

    public MmiStageSetPeerKeyMap(MmiManager host) {
        super(host);
        name = "MmiStageSetPeerKeyMap";
        cmdId = 2561;
        rspId = 91;
    }

    @Override
    public void onResponse(int cmdId, byte[] packet, byte status, int length) {
        Command command;
        log.d(name, "MmiStageSetPeerKeyMap " + ((this.relay == true) ? "Relay" : "") +
                  " resp packet: " + HexUtil.toHexString(packet));
        // Compares against the field, so a subclass's own id applies; on a match it only sets the
        // command status, without reporting to the host or marking the stage done as the parent
        // does.
        if (cmdId != this.cmdId) {
            return;
        }
        command = commands.get(name);
        command.setStatus(
                  (status == 0) ? CommandStatus.Success :
                  CommandStatus.NotSend);
    }

    @Override
    public void sendStage() {
        List<GestureInfo> keys = GestureStore.pendingGestures;

        peerKeyBytes = buildPayload(keys);
        byte[] sendPacket = new byte[peerKeyBytes.length + 2];

        // Only the first header byte differs from the parent's; the layout is otherwise the same.
        sendPacket[0] = -17;
        sendPacket[1] = -14;
        System.arraycopy(peerKeyBytes, 0, sendPacket, 2, peerKeyBytes.length);

        Command command = new Command((byte) 90, cmdId,
                                      sendPacket);
        queue.offer(command);
        commands.put(name, command);
    }

    @Override
    protected byte[] buildPayload(List<GestureInfo> keys) {
        String keyMap;
        keyMap = "";
        for (int i = 0; i < keys.size(); i++) {
            GestureInfo gesture = keys.get(i);
            // With agentTakesEven true, the non-relay peer gets odd groups and the relay peer even
            // ones, the reverse of the parent.
            if (relay == false) {//send to agent
                if ((agentTakesEven == false &&
                     (gesture.getGroup() % 2 == 0)) ||
                    ((agentTakesEven == true &&
                      (gesture.getGroup() % 2 == 1)))) {
                    keyMap = keyMap + buildEntry(gesture.getGroup(), gesture.getIndex());
                }
            } else { //send to agent relay
                if ((agentTakesEven == true &&
                     (gesture.getGroup() % 2 == 0)) ||
                    ((agentTakesEven == false &&
                      (gesture.getGroup() % 2 == 1)))) {
                    keyMap = keyMap + buildEntry(gesture.getGroup(), gesture.getIndex());
                }
            }
        }
        // An empty result falls back to one KEY_EMPTY entry, as in the parent.
        if (keyMap.isEmpty()) {
            keyMap = keyMap +
                new GestureStore(GestureStore.KEY_EMPTY, (short)0).toHex();
        }

        return HexUtil.hexToBytes(keyMap);
    }
}
