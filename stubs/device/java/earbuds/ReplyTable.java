/*
 * Stand-in (test only): the reply table of the earbuds stand-in, EarbudsDevice. It maps a request
 * to the frames the device sends back; it holds no earbud logic of its own. The text format is in
 * README.md ("Stand-ins (stubs/)").
 */
package earbuds;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replies keyed by command id and, where needed, the leading payload bytes of the request. Each
 * line of the table reads
 *
 * <pre>
 * ID [PREFIX...] = FRAME [; FRAME...] [close] [once]
 * </pre>
 *
 * ID is the command id in hex (0A00 is 0x0A00), PREFIX the hex bytes the request payload (from
 * byte 6) starts with. A FRAME is a list of tokens: a hex byte, {@code len} for the LE16 length
 * field (frame length - 4), {@code req[i]} or {@code req[i..j]} to copy request bytes, and
 * {@code |} to cut the frame into separate writes there. {@code close} ends the link after the
 * reply; {@code once} makes the entry answer one request only, after which the next matching entry
 * answers (so a request can get a sequence of replies). '#' starts a comment. The entry with the
 * longest matching prefix answers; of equal ones, the first added.
 */
public class ReplyTable {

    /** One line of the table. */
    public static class Entry {
        final int id;
        final byte[] prefix;
        final List<List<String>> frames;
        final boolean close;
        final boolean once;

        Entry(int id, byte[] prefix, List<List<String>> frames, boolean close, boolean once) {
            this.id = id;
            this.prefix = prefix;
            this.frames = frames;
            this.close = close;
            this.once = once;
        }

        /**
         * The reply to request, one byte array per piece sent (frames cut at '|').
         */
        public List<byte[]> pieces(byte[] request) {
            List<byte[]> pieces = new ArrayList<>();
            for (List<String> frame : frames) {
                List<Integer> bytes = new ArrayList<>();
                List<Integer> cuts = new ArrayList<>();
                int lenAt = -1;
                for (String token : frame) {
                    if (token.equals("|")) {
                        cuts.add(bytes.size());
                    } else if (token.equals("len")) {
                        lenAt = bytes.size();
                        bytes.add(0);
                        bytes.add(0);
                    } else if (token.startsWith("req[")) {
                        String[] range = token.substring(4, token.length() - 1).split("\\.\\.");
                        int from = Integer.parseInt(range[0]);
                        int to = range.length > 1 ? Integer.parseInt(range[1]) : from;
                        for (int i = from; i <= to; i++) {
                            bytes.add(request[i] & 0xFF);
                        }
                    } else {
                        bytes.add(Integer.parseInt(token, 16));
                    }
                }
                if (lenAt >= 0) {
                    int length = bytes.size() - 4;
                    bytes.set(lenAt, length & 0xFF);
                    bytes.set(lenAt + 1, (length >> 8) & 0xFF);
                }
                cuts.add(bytes.size());
                int start = 0;
                for (int cut : cuts) {
                    byte[] piece = new byte[cut - start];
                    for (int i = 0; i < piece.length; i++) {
                        piece[i] = (byte) (int) bytes.get(start + i);
                    }
                    pieces.add(piece);
                    start = cut;
                }
            }
            return pieces;
        }

        public boolean closesLink() {
            return close;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    /**
     * Adds one line of the table format.
     */
    public synchronized ReplyTable add(String line) {
        int hash = line.indexOf('#');
        if (hash >= 0) {
            line = line.substring(0, hash);
        }
        if (line.trim().isEmpty()) {
            return this;
        }
        int eq = line.indexOf('=');
        if (eq < 0) {
            throw new IllegalArgumentException("no '=' in: " + line);
        }
        String[] key = line.substring(0, eq).trim().split("\\s+");
        byte[] prefix = new byte[key.length - 1];
        for (int i = 1; i < key.length; i++) {
            prefix[i - 1] = (byte) Integer.parseInt(key[i], 16);
        }
        String reply = line.substring(eq + 1).trim();
        boolean once = reply.endsWith(" once") || reply.equals("once");
        if (once) {
            reply = reply.substring(0, reply.length() - "once".length()).trim();
        }
        boolean close = reply.endsWith(" close") || reply.equals("close");
        if (close) {
            reply = reply.substring(0, reply.length() - "close".length());
        }
        List<List<String>> frames = new ArrayList<>();
        for (String frame : reply.split(";")) {
            if (!frame.trim().isEmpty()) {
                frames.add(Arrays.asList(frame.trim().split("\\s+")));
            }
        }
        entries.add(new Entry(Integer.parseInt(key[0], 16), prefix, frames, close, once));
        return this;
    }

    /**
     * Reads a whole table, one entry a line.
     */
    public static ReplyTable parse(String text) {
        ReplyTable table = new ReplyTable();
        for (String line : text.split("\r?\n")) {
            table.add(line);
        }
        return table;
    }

    public static ReplyTable load(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) > 0; ) {
            text.append(buffer, 0, n);
        }
        return parse(text.toString());
    }

    public static ReplyTable load(Path file) throws IOException {
        return parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /**
     * The entry that answers a request frame, or null when none does.
     */
    public synchronized Entry find(byte[] request) {
        if (request.length < 6) {
            return null;
        }
        int id = (request[4] & 0xFF) | ((request[5] & 0xFF) << 8);
        Entry best = null;
        for (Entry entry : entries) {
            if (entry.id != id || request.length < 6 + entry.prefix.length) {
                continue;
            }
            boolean match = true;
            for (int i = 0; i < entry.prefix.length; i++) {
                match &= request[6 + i] == entry.prefix[i];
            }
            if (match && (best == null || entry.prefix.length > best.prefix.length)) {
                best = entry;
            }
        }
        if (best != null && best.once) {
            entries.remove(best);
        }
        return best;
    }
}
