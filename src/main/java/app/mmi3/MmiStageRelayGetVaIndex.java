/*
 * Relayed version of the nvkey index read. It builds the same payload (nvkey -3350, length 100)
 * and wraps the 2560 command with toRelay, so it goes out as command 3329 on channel 93. The
 * parent's onResponse then reports under the partner role.
 */
package app.mmi3;

import app.packet2.Command;
import app.listener2.MmiManager;
import app.fota.util.HexUtil;

public class MmiStageRelayGetVaIndex extends MmiStageGetVaIndex {

    public MmiStageRelayGetVaIndex(MmiManager manager) {
        super(manager);
        commandId = 3329;
        responseType = 93;
        innerCommandId = 2560;
        innerResponseType = 91;
        relay = true;
    }

    @Override
    public void sendRequest() {
        // Must stay equal to the parent's vaNvkeyId, which is private and so repeated here.
        byte[] nvkeyBytes = HexUtil.shortToBytesLE((short) -3350);
        byte[] lengthBytes = HexUtil.shortToBytesLE((short) 100);
        byte[] payload = new byte[]{
                nvkeyBytes[0], nvkeyBytes[1],
                lengthBytes[0], lengthBytes[1],
        };
        Command cmd = new Command((byte) 90, 2560, payload);
        cmd = toRelay(cmd);
        this.queue.offer(cmd);
        this.commands.put(this.stageName, cmd);

    }
}
