/*
 * Sends the same name payload wrapped for relay: the outer command and response codes change,
 * while the inner command keeps the base flow's 0x0a01 and 0x5b.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.packet2.Command;

public class SetClassicDeviceNameRelayFlow extends SetClassicDeviceNameFlow {

    public SetClassicDeviceNameRelayFlow(MmiStageManager manager, String newName) throws Exception {
        super (manager, newName);
        commandId = 0x0d01;
        expectedRespCode = 0x5d;

        this.relayCommandId = 0x0a01;
        relayRespCode  = 0x5b;
        // relay makes the inherited onResponse report the PARTNER role id.
        relay = true;
    }

    @Override
    public void sendPayload(byte[] command) {
        Command c = new Command((byte)0x5a, relayCommandId, command);
        c = toRelay(c);
        this.sendQueue.offer(c);
        pendingCommands.put(name, c);
    }
}
