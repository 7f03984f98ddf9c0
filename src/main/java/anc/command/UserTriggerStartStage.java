/*
 * Starts a user-triggered ANC flow by sending module id 5 under cmdId 2305. It then feeds every
 * later reply offered to isExpectedResp into an AncUserTriggerStateMachine instead of matching a
 * single response. The state machine reports through stateListener: a result is forwarded and ends
 * the stage through the manager, while an error is only forwarded. buildCommand must run before
 * isExpectedResp or stop, because it creates the state machine.
 */
package anc.command;

import lorvevel.anc.AncManager;

import app.frame.AncParamSet;

import app.anc.AncUserTriggerStateMachine;
import app.anc.FlowListener;
import app.packet2.Command;
import app.fota.util.HexUtil;
import app.link.PacketParser;

public class UserTriggerStartStage extends AncStage {
    private AncUserTriggerStateMachine stateMachine;
    private short moduleId = 5;
    private byte[] triggerParams = new byte[2];
    private boolean hasPartner;
    private boolean agentIsRight;
    private AncManager ancWorker;

    public UserTriggerStartStage(AncManager manager, boolean hasPartner, boolean agentIsRight) {
        super(manager);
        tag = "AncStageStartAncUserTrigger";
        cmdId = 2305;
        cmdType = 91;
        this.hasPartner = hasPartner;
        this.agentIsRight = agentIsRight;
        this.ancWorker = manager;
    }

    @Override
    public void buildCommand() {
        byte[] body = HexUtil.shortToBytesLE(moduleId);
        Command cmd = new Command((byte) 90, cmdId, body);
        queue.offer(cmd);
        pending.put(tag, cmd);
        // Raises the manager's response timeout to 60000 ms, one minute, before the flow starts.
        manager.setRspTimeoutMs(60000);
        stateMachine = new AncUserTriggerStateMachine("AncUserTriggerStateMachine", ancWorker, hasPartner, agentIsRight, stateListener);
    }

    @Override
    public void onResponse(int cmdId, byte[] rsp, byte status, int packetId) {
        logger.debug(tag, "Not implement");

    }

    @Override
    public synchronized boolean isExpectedResp(int cmdId, int packetId, byte[] rsp) {

        // Replies with cmdId 0x0D01 and packetId 93 count as wrapped and are unwrapped with
        // PacketParser before the state machine sees them; wrapped replies under 9 bytes are
        // dropped. Every other reply goes in as it arrived.
        if (cmdId == 0x0D01 && packetId == 93) {
            this.wrapped = true;
            if (rsp.length < 9) return false;
        } else {
            this.wrapped = false;
        }

        // Exceptions from parsing or from the state machine are only logged, so one bad packet
        // does not escape this method.
        try {
            byte[] body = wrapped ? PacketParser.getPayload(rsp) : rsp;
            stateMachine.receiveData(wrapped, body);
        } catch (Exception e) {
            logger.error(tag, e.getMessage());
        }

        return false; // completion is reported through stateListener
    }

    public void stop() {
        stateMachine.terminateManually();
    }

    private FlowListener stateListener = new FlowListener() {

        @Override
        public void onResult(AncParamSet params) {
            logger.debug(tag, String.format("onResultUpdate"));
            listenerManager.notifyResult(params);
            // Ends the stage through the manager, because isExpectedResp never reports a match.
            ancWorker.onStageFinished(tag);
        }

        @Override
        public void onError(String msg) {
            logger.debug(tag, msg);
            // Errors are forwarded, but the stage is not finished here.
            listenerManager.notifyError(msg);
        }
    };
}
