/*
 * A single static flag. AncStage reads it in a field initializer when each stage is built, so it
 * has to be set before the stages are created.
 */
package anc.command;

/**
 * The agent's side, as the coefficient stages need it: agentIsRight is true when the agent is the right
 * earbud, so the partner's copy (CoefRelayStage) takes the first (left) coefficients and the
 * agent's own copy the second. AncManager.startUserTrigger and enqueueStartAnc set it.
 */
public class ConnectTask {
    public static boolean agentIsRight;
}
