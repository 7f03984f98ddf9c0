/*
 * Immutable value holder: the constructor stores the five readings and every getter returns one
 * unchanged, so each value can be reached through two getters.
 */
package anc.data;

/**
 * Environment detection data as the device reports it: the detection level, the feed-forward and
 * feedback gains, and the agent's and the partner's stationary noise. The controls read it under
 * two sets of names (getEnvA..getEnvE, and getDetectionState..getPartnerGain), in that order.
 */
public class AncDeviceData {
    private final int level;
    private final double ffGain;
    private final double fbGain;
    private final int agentNoise;
    private final int partnerNoise;

    public AncDeviceData(int level, double ffGain, double fbGain, int agentNoise, int partnerNoise) {
        this.level = level;
        this.ffGain = ffGain;
        this.fbGain = fbGain;
        this.agentNoise = agentNoise;
        this.partnerNoise = partnerNoise;
    }

    public int getEnvA() {
        return level;
    }

    public double getEnvB() {
        return ffGain;
    }

    public double getEnvC() {
        return fbGain;
    }

    public int getEnvD() {
        return agentNoise;
    }

    public int getEnvE() {
        return partnerNoise;
    }

    /**
     * getDetectionState returns level, getEnvironmentLevel ffGain, getStrengthLevel fbGain,
     * getAgentGain agentNoise and getPartnerGain partnerNoise, the same fields as getEnvA through
     * getEnvE.
     */
    public int getDetectionState() {
        return level;
    }

    public double getEnvironmentLevel() {
        return ffGain;
    }

    public double getStrengthLevel() {
        return fbGain;
    }

    public int getAgentGain() {
        return agentNoise;
    }

    public int getPartnerGain() {
        return partnerNoise;
    }
}
