/*
 * Sends the partner's key actions. The 2570 payload is built from pendingGestures with relay true,
 * so buildPayload picks the opposite key parity to the agent request. The command is then wrapped
 * by toRelayCommand and sent as 3329 in group 93.
 */
package app.mmi3;

import app.packet2.Command;
import app.gesture.GestureStore;
import app.listener2.MmiManager;

/**
 * Each package contains as many actions as possible on odd or even keys
 */
public class MmiStageSetKeyActionToRamRelay extends MmiStageSetKeyActionToRam {

    public MmiStageSetKeyActionToRamRelay(MmiManager mmi) {
        super(mmi);
        this.name = "MmiStageSetKeyActionToRamRelay";
        this.cmdId = 3329;
        this.groupId = 93;
        this.relayCmdId = 2570;
        this.relayGroupId = 91;
        this.relay = true;
    }

    @Override
    public void buildRequest() {
        payload = buildPayload(GestureStore.pendingGestures);
        Command req = super.toRelayCommand(new Command((byte) 90, 2570, payload));
        this.queue.offer(req);
        this.requests.put(this.name, req);
    }

}
