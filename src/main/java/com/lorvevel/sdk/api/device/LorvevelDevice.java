package com.lorvevel.sdk.api.device;

import com.lorvevel.sdk.api.utils.AudioChannel;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class LorvevelDevice implements Serializable {

    @SerializedName("deviceName")
    private String                 deviceName;
    @SerializedName("deviceMAC")
    private String                 deviceMAC;
    @SerializedName("deviceUid")
    private String                 deviceUid;
    @SerializedName("deviceMid")
    private String                 deviceMid;
    @SerializedName("deviceVid")
    private String                 deviceVid;
    @SerializedName("devicePid")
    private String                 devicePid;
    /* prefer pairing connection protocol */
    @SerializedName("preferredProtocol")
    private ConnectionProtocol     preferredProtocol;
    @SerializedName("firmwareVer")
    private String                 firmwareVer;
    @SerializedName("batteryInfo")
    private int                    batteryInfo;
    /* available API strategy of the device */
    @SerializedName("apiStrategy")
    private ApiStrategy            apiStrategy;
    /* Left or right, all devices split to two groups */
    @SerializedName("channel")
    private AudioChannel           channel;
    /* master or slave, stands for binaural devices or multi-link  */
    @SerializedName("role")
    private DeviceRole             role;
    /* device can be connected or not */
    @SerializedName("isConnectable")
    private boolean                isConnectable;
    /* log time stamp when this device is scanned */
    @SerializedName("scannedTimestamp")
    private long                   scannedTimestamp;

    @SerializedName("crc")
    private String                 crc;

    private String                 TargetAddr                = "";

    /**
     * Identity is the MAC address alone: two devices with the same deviceMAC are equal even if
     * every other field differs. A device whose deviceMAC is null equals only itself.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // getClass() rather than instanceof, so a subclass instance never equals an LorvevelDevice.
        if (o == null || getClass() != o.getClass())
            return false;
        LorvevelDevice that = (LorvevelDevice) o;
        return this.deviceMAC != null && this.deviceMAC.equals(that.deviceMAC);
    }

    public ApiStrategy getApiStrategy() {
        return apiStrategy;
    }

    public int getBatteryInfo() {
        return batteryInfo;
    }

    public AudioChannel getChannel() {
        return channel;
    }

    public String getCrc() {
        return crc;
    }

    public String getDeviceMAC() {
        return deviceMAC;
    }

    public String getDeviceMid() {
        return deviceMid;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDevicePid() {
        return devicePid;
    }

    public String getDeviceUid() {
        return deviceUid;
    }

    public String getDeviceVid() {
        return deviceVid;
    }

    public String getFirmwareVer() {
        return firmwareVer;
    }

    public ConnectionProtocol getPreferredProtocol() {
        return preferredProtocol;
    }

    public DeviceRole getRole() {
        return role;
    }

    public long getScannedTimestamp() {
        return scannedTimestamp;
    }

    public String getTargetAddr() {
        return TargetAddr;
    }

    /**
     * Must stay consistent with equals, so it hashes only deviceMAC. Objects.hash accepts a null
     * MAC, and equals treats a null MAC as matching only the same instance.
     */
    @Override
    public int hashCode() {
        return Objects.hash(deviceMAC);
    }

    public boolean isConnectable() {
        return isConnectable;
    }

    public void setApiStrategy(ApiStrategy apiStrategy) {
        this.apiStrategy = apiStrategy;
    }

    public void setBatteryInfo(int batteryInfo) {
        this.batteryInfo = batteryInfo;
    }

    public void setChannel(AudioChannel channel) {
        this.channel = channel;
    }

    /**
     * Sets the isConnectable flag; the setter name drops the "is" prefix.
     */
    public void setConnectable(boolean connectable) {
        isConnectable = connectable;
    }

    public void setCrc(String crc) {
        this.crc = crc;
    }

    public void setDeviceMAC(String deviceMAC) {
        this.deviceMAC = deviceMAC;
    }

    public void setDeviceMid(String deviceMid) {
        this.deviceMid = deviceMid;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDevicePid(String devicePid) {
        this.devicePid = devicePid;
    }

    public void setDeviceUid(String deviceUid) {
        this.deviceUid = deviceUid;
    }

    public void setDeviceVid(String deviceVid) {
        this.deviceVid = deviceVid;
    }

    public void setFirmwareVer(String firmwareVer) {
        this.firmwareVer = firmwareVer;
    }

    public void setPreferredProtocol(ConnectionProtocol preferredProtocol) {
        this.preferredProtocol = preferredProtocol;
    }

    public void setRole(DeviceRole role) {
        this.role = role;
    }

    public void setScannedTimestamp(long scannedTimestamp) {
        this.scannedTimestamp = scannedTimestamp;
    }

    public void setTargetAddr(String targetAddr) {
        TargetAddr = targetAddr;
    }

    /**
     * Prints only MAC, name, role and channel; ids, firmware, battery and crc are left out.
     */
    @Override
    public String toString() {
        return "LorvevelDevice{" + "deviceMAC='" + deviceMAC + '\'' + ", deviceName='" + deviceName + '\'' + ", role=" + role + ", channel=" + channel + '}';
    }
}
