/*
 * Builds a command that sets the device name, queues it for sending and records its result when a
 * response arrives. The constructor checks the name, and send builds the payload and hands it to
 * sendPayload. sendPayload queues the command and files it under the stage name, so that
 * onResponse can later update that same Command.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.packet2.Command;
import app.packet2.CommandStatus;
import app.role.DeviceRole2;

import java.nio.charset.StandardCharsets;

public class SetClassicDeviceNameFlow extends BaseStage {

    protected String deviceName;
    private byte[] deviceNameBytes;

    public SetClassicDeviceNameFlow(MmiStageManager manager, String newName) throws Exception {
        super(manager);
        deviceName = newName;
        deviceNameBytes = newName.getBytes(StandardCharsets.UTF_8);
        // The limit of 30 applies to the UTF-8 byte length, not the character count, so ten
        // three-byte characters already reach it.
        if (deviceNameBytes == null || deviceNameBytes.length > 30) throw new Exception("invalid device name");
        commandId = 0x0a01;
        expectedRespCode = 0x5b;
    }

    @Override
    public void send() {
        byte[] payload = new byte[2 + deviceNameBytes.length];
        // Example: the name "Ab" gives the four bytes 03 f2 41 62.
        payload[0] = 0x03;
        payload[1] = (byte)0xf2;
        System.arraycopy(deviceNameBytes, 0, payload, 2, deviceNameBytes.length);
        this.sendPayload(payload);
    }

    @Override
    public void onResponse(int respStatus, byte[] payload, byte fragmentType, int respCode) {
        FotaLog.d(name, "" + (relay ? "Relay" : "") + " resp status: " + fragmentType);
        // relay decides which role id is reported, and fragmentType then marks the command Success
        // when it is 0 and NotSend otherwise.
        manager.notifyDeviceNameResult((relay ?  DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(), fragmentType);
        Command command = pendingCommands.get(name);
        command.setStatus(fragmentType == 0 ? CommandStatus.Success : CommandStatus.NotSend);
    }

    protected void sendPayload(byte[] command) {
        Command c = new Command((byte)0x5a, commandId, command);
        this.sendQueue.offer(c);
        pendingCommands.put(name, c);
    }
}
