/*
 * Sends a one-byte index after the fixed prefix 0xEA 0xF2. On any reply it reports the status to
 * the manager for the agent role, or for the partner role when relay is set, and then ends the
 * stage.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.role.DeviceRole2;
import app.packet2.Command;
import app.packet2.CommandStatus;

public class SetVaIndexStage extends BaseStage {
    /**
     * Protected so the relay subclass sends the same index.
     */
    protected byte vaIndex = 0;
    public SetVaIndexStage(MmiStageManager manager, byte index) {
        super(manager);
        vaIndex = index;
        commandId = 2561;
        maxRetry = 91;
    }

    @Override
    public void sendRequest() {
        byte[] payload = {(byte)0xEA, (byte)0xF2, vaIndex};
        Command command = new Command((byte) 90, commandId, payload);
        sendQueue.offer(command);
        pendingCommands.put(stageName, command);
    }

    @Override
    public void handleResponse(int commandId, byte[] packet, byte status, int extra) {
        logger.d(stageName, "MmiStageSetVaIndex "+(relay ? "Relay":"")+" resp status: " + status);
        // There is no command id or status check. Any reply delivered here marks the command
        // Success and ends the stage, and the raw status goes only to handleAudioPathNotify.
        DeviceRole2 role = relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT;
        mmiManager.handleAudioPathNotify(role.getId(), status);
        Command command= pendingCommands.get(stageName);
        command.setStatus(CommandStatus.Success);

        done = true;
        errorCode = 0;
    }
}
