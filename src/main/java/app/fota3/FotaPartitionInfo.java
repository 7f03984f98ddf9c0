/*
 * Holds descriptive data about one firmware partition as plain public fields, all strings except
 * the one-byte partition id.
 */
package app.fota3;

public class FotaPartitionInfo {
    public String partitionName;
    public byte partitionId;
    public String binPath;
    public String version;
    public String checksum;
    public String fileName;
    public String fotaState;
    public String buildVersion;
    public String fwVersion;
    public String buildDate;
}
