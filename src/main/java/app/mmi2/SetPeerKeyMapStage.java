/*
 * Writes the key map for the keys that SetKeyMapStage does not pick. It reuses the parent's
 * encodeEntry but overrides buildPayload to take the opposite parity. The override adds no head
 * and tail pair and falls back to an EMPTY_TYPE piece built without a third argument. sendRequest
 * prefixes 0xEF 0xF2 instead of the parent's preamble. handleResponse only sets the command's
 * status, matched on this.commandId.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.fota.util.HexUtil;
import app.packet2.Command;
import app.packet2.CommandStatus;
import app.gesture.GestureInfo;
import app.gesture.CommandTemplate;

import java.util.List;

public class SetPeerKeyMapStage extends SetKeyMapStage {

    /**
     * Holds the last payload without the preamble. It is separate from the inherited payload
     * field, which this class and its subclass never write.
     */
    protected byte[] payload2;

    public SetPeerKeyMapStage(MmiStageManager manager) {
        super(manager);
        stageName = "MmiStageSetPeerKeyMap";
        commandId = 2561;
        maxRetry = 91;
    }

    @Override
    public void sendRequest() {
        byte[] preamble = {(byte)0xEF, (byte)0xF2};
        byte[] bytesPayload = buildPayload(CommandTemplate.pendingGestures);
        payload2 = bytesPayload;
        bytesPayload = new byte[2 + payload2.length];
        System.arraycopy(preamble, 0, bytesPayload, 0, 2);
        System.arraycopy(payload2, 0, bytesPayload, 2, payload2.length);

        Command cmd = new Command((byte) 90, commandId, bytesPayload);
        sendQueue.offer(cmd);
        pendingCommands.put(stageName, cmd);
    }

    @Override
    public void handleResponse(int commandId, byte[] data, byte packetType, int extra) {
        logger.d(stageName, "MmiStageSetPeerKeyMap "+(relay ? "Relay":"")+" resp packet: " + HexUtil.toHexString(data));

        // Uses this.commandId, so each subclass is matched on its own id.
        if (commandId != this.commandId) return;

        Command cmd = pendingCommands.get(stageName);
        // Unlike the parent, this sets neither done nor errorCode and does not notify the manager.
        cmd.setStatus(packetType == 0 ? CommandStatus.Success : CommandStatus.NotSend);
    }

    // encodes the keys of the other side, without the extra trailer
    @Override
    protected byte[] buildPayload(List<GestureInfo> entries) {
        String payload = "";

        for (int i = 0; i < entries.size(); i++) {
            GestureInfo gi = entries.get(i);
            if(!relay) {
                // Without relay, odd ids are taken when agentFirst is true (ids 1, 3, 5) and even
                // ids otherwise; relay reverses this.
                if((agentFirst && gi.getId() % 2 == 1) || (!agentFirst && gi.getId() % 2 == 0))  {
                    payload += encodeEntry(gi.getId(), gi.getValue());
                }
            } else {
                if((agentFirst && gi.getId() % 2 == 0) || (!agentFirst && gi.getId() % 2 == 1))  {
                    payload += encodeEntry(gi.getId(), gi.getValue());
                }
            }
        }

        if (payload.isEmpty()) {
            payload += new CommandTemplate(CommandTemplate.EMPTY_TYPE, (short)0x000).build();
        }

        return HexUtil.hexToBytes(payload);
    }

}
