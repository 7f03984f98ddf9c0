/*
 * Reads the key map stored under NV key 0xF2D6 and rebuilds from it one gesture per key pair. It
 * rebuilds them by asking MmiStageSetKeyMap which records each candidate action would write and
 * checking whether all of them are present. The gestures are appended to
 * GestureStore.savedGestures and passed to the listeners with the agent's or partner's role id.
 * The relayed subclass runs the same parsing for the partner.
 */
package app.mmi;

import app.fota.util.HexUtil;
import app.gesture.CommandTemplate;
import app.gesture.GestureInfo;
import app.gesture.GestureStore;
import app.mmi.listener.MmiListenerMgr;
import app.mmi.listener.MmiManager;
import app.packet2.Command;
import app.packet2.CommandStatus;
import app.role.DeviceRole2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the key map that MmiStageSetKeyMap writes (NV 0xF2D6) and turns it into one gesture per
 * key pair, of this side's parity; ShareModeStopStage reads the partner's. The gestures are added
 * to the saved list and go to the listeners.
 */
public class ShareModeOnStage extends MmiStage {
    /** The actions MmiStageSetKeyMap writes, in its order. */
    private static final int[] ACTIONS = {0, 1, 2, 3, 5, 6, 7, 8, 10, 0xA0, 0xA1, 0xA2, 0xA3, 0xA4, 0xA5,
            0xA6, 0xA7, 0xA8, 0xA9, 0xAA, 0xD0, 0xD2, 0xD3};

    public ShareModeOnStage(MmiManager host) {
        super(host);
        name = "MmiStageGetKeyMap";
        cmdId = 0x0A00;
        rspId = 0x5B;
    }

    @Override
    public void sendStage() {
        byte[] key = HexUtil.shortToBytesLE((short) 0xF2D6);
        byte[] length = HexUtil.shortToBytesLE((short) 100);
        Command command = new Command((byte) 0x5A, 0x0A00, new byte[]{key[0], key[1], length[0], length[1]});
        if (relay) {
            command = toRelayCommand(command);
        }
        queue.offer(command);
        commands.put(name, command);
    }

    @Override
    public void onResponse(int cmdId, byte[] packet, byte status, int type) {
        log.d(name, "resp packet: " + HexUtil.toHexString(packet));
        if (cmdId != 0x0A00 || packet.length < 8) {
            // Replies for another command, or shorter than the 8-byte header, are dropped without
            // changing the status.
            return;
        }
        // Bytes 6..7 are the length of the map that follows; an empty map reads as no actions.
        byte[] body = new byte[packet.length - 8];
        System.arraycopy(packet, 8, body, 0, body.length);
        List<GestureInfo> gestures = toGestures(HexUtil.toHexCompact(body).toUpperCase());
        // Appended, not replaced: each successful read adds its five gestures again.
        GestureStore.savedGestures.addAll(gestures);
        MmiListenerMgr.getInstance().notifyPartnerList((relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(),
                true, gestures);
        commands.get(name).setStatus(CommandStatus.Success);
        done = true;
        state = 0;
    }

    /**
     * For each key pair, the last action whose records (as MmiStageSetKeyMap writes them) are all
     * in the map; 0xD1 (none) where no action's are. The agent holds the even gestures when it is
     * on the right, the partner the others.
     */
    private List<GestureInfo> toGestures(String keyMap) {
        Set<String> records = recordKeys(keyMap);
        MmiStageSetKeyMap writer = new MmiStageSetKeyMap(host);
        // Example: with agentTakesEven true, the agent (relay false) gets even ids, and the
        // partner (relay true) gets odd ones.
        boolean even = agentTakesEven != relay;
        List<GestureInfo> gestures = new ArrayList<>();
        // Five pairs. buildEntry always gets the even key id (2, 4, …, 10). The gesture id is that
        // id, or the one below it for the odd side.
        for (int pair = 1; pair <= 5; pair++) {
            int action = 0xD1;
            // Later candidates overwrite earlier matches. If the records of both 0x00 and 0xA0 are
            // present, 0xA0 wins.
            for (int candidate : ACTIONS) {
                String entry = writer.buildEntry(pair * 2, candidate);
                // Empty entries are skipped, since an empty record set would be contained in any
                // map and would always match.
                if (!entry.isEmpty() && records.containsAll(recordKeys(entry))) {
                    action = candidate;
                }
            }
            gestures.add(new GestureInfo(even ? pair * 2 : pair * 2 - 1, action));
        }
        return gestures;
    }

    /** Key type and action code of each record. */
    private static Set<String> recordKeys(String hex) {
        Set<String> keys = new HashSet<>();
        // Records are compared only by key type and key code, and repeated records collapse into
        // one set entry.
        for (CommandTemplate record : CommandTemplate.parseSettings(hex)) {
            keys.add(record.keyType + ":" + record.keyCode);
        }
        return keys;
    }
}
