/*
 * Reads the key-action configuration with identifier 0xF2E7 and turns it into one GestureInfo per
 * key type for listeners. If the reply length is zero, handleResponse builds a default list.
 * Otherwise it hex-encodes the reply body, parses it into keyStructs through
 * CommandTemplate.parseSettings, and runs buildKeyMap to give each key type an action code. Each
 * GestureInfo pairs a gesture code from resolveKeyCode, which depends on relay and swapSides, with
 * that action code. The results are appended to CommandTemplate.savedGestures and reported under
 * AGENT, or under PARTNER when relay is set.
 */
package app.mmi2;

import app.fota.util.HexUtil;
import app.listener.MmiStageManager;
import app.role.DeviceRole2;
import app.packet2.Command;
import app.packet2.CommandStatus;
import app.gesture.GestureInfo;
import app.gesture.CommandTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetKeyMap extends BaseStage {
    /**
     * Holds the parsed entries from the latest reply. hasKeyAction treats null or an empty list as
     * having no matches.
     */
    private List<CommandTemplate> keyStructs = new ArrayList<>();
    /**
     * Maps each key type to its action code, and each buildKeyMap call clears and refills it.
     */
    private HashMap<Byte, Integer> keyMap = new HashMap<>();

    public GetKeyMap(MmiStageManager stageManager) {
        super(stageManager);

        this.tag = "MmiStageGetKeyMap";
        this.cmdType = 0x0a00;
        this.packetFlag = 0x5B;
    }

    /**
     * Scans keyStructs linearly for an entry that has both this key type and this key code.
     * buildKeyMap makes dozens of these calls for each reply.
     */
    private boolean hasKeyAction(byte keyType, short keyCode) {
        if ((keyStructs == null) || (keyStructs.size() == 0)) {
            return false;
        }

        for (int i = 0; i < keyStructs.size(); i++) {
            if ((keyStructs.get(i).keyType == keyType) && (keyStructs.get(i).keyCode == keyCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used when the device reports no settings. Each of the types I, J, M, K and V, in that order,
     * gets action 0xD1, the same value buildKeyMap gives to unmatched types.
     */
    private List<GestureInfo> buildDefaultKeyList() {
        List<GestureInfo> result = new ArrayList<>();

        byte[] keyTypes = new byte[] {CommandTemplate.KEY_TYPE_I, CommandTemplate.KEY_TYPE_J, CommandTemplate.KEY_TYPE_M,
                CommandTemplate.KEY_TYPE_K, CommandTemplate.KEY_TYPE_V};

        for (byte b : keyTypes) {
            GestureInfo gi = new GestureInfo(resolveKeyCode(b), 0xD1);
            result.add(gi);
        }
        return result;
    }

    /**
     * Maps a key type to a gesture code from 1 to 10, choosing a second code when the sides are
     * swapped. Any other key type gives -1.
     */
    private int resolveKeyCode(byte key) {
        final int single = 1;
        final int singleR = 2;
        final int singleL = 3;
        final int singleRL = 4;
        final int doubleL = 5;
        final int doubleR = 6;
        final int doubleRL = 7;
        final int tripleL = 8;
        final int tripleR = 9;
        final int tripleRL = 10;

        // relay inverts swapSides, so a relay stage with swapSides false behaves like a direct
        // stage with swapSides true. For example, KEY_TYPE_I then yields 2 instead of 1.
        boolean isSwap = relay ? !swapSides : swapSides;
        if (key == CommandTemplate.KEY_TYPE_I) {
            return isSwap ? singleR : single;
        }
        if (key == CommandTemplate.KEY_TYPE_J) {
            return isSwap ? singleRL : singleL;
        }
        // KEY_TYPE_L resolves to the same codes as KEY_TYPE_M, and the cross-type rules that test
        // L store their result under M.
        if (key == CommandTemplate.KEY_TYPE_M || key == CommandTemplate.KEY_TYPE_L) {
            return isSwap ? doubleR : doubleL;
        }
        if (key == CommandTemplate.KEY_TYPE_K) {
            return isSwap ? tripleL : doubleRL;
        }
        if (key == CommandTemplate.KEY_TYPE_V) {
            return isSwap ? tripleRL : tripleR;
        }
        return -1;
    }

    /**
     * The settings text is upper-cased before parsing, and the result replaces keyStructs, which
     * buildKeyMap reads next.
     */
    private List<GestureInfo> parseGestureSetting(String keySettings) {
        logger.d(tag, "gesture setting string: " + keySettings);
        List<GestureInfo> result = new ArrayList<>();
        keyStructs = CommandTemplate.parseSettings(keySettings.toUpperCase());
        logger.d(tag, "parseKeyStruct().");

        buildKeyMap();

        if ((keyMap == null) || (keyMap.size() == 0)) {
            return result;
        }

        // Entries come out in HashMap iteration order rather than the I, J, M, K, V order, so this
        // list can be ordered differently from the default list.
        for (Map.Entry<Byte, Integer> entry : keyMap.entrySet()) {
            GestureInfo gi = new GestureInfo(resolveKeyCode(entry.getKey()), entry.getValue());
            result.add(gi);
        }
        return result;
    }

    /**
     * Assigns an action code to each key type from the parsed entries. Within one key type the
     * checks run in sequence and each match overwrites the earlier one, so the last matching code
     * wins. For example, a type that has both 0x0a and 0x92 ends with 0xa, not 1. The cross-type
     * rules after the loop then override what the loop stored.
     */
    private void buildKeyMap() {
        if (keyMap == null) {
            keyMap = new HashMap<>();
        }

        keyMap.clear();

        byte[] keyTypes = new byte[] {CommandTemplate.KEY_TYPE_I, CommandTemplate.KEY_TYPE_J, CommandTemplate.KEY_TYPE_M,
                CommandTemplate.KEY_TYPE_K, CommandTemplate.KEY_TYPE_V};

        for (int i = 0; i < keyTypes.length; i++) {
            if (hasKeyAction(keyTypes[i], (short) 0)) {
                keyMap.put(keyTypes[i], Integer.valueOf(0));
            }
            if ((hasKeyAction(keyTypes[i], (short) 0x0a))) {
                keyMap.put(keyTypes[i], 1);
            }
            if ((hasKeyAction(keyTypes[i], (short) 0x0b))) {
                keyMap.put(keyTypes[i], 2);
            }

            if (hasKeyAction(keyTypes[i], (short) 0x91)) {
                keyMap.put(keyTypes[i], 3);
            }

            if (hasKeyAction(keyTypes[i], (short) 0x90)) {
                keyMap.put(keyTypes[i], Integer.valueOf(0x5));
            }

            if ((hasKeyAction(keyTypes[i], (short) 0x5a))) {
                keyMap.put(keyTypes[i], Integer.valueOf(0x6));
            }

            if ((hasKeyAction(keyTypes[i], (short) 0x5b))) {
                keyMap.put(keyTypes[i], 7);
            }

            // Action 8 requires both 0x53 and 0x55 on the same key type. Either code alone assigns
            // nothing.
            if (hasKeyAction(keyTypes[i], (short) 0x53) && hasKeyAction(keyTypes[i], (short) 0x55)) {
                keyMap.put(keyTypes[i], Integer.valueOf(0x8));
            }

            if (hasKeyAction(keyTypes[i], (short) 0x92)) {
                keyMap.put(keyTypes[i], 0xa);
            }

            if (hasKeyAction(keyTypes[i], (short) 0x20)) {
                keyMap.put(keyTypes[i], Integer.valueOf(0xA0));
            }

            if (hasKeyAction(keyTypes[i], (short) 0x113)) {
                keyMap.put(keyTypes[i], 0xD0);
            }

            if (hasKeyAction(keyTypes[i], (short) 0x130)) {
                keyMap.put(keyTypes[i], 0xD2);
            }

            if (hasKeyAction(keyTypes[i], (short) 0x131)) {
                keyMap.put(keyTypes[i], 0xD3);
            }
        }

        // actions that depend on key codes across several key types
        if (hasKeyAction(CommandTemplate.KEY_TYPE_S, (short) 0x21) &&
                hasKeyAction(CommandTemplate.KEY_TYPE_M, (short) 0x22) &&
                hasKeyAction(CommandTemplate.KEY_TYPE_N, (short) 0x18)) {
            // The rules from here on run after the loop, so they replace what it stored for M, V,
            // K or J. When several rules match the same type, the last one wins, so M ends with
            // 0xA5 over 161 if both S-based rules match.
            keyMap.put(CommandTemplate.KEY_TYPE_M, 161);
        }

        if (hasKeyAction(CommandTemplate.KEY_TYPE_W, (short) 0x21) &&
                hasKeyAction(CommandTemplate.KEY_TYPE_V, (short) 0x22)) {
            keyMap.put(CommandTemplate.KEY_TYPE_V, 161);
        }

        // The K and J rules test their own type. Rules that test L, S, H or N store their result
        // under M, and rules that test W store under V.
        if (hasKeyAction(CommandTemplate.KEY_TYPE_K, (short) 0x104)) {
            keyMap.put(CommandTemplate.KEY_TYPE_K, Integer.valueOf(0xA2));
        }

        if (hasKeyAction(CommandTemplate.KEY_TYPE_J, (short) 0x102)) {
            keyMap.put(CommandTemplate.KEY_TYPE_J, Integer.valueOf(0xA3));
        }

        // Here N must carry code 0, while the S-based rules for M require N to carry 0x18.
        if (hasKeyAction(CommandTemplate.KEY_TYPE_L, (short) 0x103) &&
                hasKeyAction(CommandTemplate.KEY_TYPE_N, (short) 0)) {
            keyMap.put(CommandTemplate.KEY_TYPE_M, Integer.valueOf(0xA4));
        }

        if (hasKeyAction(CommandTemplate.KEY_TYPE_V, (short) 0x103)) {
            keyMap.put(CommandTemplate.KEY_TYPE_V, Integer.valueOf(0xA4));
        }

        if (hasKeyAction(CommandTemplate.KEY_TYPE_S, (short) 0x105) &&
                hasKeyAction(CommandTemplate.KEY_TYPE_M, (short) 0x106) &&
                hasKeyAction(CommandTemplate.KEY_TYPE_N, (short) 0x18)) {
            keyMap.put(CommandTemplate.KEY_TYPE_M, Integer.valueOf(0xA5));
        }

        if (hasKeyAction(CommandTemplate.KEY_TYPE_W, (short) 0x105) &&
                hasKeyAction(CommandTemplate.KEY_TYPE_V, (short) 0x106)) {
            keyMap.put(CommandTemplate.KEY_TYPE_V, Integer.valueOf(0xA5));
        }

        if (hasKeyAction(CommandTemplate.KEY_TYPE_L, (short) 0x11A) &&
                hasKeyAction(CommandTemplate.KEY_TYPE_H, (short) 0x11B) &&
                hasKeyAction(CommandTemplate.KEY_TYPE_N, (short) 0)) {
            keyMap.put(CommandTemplate.KEY_TYPE_M, Integer.valueOf(0xA6));
        }

        if (hasKeyAction(CommandTemplate.KEY_TYPE_V, (short) 0x11A) &&
                hasKeyAction(CommandTemplate.KEY_TYPE_W, (short) 0x11B)) {
            keyMap.put(CommandTemplate.KEY_TYPE_V, Integer.valueOf(0xA6));
        }

        if (hasKeyAction(CommandTemplate.KEY_TYPE_S, (short) 0x120) &&
                hasKeyAction(CommandTemplate.KEY_TYPE_M, (short) 0x121) &&
                hasKeyAction(CommandTemplate.KEY_TYPE_N, (short) 0x18)) {
            keyMap.put(CommandTemplate.KEY_TYPE_M, Integer.valueOf(0xA7));
        }

        if (hasKeyAction(CommandTemplate.KEY_TYPE_W, (short) 0x120) &&
                hasKeyAction(CommandTemplate.KEY_TYPE_V, (short) 0x121)) {
            keyMap.put(CommandTemplate.KEY_TYPE_V, Integer.valueOf(0xA7));
        }

        if (hasKeyAction(CommandTemplate.KEY_TYPE_L, (short) 0x123) &&
                hasKeyAction(CommandTemplate.KEY_TYPE_H, (short) 0x124) &&
                hasKeyAction(CommandTemplate.KEY_TYPE_N, (short) 0)) {
            keyMap.put(CommandTemplate.KEY_TYPE_M, Integer.valueOf(0xA8));
        }

        if (hasKeyAction(CommandTemplate.KEY_TYPE_V, (short) 0x123) &&
                hasKeyAction(CommandTemplate.KEY_TYPE_W, (short) 0x124)) {
            keyMap.put(CommandTemplate.KEY_TYPE_V, Integer.valueOf(0xA8));
        }

        if (hasKeyAction(CommandTemplate.KEY_TYPE_S, (short) 0x10F) &&
                hasKeyAction(CommandTemplate.KEY_TYPE_M, (short) 0x110) &&
                hasKeyAction(CommandTemplate.KEY_TYPE_N, (short) 0x18)) {
            keyMap.put(CommandTemplate.KEY_TYPE_M, Integer.valueOf(0xA9));
        }

        if (hasKeyAction(CommandTemplate.KEY_TYPE_W, (short) 0x10F) &&
                hasKeyAction(CommandTemplate.KEY_TYPE_V, (short) 0x110)) {
            keyMap.put(CommandTemplate.KEY_TYPE_V, Integer.valueOf(0xA9));
        }

        // Unlike the other L-based rules for M, this one does not check N.
        if (hasKeyAction(CommandTemplate.KEY_TYPE_L, (short) 0x115) &&
                hasKeyAction(CommandTemplate.KEY_TYPE_H, (short) 0x116)) {
            keyMap.put(CommandTemplate.KEY_TYPE_M, Integer.valueOf(0xAA));
        }

        if (hasKeyAction(CommandTemplate.KEY_TYPE_V, (short) 0x115) &&
                hasKeyAction(CommandTemplate.KEY_TYPE_W, (short) 0x116)) {
            keyMap.put(CommandTemplate.KEY_TYPE_V, Integer.valueOf(0xAA));
        }

        // key types without any matched action get 0xD1
        List<Byte> unmatchedKeyTypes = new ArrayList<>();
        // Each of the five key types that the rules above left out receives 0xD1, so after this
        // step keyMap holds exactly those five entries.
        for (int i = 0; i < keyTypes.length; i++) {
            boolean found = false;
            for (Map.Entry<Byte, Integer> entry : keyMap.entrySet()) {
                // entry.getKey() is unboxed for this comparison, so byte values are compared
                // rather than Byte object identity.
                if (entry.getKey() == keyTypes[i]) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                unmatchedKeyTypes.add(keyTypes[i]);
            }
        }

        for (int i = 0; i < unmatchedKeyTypes.size(); i++) {
            keyMap.put(unmatchedKeyTypes.get(i), Integer.valueOf(0xD1));
        }
    }

    @Override
    public void queueCommand() {

        // The data is the 0xF2E7 identifier followed by a timeout value of 100, each converted to
        // two bytes with shortToBytesLE.
        byte[] cmdId = HexUtil.shortToBytesLE((short) 0xF2E7);
        byte[] timeout = HexUtil.shortToBytesLE((short) 100);

        byte[] data = new byte[4];
        data[0] = cmdId[0];
        data[1] = cmdId[1];
        data[2] = timeout[0];
        data[3] = timeout[1];

        // The command type is fixed at 0x0a00 rather than read from cmdType, which the relay
        // subclass changes.
        Command cmd = new Command((byte) 0x5A, 0x0a00, data);
        commandQueue.offer(cmd);
        shakePackets.put(tag, cmd);
    }

    @Override
    public void handleResponse(int packetTag, byte[] payload, byte status, int cmdType) {
        logger.d(tag, "MmiStageGetKeyMap " + (relay ? "Relay" : "") + " resp packet: " + HexUtil.toHexString(payload));

        // Replies under any other packet tag are ignored, and the command status is left unset.
        if (packetTag != 0x0a00) {
            return;
        }

        if (payload.length < 8) {
            return;
        }

        // Bytes 6 and 7 give the body length, and the body starts at offset 8. The parsed path
        // uses every byte from offset 8 to the end, not just respLength bytes.
        short respLength = HexUtil.bytesToShort(payload[7], payload[6]);
        logger.d(tag, "MmiStageGetKeyMap resp length: " + respLength);

        List<GestureInfo> keyList = null;
        // A zero length means the device holds no key settings, so the default list is reported
        // instead.
        if (respLength == 0) {
            logger.d(tag, "It doesn't exist key action setting.");
            keyList = buildDefaultKeyList();

            for (GestureInfo gi : keyList) {
                // Results are appended to the shared saved list, which is never cleared here,
                // so repeated calls accumulate entries.
                CommandTemplate.savedGestures.add(gi);
            }
            listenerManager.notifyListChanged(relay ? DeviceRole2.PARTNER.getId() :
                    DeviceRole2.AGENT.getId(), true, keyList);
        } else {
            final int prefixLength = 8;
            byte[] nameBytes = new byte[payload.length - prefixLength];
            System.arraycopy(payload, prefixLength, nameBytes, 0, nameBytes.length);

            keyStructs = null;
            // The body becomes compact hex text, which parseGestureSetting upper-cases and hands
            // to CommandTemplate.parseSettings.
            String settingString = HexUtil.toHexCompact(nameBytes);
            keyList = parseGestureSetting(settingString);
            for (GestureInfo gi : keyList) {
                CommandTemplate.savedGestures.add(gi);
            }
            listenerManager.notifyListChanged(relay ? DeviceRole2.PARTNER.getId() :
                    DeviceRole2.AGENT.getId(), true, keyList);
        }

        // The command is marked Success after any reply that passes the tag and length checks,
        // whether it took the default path or the parsed path.
        Command cmd = shakePackets.get(tag);
        cmd.setStatus(CommandStatus.Success);

        this.success = true;
        this.status = 0;
    }
}
