/*
 * Relay variant of the default-name query. It builds the same four-byte payload as its parent but
 * wraps the command with wrapRelay. It also sets relay, so the inherited handleResponse stores the
 * name under the partner role instead of the agent role.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.fota.util.HexUtil;
import app.packet2.Command;

public class GetDefaultDeviceNameRelayStage extends GetDefaultDeviceNameStage {
    public GetDefaultDeviceNameRelayStage(MmiStageManager manager) {
        super(manager);
        commandId = 3329;
        maxRetry = 93;

        relayCommandId = 2560;
        relayMaxRetry = 91;
        relay = true;
    }

    @Override
    public void sendRequest() {
        byte[] set = HexUtil.shortToBytesLE(settingValue);
        byte[] len = HexUtil.shortToBytesLE((short)0x0064);
        byte[] payload = new byte[]{set[0], set[1], len[0], len[1]};
        Command cmd = new Command((byte) 90, 2560, payload);
        cmd = wrapRelay(cmd);
        sendQueue.offer(cmd);
        pendingCommands.put(stageName, cmd);
    }

}
