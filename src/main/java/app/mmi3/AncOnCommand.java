/*
 * Queues a five-byte request carrying a caller-chosen mode and level. On a reply whose
 * sub-identifier matches, it reports the status to one of two listener callbacks and resolves the
 * pending command that start stored.
 */
package app.mmi3;

import app.listener2.MmiManager;
import app.packet2.Command;
import app.packet2.CommandStatus;
import java.io.ByteArrayOutputStream;

public class AncOnCommand extends MmiStageBase {

    private byte mode;
    private byte subMode;
    /**
     * The only constructor sets this to true, so start writes subMode every time.
     */
    private boolean hasSubMode = false;
    private byte tail = 1;

    public AncOnCommand(MmiManager listener, byte param, byte attuneLevel) {
        super(listener);
        hasSubMode = true;
        this.mode = param;
        this.subMode = attuneLevel;
        this.respId = 0xe06;
        this.packetType = 0x5b;
    }

    @Override
    public void start() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(0);
        output.write(10);
        output.write(mode);
        if (hasSubMode) {
            output.write(subMode);
        }
        output.write(tail);

        byte[] params = output.toByteArray();
        Command command = new Command((byte) 0x5a, respId, params);
        queue.offer(command);
        pending.put(name, command);
    }

    @Override
    public void handleResp(int id, byte[] msg, byte status, int type) {
        byte subId = msg[7];
        // 10 (0xa) matches the second payload byte; any other reply is ignored and leaves the
        // command status as it was.
        if (subId != 0xa) {
            return;
        }
        logger.d(name, "MmiStageAncOn resp status: " + status);
        // Modes 9, 10 and 11 go to notifyCodeChanged; any other mode, e.g. 3, goes to
        // notifyStateChanged.
        if (mode == 9 || mode == 10 || mode == 11) {
            listener.notifyCodeChanged(status);
        } else {
            listener.notifyStateChanged(status);
        }

        Command command = pending.get(name);
        command.setStatus(status == 0 ? CommandStatus.Success : CommandStatus.NotSend);

    }
}
