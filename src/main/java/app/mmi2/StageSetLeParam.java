/*
 * Sends one command whose payload is the 16-bit NV key in little-endian order, queues it and
 * records it under the stage name. On the reply it reports the status to the listeners and marks
 * the recorded command. The command id and reply type are set in the constructor, so the base
 * layers copy them into the core no matter when send runs.
 */
package app.mmi2;

import app.fota.util.HexUtil;
import app.listener.MmiStageManager;
import app.packet2.Command;
import app.packet2.CommandStatus;
import app.role.DeviceRole2;

/**
 * Reloads one NV key (gain holds the key) so that a write takes effect; StageSetDeviceParamShort
 * is the relayed one. The result goes to the listeners as a flag event.
 */
public class StageSetLeParam extends BaseStage {

    protected short gain;

    public StageSetLeParam(MmiStageManager manager, short gain) {
        super(manager);
        this.name = "MmiStageReloadNv";
        this.gain = gain;
        commandId = 0x0a09;
        expectedRespCode = 0x5b;
    }

    @Override
    public void send() {
        byte[] payload = HexUtil.shortToBytesLE(gain);
        Command command = new Command((byte)0x5a, commandId, payload);
        sendQueue.offer(command);
        // Stored under name so that onResponse finds this same command when the reply arrives.
        pendingCommands.put(name, command);
    }

    @Override
    public void onResponse(int respStatus, byte[] payload, byte fragmentType, int respCode) {
        FotaLog.d(name, "MmiStageReloadNv " + (relay ? "Relay" : "") + " resp status: " + fragmentType);
        // The event carries the partner's role id for a relayed stage and the agent's otherwise,
        // together with the raw status byte.
        listenerManager.notifyFlagEvent((relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(), fragmentType);
        Command command = pendingCommands.get(name);
        // Any nonzero status counts as a failure: status 0 gives Success and status 3 gives
        // NotSend.
        command.setStatus(fragmentType == 0 ? CommandStatus.Success : CommandStatus.NotSend);
    }
}
