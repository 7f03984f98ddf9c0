/*
 * Builds and parses four-byte key-map records as eight hex digits, and holds two shared static
 * gesture lists. A record cannot change once built. build writes the action code low byte first
 * and parseSettings reads it back the same way, so parsing built text gives back the same fields.
 * The many byte constants are aliases: several names share one value per key type.
 */
package app.gesture;

import java.util.ArrayList;
import java.util.List;

/**
 * One key-action record of a key map as the devices store it, and the gesture lists the controls
 * and the key-map stages share.
 * <p>
 * A record is four bytes, written as hex text: the key type, the action code (little-endian) and
 * the action's value. The key types name a pair of gesture slots (1/2 .. 9/10) or a part of a
 * multi-record action; each has one name per stack that uses it.
 */
public class CommandTemplate {
    /** Gesture slots 1/2. */
    public static final byte KEY_TYPE_1_2 = 0x01, KEY_TYPE_I = 0x01, KEY_PAIR_1_2 = 0x01, KEY_1_2 = 0x01, KEY_LB = 0x01;
    /** Gesture slots 3/4. */
    public static final byte KEY_TYPE_3_4 = 0x02, KEY_TYPE_J = 0x02, KEY_PAIR_3_4 = 0x02, KEY_3_4 = 0x02, KEY_RB = 0x02;
    /** Gesture slots 5/6. */
    public static final byte KEY_TYPE_5_6 = 0x03, KEY_TYPE_M = 0x03, KEY_PAIR_5_6 = 0x03, KEY_5_6 = 0x03, KEY_LDT = 0x03;
    /** Gesture slots 7/8. */
    public static final byte KEY_TYPE_7_8 = 0x04, KEY_TYPE_K = 0x04, KEY_PAIR_7_8 = 0x04, KEY_7_8 = 0x04, KEY_RDT = 0x04;
    /** Gesture slots 9/10. */
    public static final byte KEY_TYPE_9_10 = 0x05, KEY_TYPE_V = 0x05, KEY_PAIR_9_10 = 0x05;
    /** The record that leads a multi-record action on slots 5/6. */
    public static final byte LEAD_TYPE_5_6 = 0x06, KEY_TYPE_S = 0x06, KEY_LEAD = 0x06;
    /** The record that ends a multi-record action on slots 5/6. */
    public static final byte END_TYPE_5_6 = 0x07, KEY_TYPE_N = 0x07, KEY_TAIL = 0x07;
    /** The second record of a multi-record action on slots 9/10. */
    public static final byte PEER_TYPE_9_10 = 0x08, KEY_TYPE_W = 0x08, KEY_PAIR_9_10_MATE = 0x08;
    /** The other lead record of a multi-record action on slots 5/6. */
    public static final byte ALT_LEAD_TYPE_5_6 = 0x09, KEY_TYPE_L = 0x09, KEY_ALT_LEAD = 0x09;
    /** The record that follows the other lead record. */
    public static final byte EXTRA_TAIL_TYPE = 0x0A, KEY_TYPE_H = 0x0A, KEY_ALT_FOLLOW = 0x0A;
    /** The suffix record that some actions add once to the whole map. */
    public static final byte EXTRA_HEAD_TYPE = 0x0B, KEY_SUFFIX = 0x0B;
    /** The filler record of a map with no action on this side. */
    public static final byte EMPTY_TYPE = 0x00, KEY_EMPTY = 0x00, DEFAULT_GESTURE = 0x00;

    /** The gestures read from the earbuds; the controls read it. */
    public static List<GestureInfo> savedGestures = new ArrayList<>();
    /** The gestures to write; the controls set it, the key-map writes read it. */
    public static List<GestureInfo> pendingGestures = new ArrayList<>();

    /**
     * key repeats keyType and action repeats keyCode, so each pair of names always holds the same
     * value.
     */
    public final byte keyType;
    public final byte key;
    public final short keyCode;
    public final short action;
    public final int value;

    public CommandTemplate(byte keyType, short keyCode) {
        // keyCode is passed on, but getDefaultValue does not read it, so every record built here
        // carries value 1.
        this(keyType, keyCode, getDefaultValue(keyCode));
    }

    public CommandTemplate(byte keyType, short keyCode, int value) {
        this.keyType = keyType;
        this.key = keyType;
        this.keyCode = keyCode;
        this.action = keyCode;
        this.value = value;
    }

    /**
     * The value a record carries when none is given: 1. The empty filler carries 0, which sets it
     * apart from a record of action code 0.
     */
    public static int getDefaultValue(short keyCode) {
        return 1;
    }

    /**
     * The record as eight hex digits.
     */
    public String build() {
        // Only the low byte of value is written, so values above 0xFF lose their upper bits.
        // keyType 0x01, keyCode 0x0102 and value 1 give "01020101".
        return String.format("%02X%02X%02X%02X", keyType & 0xFF, keyCode & 0xFF, (keyCode >> 8) & 0xFF, value & 0xFF);
    }

    public String toHex() {
        return build();
    }

    public String toText() {
        return build();
    }

    /**
     * The records of a key map given as hex text; an incomplete record at the end is dropped.
     */
    public static List<CommandTemplate> parseSettings(String hex) {
        List<CommandTemplate> records = new ArrayList<>();
        // Steps eight digits at a time, so 20 digits give two records and the last four digits are
        // dropped; non-hex text throws NumberFormatException.
        for (int i = 0; i + 8 <= hex.length(); i += 8) {
            // Digits 2..5 are swapped back into high-first order before parsing: "01020101" gives
            // keyType 0x01, keyCode 0x0102 and value 1. A key type above 0x7F becomes a negative
            // byte.
            records.add(new CommandTemplate((byte) Integer.parseInt(hex.substring(i, i + 2), 16),
                    (short) Integer.parseInt(hex.substring(i + 4, i + 6) + hex.substring(i + 2, i + 4), 16),
                    Integer.parseInt(hex.substring(i + 6, i + 8), 16)));
        }
        return records;
    }
}
