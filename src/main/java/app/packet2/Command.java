/*
 * Holds one link command and turns it into its frame: a first byte of 0x05 OR'd with flags, the
 * type, a two-byte little-endian length, the two-byte little-endian sequence, then the payload.
 * The constructors and setPayload keep the length bytes in step with the payload. The static
 * useFullHeader switch decides whether encode uses the command's own flags or none. A send counter
 * raised by incrementSendCount sets the retry limit.
 */
package app.packet2;

import app.fota.util.HexUtil;

import java.util.ArrayList;
import java.util.List;

public class Command {
    /**
     * Shared by every Command. While it is true, encode and its aliases put this command's flags
     * into the first byte.
     */
    static boolean useFullHeader = false;
    private CommandStatus status;
    protected byte errorCode;
    protected int retryCount;
    protected byte[] responseBytes;
    protected byte[] requestBytes;
    private byte[] lengthBytes;
    private byte[] sequenceBytes;
    private byte[] payload;
    private String tag;
    private byte type;
    /**
     * 两个字节
     */
    private int payloadLength;
    private int sequence;
    private byte flags;
    private int sendCount;
    public int mode = 0;

    public Command(byte type, int sequence) {
        this(type, sequence, null);
    }

    public Command(byte type, int sequence, byte[] payload) {
        // Default flags. With the full header on, the first byte becomes 0x05 | 0x10 = 0x15.
        this.flags = 0x10;
        this.status = CommandStatus.NotSend;
        this.lengthBytes = new byte[2];
        this.sequenceBytes = new byte[2];
        this.responseBytes = new byte[4];
        this.requestBytes = new byte[4];
        this.errorCode = (byte) 0xFF;
        this.retryCount = 0;

        this.type = type;
        this.sequence = sequence;
        // Low byte first: sequence 0x1234 gives {0x34, 0x12}, and bits above 16 are dropped.
        this.sequenceBytes = new byte[]{(byte)(sequence & 0xFF), (byte)((sequence >> 8) & 0xFF)};
        // Runs after lengthBytes is allocated, since setPayload writes the length into it.
        setPayload(payload);
    }

    public Command(byte flags, byte type, int sequence) {
        this(type, sequence);
        // Set after the chained constructor, which would otherwise leave the default 0x10 in
        // place.
        this.flags = flags;
    }

    public static void setUseFullHeader(boolean useFullHeader) {
        Command.useFullHeader = useFullHeader;
    }

    /**
     * Set while a FOTA runs; the same flag as setUseFullHeader.
     */
    public static void setBusy(boolean busy) {
        setUseFullHeader(busy);
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }

    public byte[] getRequestBytes() {
        return requestBytes;
    }

    public CommandStatus getStatus() {
        return status;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public byte[] toBytes() {
        return build((byte) 0x00);
    }

    public byte[] build(byte flags) {
        List<Byte> list = new ArrayList<>();
        // Example frame: type 0x5A, sequence 1, a 4-byte payload and flags 0x00 give 05 5A 06 00
        // 01 00, followed by the payload.
        list.add((byte) (0x05 | flags));
        list.add(type);
        list.add(lengthBytes[0]);
        list.add(lengthBytes[1]);
        list.add(sequenceBytes[0]);
        list.add(sequenceBytes[1]);
        if (payload != null) {
            for (byte b : payload) {
                list.add(b);
            }
        }

        Byte[] intermediate = list.toArray(new Byte[list.size()]);
        byte[] bytes = new byte[intermediate.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = intermediate[i];
        }

        return bytes;
    }

    public byte[] encode() {
        if (Command.useFullHeader) {
            return build(flags);
        } else {
            return buildDefault();
        }
    }

    /**
     * Gives the same frame as toBytes: flags 0x00, so the first byte is 0x05.
     */
    public byte[] buildDefault() {
        return build((byte) 0x00);
    }

    public void incrementSendCount() {
        this.sendCount++;
    }

    public boolean hasValidMagic() {
        // This same check backs isNeedResp and needsResp.
        return type == 0x5a;
    }

    /**
     * True from the third send on. It counts only incrementSendCount calls, including those made
     * through increaseRetryCount, and does not read the retryCount field.
     */
    public boolean isRetryExhausted() {
        return sendCount >= 3;
    }

    public void setResponseBytes(byte[] responseBytes) {
        this.responseBytes = responseBytes;
    }

    public void setRequestBytes(byte[] requestBytes) {
        this.requestBytes = requestBytes;
    }

    public void setStatus(CommandStatus status) {
        this.status = status;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
        // The length counts the two sequence bytes plus the payload: a null payload gives 2, and a
        // 10-byte payload gives 12.
        payloadLength = sequenceBytes.length;
        if (payload != null) {
            payloadLength = sequenceBytes.length + payload.length;
            this.payload = payload;
        }

        // The length is stored little-endian, and any length above 0xFFFF loses its high bits.
        lengthBytes[0] = (byte)(payloadLength & 0xFF);
        lengthBytes[1] = (byte)((payloadLength >> 8) & 0xFF);
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The bytes put on the wire (encode()).
     */
    public byte[] getRaw() {
        return encode();
    }

    public byte[] getPacket() {
        return encode();
    }

    /**
     * The frame built with this command's own flags, as carried inside a relay packet.
     */
    public byte[] getBytes() {
        return build(flags);
    }

    /**
     * True for type 0x5A, the command that expects a reply.
     */
    public boolean isNeedResp() {
        return hasValidMagic();
    }

    public boolean needsResp() {
        return hasValidMagic();
    }

    public boolean isRetryUpToLimit() {
        return isRetryExhausted();
    }

    public boolean isRetryLimitReached() {
        return isRetryExhausted();
    }

    public void increaseRetryCount() {
        incrementSendCount();
    }

    /**
     * The tag given by setTag, which keys the command in its stage.
     */
    public String getCmdKey() {
        return tag;
    }

    public String getName() {
        return tag;
    }

    /**
     * The four request bytes (an address in the FOTA commands).
     */
    public byte[] getAddress() {
        return requestBytes;
    }

    public String toHexString() {
        return HexUtil.toHexString(encode());
    }
}
