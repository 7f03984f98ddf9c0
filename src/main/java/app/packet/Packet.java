/*
 * Builds the byte frame for one command and keeps its retry count, completion flag and
 * request/response data. A frame is a type byte, the packet type, a two-byte little-endian length,
 * the two-byte little-endian id, then the payload. The length counts the id plus the payload.
 * setPayload recomputes it on every call, so the header always matches the latest payload.
 */
package app.packet;

import app.fota.util.HexUtil;

import java.util.ArrayList;
import java.util.List;

public class Packet {
    /**
     * Global switch: when on, buildDefaultPacket ORs 0x10 into the type byte of every packet.
     */
    private static boolean debugEnabled = false;
    private byte packetType;
    protected byte type = (byte)0x05;
    private int packetId;
    private byte[] lengthBytes = new byte[2];
    private byte[] idBytes = new byte[2];
    private byte[] payload;
    private int payloadLength;
    protected byte[] responseData = new byte[4];
    protected byte[] requestData = new byte[4];
    protected byte status = -1;
    protected int resultCode = 0;
    private int attempts;
    private volatile boolean complete;

    public static boolean isDebugEnabled() { return debugEnabled; }
    public static void setDebugEnabled(boolean enabled) { debugEnabled = enabled; }
    public byte[] getResponseData() { return responseData; }
    public int getResultCode() { return resultCode; }
    public int getPacketId() { return packetId; }
    public byte[] getIdBytes() { return idBytes; }

    public Packet(byte packetType, int packetId) {
        this(packetType, packetId, null);
    }

    public Packet(byte packetType, int packetId, byte[] payload) {
        this.packetType = packetType;
        this.packetId = packetId;
        // The id is stored little-endian: 0x0D01 becomes {0x01, 0x0D}.
        idBytes = new byte[] {(byte)(packetId & 0xFF), (byte)((packetId >> 8) & 0xFF)};
        setPayload(payload);
    }

    public byte[] buildPacket(byte additionalType) {
        List<Object> parts = new ArrayList<>();
        // Example: the default type 0x05 with flag 0x10 gives 0x15.
        parts.add((byte)(type | additionalType));
        parts.add(packetType);
        parts.add(lengthBytes[0]);
        parts.add(lengthBytes[1]);
        parts.add(idBytes[0]);
        parts.add(idBytes[1]);
        if (payload != null) {
            for (byte b : payload) {
                parts.add(b);
            }
        }
        // The bytes are gathered boxed in a list, then unboxed one by one into the result array.
        Byte[] boxed = parts.toArray(new Byte[parts.size()]);
        byte[] result = new byte[boxed.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = boxed[i];
        }
        return result;
    }

    public byte[] buildDefaultPacket() {
        return buildPacket(Packet.isDebugEnabled() ? (byte)0x10 : (byte)0x00);
    }

    public int getAttempts() { return attempts; }

    public void incrementAttempts() {
        attempts++;
    }

    public boolean isNotifyType() {
        return packetType == (byte)0x5A;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    /**
     * True after the third incrementAttempts call, since attempts start at 0.
     */
    public boolean isMaxAttempts() {
        return attempts >= 3;
    }

    public void setResponseData(byte[] data) {
        responseData = data;
    }

    public void setRequestData(byte[] data) {
        requestData = data;
    }

    /**
     * complete is volatile and both accessors are synchronized, so a flag set on one thread is
     * seen by others.
     */
    public synchronized void markComplete() {
        complete = true;
    }

    public void setPayload(byte[] data) {
        payload = data;
        // The length covers the two id bytes plus the payload: null gives 2, and a 3-byte payload
        // gives 5, stored as {0x05, 0x00}.
        payloadLength = idBytes.length;
        if (data != null) {
            payloadLength = idBytes.length + data.length;
            payload = data;
        }
        lengthBytes[0] = (byte)(payloadLength & 0xFF);
        lengthBytes[1] = (byte)((payloadLength >> 8) & 0xFF);
    }

    public void setResultCode(int code) {
        resultCode = code;
    }

    public String toHexString() {
        byte[] packet = buildDefaultPacket();
        return HexUtil.toHexString(packet);
    }
}
