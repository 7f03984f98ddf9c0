/*
 * Plain holder of what the dual query read, with public fields and no methods; it does no
 * checking, so readers must handle the null and -1 cases themselves.
 */
package app.fota3;

/**
 * What a dual query found on both earbuds. agentChannel is the agent's audio channel: 1 left,
 * 2 right. A field is null (or -1) when its reply did not come.
 */
public class DualFotaInfo {
    public String agentState;
    public String partnerState;
    public String agentVersion;
    public String partnerVersion;
    public String agentBuildVersion;
    public String agentFwVersion;
    public String agentBuildDate;
    public String partnerBuildVersion;
    public String partnerFwVersion;
    public String partnerBuildDate;
    public byte agentChannel;
    public byte partnerFotaMode;
}
