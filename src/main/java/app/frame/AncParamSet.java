package app.frame;

import java.io.Serializable;

/**
 * Every int field starts at -1 and the byte arrays start null, so these values mean "not set".
 * Only some fields have getters; the others are write-only here.
 */
public class AncParamSet implements Serializable {
    private String modelName;
    private String firmwareVersion;
    private int mode = -1;
    private int channel = -1;
    private int level = -1;
    private int status = -1;
    private byte[] keyData = null;
    private byte[] signature = null;
    private int timeout = -1;
    private int retryCount = -1;
    private int port = -1;
    private int flags = -1;
    private int offset = -1;
    private int size = -1;
    private int length = -1;
    private int rate = -1;
    private int priority = -1;
    private int interval = -1;
    private int count = -1;
    private int index = -1;

    public int getChannel() {
        return channel;
    }

    public byte[] getKeyData() {
        return keyData;
    }

    public int getLevel() {
        return level;
    }

    public byte[] getSignature() {
        return signature;
    }

    public int getStatus() {
        return status;
    }

    public int getMode() {
        return mode;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through here.
     */
    public void setKeyData(byte[] keyData) {
        this.keyData = keyData;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Stored by reference like keyData, not copied.
     */
    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
