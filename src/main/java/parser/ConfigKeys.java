/*
 * Keeps two FIFO queues of byte arrays: parseTxDataToPacket fills the transmit one by splitting
 * data, and subclasses fill the receive one through addRxPacket from parseRxDataToPacket. The host
 * reads the head with a get method and then drops it with the matching remove; both throw on an
 * empty queue, so check the count first.
 */
package parser;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's packet parser. On the way out it splits data into the pieces the link can carry; on
 * the way in it joins the chunks the link delivers into whole packets. Both sides keep their
 * results in a queue that the host drains.
 */
public abstract class ConfigKeys {
    /**
     * The packet framings a host can select.
     */
    public enum MmiEventId {
        H4,
        H5,
        Bypass,
        Ascii,
        Nmea
    }

    /**
     * Starts as the shared LorvevelLogger instance; setLogger replaces it for this parser only.
     */
    protected LorvevelLogger logger = LorvevelLogger.getInstance();
    private final List<byte[]> txPackets = new ArrayList<>();
    private final List<byte[]> rxPackets = new ArrayList<>();

    public void setLogger(LorvevelLogger logger) {
        this.logger = logger;
    }

    /**
     * Splits data into pieces of at most maxPayload bytes, in order.
     */
    public boolean parseTxDataToPacket(byte[] data, int maxPayload) {
        // Null data or a non-positive size returns false and queues nothing; empty data returns
        // true with nothing queued.
        if (data == null || maxPayload <= 0) {
            return false;
        }
        for (int i = 0; i < data.length; i += maxPayload) {
            // The last piece takes the remainder: 10 bytes with maxPayload 4 become 4, 4 and 2,
            // appended after any pieces already queued.
            byte[] piece = new byte[Math.min(maxPayload, data.length - i)];
            System.arraycopy(data, i, piece, 0, piece.length);
            txPackets.add(piece);
        }
        return true;
    }

    /**
     * Takes one received chunk; every packet it completes goes to the rx queue.
     */
    public abstract boolean parseRxDataToPacket(byte[] chunk);

    protected void addRxPacket(byte[] packet) {
        rxPackets.add(packet);
    }

    public int getTxPacketCount() {
        return txPackets.size();
    }

    public byte[] getTxPacket() {
        return txPackets.get(0);
    }

    public void removeTxPacket() {
        txPackets.remove(0);
    }

    public int getRxPacketCount() {
        return rxPackets.size();
    }

    public byte[] getRxPacket() {
        return rxPackets.get(0);
    }

    public void removeRxPacket() {
        rxPackets.remove(0);
    }

    public void clearRxPackets() {
        rxPackets.clear();
    }

    public void clearTxPackets() {
        txPackets.clear();
    }
}
