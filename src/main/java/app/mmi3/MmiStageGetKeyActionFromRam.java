/*
 * Reads the key-action (gesture) settings held in the device's RAM and turns them into GestureInfo
 * entries for the UI. sendRequest queues command 2571 and records it under stageName. onResponse
 * takes the bytes after the 6-byte header and hex-encodes them, and GestureStore.parse turns that
 * text into keyActions. parseKeyStruct then gives each of the four keys a display code in
 * keyActionMap. When the reply carries nothing past the header, each key gets code 209 instead.
 * Either way the list is appended to GestureStore.savedGestures, reported to the listener under
 * the agent or partner role, and the stage is marked done.
 */
package app.mmi3;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.gesture.GestureStore;
import app.listener2.MmiManager;
import app.gesture.GestureInfo;
import app.role.DeviceRole2;
import app.fota.util.HexUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MmiStageGetKeyActionFromRam extends MmiStageBase {

    /**
     * Entries parsed from the latest response. It is set to null before each parse and replaced by
     * GestureStore.parse, so the lookups below treat null the same as an empty list.
     */
    private List<GestureStore> keyActions = new ArrayList<>();
    // Key: key definition, Value: action shown for that key
    private HashMap<Byte, Integer> keyActionMap = new HashMap<>();

    public MmiStageGetKeyActionFromRam(MmiManager manager) {
        super(manager);
        stageName = "MmiStageGetKeyActionFromRam";
        commandId = 2571;
        responseType = 93;
    }

    /**
     * Linear scan that is true when any entry matches both key and action, whatever its value; a
     * null or empty list gives false.
     */
    private boolean hasKeyAction(byte key, short action) {
        if (this.keyActions == null || this.keyActions.size() == 0) {
            return false;
        }
        for (int i = 0; i < this.keyActions.size(); i++) {
            if (this.keyActions.get(i).key == key && this.keyActions.get(i).action == action)
                return true;
        }
        return false;
    }

    /**
     * Same scan, but the stored value must also match. It is used only for action 0, where the
     * action being present is not enough.
     */
    private boolean hasKeyActionValue(byte key, short action, int value) {
        if (this.keyActions == null || this.keyActions.size() == 0) {
            return false;
        }
        for (int i = 0; i < this.keyActions.size(); i++) {
            if (this.keyActions.get(i).key == key
                    && this.keyActions.get(i).action == action
                    && this.keyActions.get(i).value == value)
                return true;
        }
        return false;
    }

    /**
     * Fallback list for a device with no stored setting: one entry per key, in the order LB, RB,
     * LDT, RDT, each with code 209, the same code parseKeyStruct gives keys with no recognized
     * action.
     */
    private List<GestureInfo> createDefaultActions() {
        List<GestureInfo> gis = new ArrayList<>();
        byte[] keys = new byte[] {
                GestureStore.KEY_LB,
                GestureStore.KEY_RB,
                GestureStore.KEY_LDT,
                GestureStore.KEY_RDT,
        };
        for (byte key : keys) {
            int action = this.getActionValue(key);
            gis.add(new GestureInfo(action, 209));
        }
        return gis;
    }

    /**
     * The slot number depends on relay XOR isRoleSwitched. For example, a relay stage with no role
     * switch counts as agent, so KEY_LB gives 2; with the role switched it gives 1. Any other key
     * gives -1.
     */
    private int getActionValue(byte key) {
        // Return action value depending on the role of the device
        boolean agent = this.relay ^ MmiStageBase.isRoleSwitched;
        if (key == GestureStore.KEY_LB)  return agent ? 2 : 1;
        if (key == GestureStore.KEY_RB)  return agent ? 4 : 3;
        if (key == GestureStore.KEY_LDT)  return agent ? 6 : 5;
        if (key == GestureStore.KEY_RDT)  return agent ? 8 : 7;
        return -1;
    }

    /**
     * The input is uppercased before parsing. The map is rebuilt and one GestureInfo is emitted
     * per entry, in HashMap iteration order rather than the fixed key order.
     */
    private List<GestureInfo> parseKeyActions(String gestureString) {
        logger.d(this.stageName, "gesture setting string: " + gestureString);
        List<GestureInfo> uiActions = new ArrayList<>();
        keyActions = GestureStore.parse(gestureString.toUpperCase());
        logger.d(this.stageName, "parseKeyStruct().");
        this.parseKeyStruct();
        if (this.keyActionMap == null || this.keyActionMap.size() == 0) {
            // Nothing to show
            return uiActions;
        }
        for (Map.Entry<Byte, Integer> entry : this.keyActionMap.entrySet()) {
            byte key = entry.getKey();
            int action = this.getActionValue(key);
            uiActions.add(new GestureInfo(action, entry.getValue()));
        }
        return uiActions;
    }

    /**
     * For each key, the action codes are checked in a fixed order and each match overwrites the
     * last, so the last recognized action wins. For example, a key holding both action 10 and
     * action 97 ends with code 208. Action 0 counts only when its value equals
     * GestureStore.getDefaultValue(0).
     */
    private void parseKeyStruct() {
        if (this.keyActionMap == null) {
            this.keyActionMap = new HashMap<>();
        }
        this.keyActionMap.clear();
        byte[] keys = {
                GestureStore.KEY_LB,
                GestureStore.KEY_RB,
                GestureStore.KEY_LDT,
                GestureStore.KEY_RDT,
        };
        for (int i = 0; i < keys.length; i++) {
            byte keyHi = keys[i];
            short keyLo;
            keyLo = (short) 0;
            if(hasKeyActionValue(keyHi, keyLo, GestureStore.getDefaultValue(keyLo)))
            {
                this.keyActionMap.put(keyHi, 0);

            }
            keyLo = (short) 10;
            if(hasKeyAction(keyHi, keyLo))
                this.keyActionMap.put(keyHi, 1);
            keyLo = (short) 11;
            if(hasKeyAction(keyHi, keyLo))
                this.keyActionMap.put(keyHi, 2);
            keyLo = (short) 148;
            if(hasKeyAction(keyHi, keyLo))
                this.keyActionMap.put(keyHi, 3);
            keyLo = (short) 139;
            if(hasKeyAction(keyHi, keyLo))
                this.keyActionMap.put(keyHi, 5);
            keyLo = (short) 90;
            if(hasKeyAction(keyHi, keyLo))
                this.keyActionMap.put(keyHi, 6);
            keyLo = (short) 91;
            if(hasKeyAction(keyHi, keyLo))
                this.keyActionMap.put(keyHi, 7);
            keyLo = (short) 189;
            if(hasKeyAction(keyHi, keyLo))
                this.keyActionMap.put(keyHi, 10);
            keyLo = (short) 83;
            if(hasKeyAction(keyHi, keyLo))
                this.keyActionMap.put(keyHi, 8);
            keyLo = (short) 51;
            if(hasKeyAction(keyHi, keyLo))
                this.keyActionMap.put(keyHi, 160);
            keyLo = (short) 97;
            if(hasKeyAction(keyHi, keyLo))
                this.keyActionMap.put(keyHi, 208);
        } // for each key

        // Keys without a recognized action get the default value
        final int SILENT = 209;
        // Keys missing after the scan are collected first and put into the map afterwards, so the
        // map is never changed while its entry iterator is in use. The Byte key is unboxed when
        // compared, so values are compared, not objects.
        List<Byte> addedKey = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            boolean toAdd = true;
            Iterator<Map.Entry<Byte, Integer>> it = this.keyActionMap.entrySet().iterator();
            while (it.hasNext()) {
                if (it.next().getKey() == keys[i]) {
                    toAdd = false;
                    break;
                }
            }
            if (toAdd) {
                addedKey.add(keys[i]);
            }
        }
        for (int i = 0; i < addedKey.size(); i++) {
            this.keyActionMap.put(addedKey.get(i), SILENT);
        } // for each added key
    }

    @Override
    public void sendRequest() {
        // No payload. Registering the command under stageName lets onResponse find it and set its
        // status.
        Command cmd = new Command((byte) 90, 2571);
        this.queue.offer(cmd);
        this.commands.put(this.stageName, cmd);
    }

    @Override
    public void onResponse(int eventId, byte[] packet, byte status, int channel) {
        logger.d(this.stageName, "MmiStageGetKeyActionFromRam " + (this.relay ? "Relay" : "") + " resp packet: " + HexUtil.toHexString(packet));

        // Replies with other event ids are ignored and leave the stage unfinished.
        if(eventId != 2571) return;
        List<GestureInfo> uiActions = null;
        // A packet of six bytes or fewer holds only the header, which is taken to mean no setting
        // is stored.
        if (packet.length <= 6) {
            logger.d(this.stageName, "It doesn't exist key action setting.");
            uiActions = createDefaultActions();
            for (GestureInfo gestureInfo : uiActions) {
                GestureStore.savedGestures.add(gestureInfo);
            }
            // The partner id is used for a relay stage and the agent id otherwise.
            this.listener.notifyListUpdated(this.relay ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId(), true, uiActions);
        } else {
            // Everything after the 6-byte header is copied. For example, a 10-byte packet yields 4
            // bytes, passed to the parser as compact hex text.
            byte[] keyActionStr = new byte[packet.length - 6];
            System.arraycopy(packet, 6, keyActionStr, 0, packet.length - 6);
            this.keyActions = null;
            uiActions = parseKeyActions(HexUtil.toHexCompact(keyActionStr));
            for (GestureInfo gestureInfo : uiActions) {
                GestureStore.savedGestures.add(gestureInfo);
            }
            this.listener.notifyListUpdated(this.relay ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId(), true, uiActions);
        }
        // Success, done and result 0 are set on both branches.
        this.commands.get(stageName).setStatus(CommandStatus.Success);
        this.done = true;
        this.result = 0;
    }
}
