/*
 * Queues one state-write command keyed by its tag; the int state is cast to short, so only its low
 * 16 bits are sent, e.g. 0x0211 goes out as the bytes 11 02.
 */
package commands;

import app.fota.util.HexUtil;
import app.fota3.AgentCommand;
import app.fota4.FotaStage;
import app.packet2.Command;
import fota.FotaManager;

/**
 * Writes the FOTA state (0x1C06, the state as 2 bytes LE) that the state query reads back, e.g.
 * 0x0211 once a single image is written and checked, 0x0311 for each earbud of a dual update.
 */
public class SetSizeCommand extends FotaStage {
    /**
     * Held as an int, but a value above 0xFFFF loses its upper bits when sent.
     */
    private final int state;

    public SetSizeCommand(FotaManager owner, int state) {
        super(owner);
        tag = "13_WriteState";
        expectedCmdId = 7174;
        respType = 93;
        responseType = AgentCommand.WriteState;
        this.state = state;
    }

    @Override
    public void initCommands() {
        enqueue(new Command((byte) 90, 7174, HexUtil.shortToBytesLE((short) state)));
    }

    protected void enqueue(Command command) {
        cmdQueue.offer(command);
        cmdMap.put(tag, command);
    }
}
