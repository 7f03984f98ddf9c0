/*
 * Builds and queues the command that writes a gesture key map to a device, and records the result
 * when the reply arrives. sendStage reads the shared GestureStore.pendingGestures list.
 * buildPayload keeps only the gestures whose group parity belongs to this side, and buildEntry
 * turns each kept gesture into one or more hex entries. The joined hex becomes bytes behind two
 * fixed header bytes, and the command is both queued and stored in commands under the stage name
 * so onResponse can mark it Success or NotSend. hasSuffix is shared state between buildPayload and
 * buildEntry during one build.
 */
package app.mmi;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota.util.HexUtil;
import app.gesture.GestureStore;
import app.gesture.GestureInfo;
import app.mmi.listener.MmiManager;
import app.role.DeviceRole2;
import java.util.List;

public class MmiStageSetKeyMap extends MmiStage {
    /**
     * Last payload built by sendStage, without the two header bytes; the relay subclass writes it
     * too.
     */
    protected byte[] keyBytes;
    /**
     * Set by buildEntry when an entry needs the trailing suffix entries; buildPayload resets it
     * before each build and reads it after the loop.
     */
    private boolean hasSuffix = false;

    public MmiStageSetKeyMap(MmiManager host) {
        super(host);
        name = "MmiStageSetKeyMap";
        cmdId = 2561;
        rspId = 91;
    }

    @Override
    public void onResponse(int cmdId, byte[] packet, byte status, int length) {
        Command command;
        log.d(name, "MmiStageSetKeyMap " + ((this.relay == true) ? "Relay" : "") +
                  " resp packet: " + HexUtil.toHexString(packet));
        // The parameter cmdId shadows the field, so this matches the literal 2561 whatever the
        // field holds; any other id is ignored.
        switch (cmdId) {
        case 2561:
            command = commands.get(name);
            // The status is reported under the partner id for relay stages and the agent id
            // otherwise, before the stored command is updated.
            host.reportStatus((relay) ? DeviceRole2.PARTNER.getId() :
                            DeviceRole2.AGENT.getId(), status);
            // Only status 0 counts as success; it marks the stage done and resets state to 0.
            if (status == 0) {
                command.setStatus(CommandStatus.Success);
                done = true;
                state = 0;
            } else {
                // Any nonzero status leaves done unchanged and marks the stored command NotSend.
                command.setStatus(CommandStatus.NotSend);
            }
            break;
        }
    }

    // Key type for each pair of gestures
    private byte keyTypeOf(int g) {
        // Consecutive groups share a type, e.g. 7 and 8 both give KEY_PAIR_7_8; groups outside 1
        // to 10 give -1, which buildEntry passes on as the key type.
        switch (g) {
        case 1:
        case 2:
            return GestureStore.KEY_PAIR_1_2;
        case 3:
        case 4:
            return GestureStore.KEY_PAIR_3_4;
        case 5:
        case 6:
            return GestureStore.KEY_PAIR_5_6;
        case 7:
        case 8:
            return GestureStore.KEY_PAIR_7_8;
        case 9:
        case 10:
            return GestureStore.KEY_PAIR_9_10;
        default:
            return -1;
        }
    }


    @Override
    public void sendStage() {
        // The list is static and shared, so its contents at the moment of sending decide the
        // payload.
        List<GestureInfo> keys = GestureStore.pendingGestures;

        keyBytes = buildPayload(keys);
        // Two header bytes precede the payload: a 4-byte payload gives a 6-byte packet with the
        // payload at offsets 2 to 5.
        byte[] sendPacket = new byte[keyBytes.length + 2];

        sendPacket[0] = -42;
        sendPacket[1] = -14;
        System.arraycopy(keyBytes, 0, sendPacket, 2, keyBytes.length);

        Command command = new Command((byte) 90, cmdId,
                                      sendPacket);
        // The command is both queued and kept under the stage name; onResponse looks it up by that
        // name, so a later send replaces the earlier entry.
        queue.offer(command);
        commands.put(name, command);
    }

    protected byte[] buildPayload(List<GestureInfo> keys) {
        String keyMap;
        // Reset here because buildEntry only ever sets it to true; without this, a suffix request
        // from an earlier build would carry over.
        hasSuffix = false;
        keyMap = "";
        // Gestures are encoded in list order, each adding zero or more entries.
        for (int i = 0; i < keys.size(); i++) {
            GestureInfo gesture = keys.get(i);
            // The agent gets even groups when agentTakesEven is set, else odd ones; e.g. with
            // groups 1 to 4 and agentTakesEven true, only 2 and 4 are encoded. Java's % gives -1
            // for negative odd groups, so those pass neither parity test.
            if (relay == false) {//send to agent
                if ((agentTakesEven &&
                     (gesture.getGroup() % 2 == 0)) ||
                    ((!agentTakesEven &&
                      (gesture.getGroup() % 2 == 1)))) {
                    keyMap += buildEntry(gesture.getGroup(), gesture.getIndex());
                }
            } else { //send to agent relay
                // The relay side takes the opposite parity, so the two sides split the groups; in
                // the same example, 1 and 3 are encoded here.
                if ((agentTakesEven &&
                     (gesture.getGroup() % 2 == 1)) ||
                    ((!agentTakesEven &&
                      (gesture.getGroup() % 2 == 0)))) {
                    keyMap += buildEntry(gesture.getGroup(), gesture.getIndex());
                }
            }
        }
        // The two suffix entries are appended once, after every gesture entry, however many
        // gestures asked for them.
        if(hasSuffix) {
            keyMap += new GestureStore(GestureStore.KEY_SUFFIX, (short)0x100).toHex();
            keyMap += new GestureStore(GestureStore.KEY_ALT_FOLLOW, (short)0x101).toHex();
        }
        // When no gesture matched or none produced an entry, a single KEY_EMPTY entry is sent so
        // the payload is not empty.
        if (keyMap.isEmpty()) {
            keyMap += new GestureStore(GestureStore.KEY_EMPTY, (short)0,0).toHex();
        }
        return HexUtil.hexToBytes(keyMap);
    }

    // Hex key-map entries for one gesture action; some actions also require the suffix entries
    protected String buildEntry(int group, int index) {
        // Returns the hex of all entries for one gesture, or an empty string for an index with no
        // case; most cases emit one entry under the group's pair type, e.g. group 3 with index 2
        // gives a single KEY_PAIR_3_4 entry with value 0x0b.
        byte g = keyTypeOf(group);
        String payload = "";
        switch (index) {
        case 0:
            payload += new GestureStore(g, (short)0x00).toHex();
            break;
        case 1:
            payload += new GestureStore(g, (short)0x0a).toHex();
            break;
        case 2:
            payload += new GestureStore(g, (short)0x0b).toHex();
            break;
        case 3:
            payload += new GestureStore(g, (short)0x91).toHex();
            break;
        case 5:
            payload += new GestureStore(g, (short)0x90).toHex();
            break;
        case 6:
            payload += new GestureStore(g, (short)0x5a).toHex();
            break;
        case 7:
            payload += new GestureStore(g, (short)0x5b).toHex();
            break;
        // Index 8 is the only single-type case that emits two entries under the same key type.
        case 8:
            payload += new GestureStore(g, (short)0x53).toHex();
            payload += new GestureStore(g, (short)0x55).toHex();
            break;
        case 10:
            payload += new GestureStore(g, (short)0x92).toHex();
            break;
        case 0xa0:
            payload += new GestureStore(g, (short)0x20).toHex();
            break;
        // For 0xa1 and 0xa5 to 0xaa, only groups in the 5/6 and 9/10 pairs produce entries; any
        // other group breaks out with an empty string. Pair 9/10 emits two entries with
        // consecutive values under its own type and its mate; here and in 0xa5, 0xa7 and 0xa9 the
        // mate comes first, and pair 5/6 emits KEY_LEAD, KEY_PAIR_5_6 and a KEY_TAIL of 0x18.
        case 0xa1:
            if(g == GestureStore.KEY_PAIR_5_6){
                payload += new GestureStore(GestureStore.KEY_LEAD, (short)0x21).toHex();
                payload += new GestureStore(GestureStore.KEY_PAIR_5_6, (short)0x22).toHex();
                payload += new GestureStore(GestureStore.KEY_TAIL, (short)0x18).toHex();
                return payload;
            }
            if(g == GestureStore.KEY_PAIR_9_10){
                payload += new GestureStore(GestureStore.KEY_PAIR_9_10_MATE, (short)0x21).toHex();
                payload += new GestureStore(GestureStore.KEY_PAIR_9_10, (short)0x22).toHex();
                return payload;
            }
            break;
        // In 0xa6, 0xa8 and 0xaa the 9/10 order is reversed, KEY_PAIR_9_10 before its mate, and
        // pair 5/6 uses KEY_ALT_LEAD and KEY_ALT_FOLLOW with a KEY_TAIL of 0.
        case 0xa6:
            if(g == GestureStore.KEY_PAIR_5_6){
                payload += new GestureStore(GestureStore.KEY_ALT_LEAD, (short)0x11a).toHex();
                payload += new GestureStore(GestureStore.KEY_ALT_FOLLOW, (short)0x11b).toHex();
                payload += new GestureStore(GestureStore.KEY_TAIL, (short)0).toHex();
                return payload;
            }
            if(g == GestureStore.KEY_PAIR_9_10){
                payload += new GestureStore(GestureStore.KEY_PAIR_9_10, (short)0x11a).toHex();
                payload += new GestureStore(GestureStore.KEY_PAIR_9_10_MATE, (short)0x11b).toHex();
                return payload;
            }
            break;
        case 0xa7:
            if(g == GestureStore.KEY_PAIR_5_6){
                payload += new GestureStore(GestureStore.KEY_LEAD, (short)0x120).toHex();
                payload += new GestureStore(GestureStore.KEY_PAIR_5_6, (short)0x121).toHex();
                payload += new GestureStore(GestureStore.KEY_TAIL, (short)0x18).toHex();
                return payload;
            }
            if(g == GestureStore.KEY_PAIR_9_10){
                payload += new GestureStore(GestureStore.KEY_PAIR_9_10_MATE, (short)0x120).toHex();
                payload += new GestureStore(GestureStore.KEY_PAIR_9_10, (short)0x121).toHex();
                return payload;
            }
            break;
        case 0xa8:
            if(g == GestureStore.KEY_PAIR_5_6){
                payload += new GestureStore(GestureStore.KEY_ALT_LEAD, (short)0x123).toHex();
                payload += new GestureStore(GestureStore.KEY_ALT_FOLLOW, (short)0x124).toHex();
                payload += new GestureStore(GestureStore.KEY_TAIL, (short)0).toHex();
                return payload;
            }
            if(g == GestureStore.KEY_PAIR_9_10){
                payload += new GestureStore(GestureStore.KEY_PAIR_9_10, (short)0x123).toHex();
                payload += new GestureStore(GestureStore.KEY_PAIR_9_10_MATE, (short)0x124).toHex();
                return payload;
            }
            break;
        case 0xa9:
            if(g == GestureStore.KEY_PAIR_5_6){
                payload += new GestureStore(GestureStore.KEY_LEAD, (short)0x10f).toHex();
                payload += new GestureStore(GestureStore.KEY_PAIR_5_6, (short)0x110).toHex();
                payload += new GestureStore(GestureStore.KEY_TAIL, (short)0x18).toHex();
                return payload;
            }
            if(g == GestureStore.KEY_PAIR_9_10){
                payload += new GestureStore(GestureStore.KEY_PAIR_9_10_MATE, (short)0x10f).toHex();
                payload += new GestureStore(GestureStore.KEY_PAIR_9_10, (short)0x110).toHex();
                return payload;
            }
            break;
        // Here pair 5/6 emits only the lead and follow entries, with no KEY_TAIL entry.
        case 0xaa:
            if(g == GestureStore.KEY_PAIR_5_6){
                payload += new GestureStore(GestureStore.KEY_ALT_LEAD, (short)0x115).toHex();
                payload += new GestureStore(GestureStore.KEY_ALT_FOLLOW, (short)0x116).toHex();
                return payload;
            }
            if(g == GestureStore.KEY_PAIR_9_10){
                payload += new GestureStore(GestureStore.KEY_PAIR_9_10, (short)0x115).toHex();
                payload += new GestureStore(GestureStore.KEY_PAIR_9_10_MATE, (short)0x116).toHex();
                return payload;
            }
            break;
        case 0xa5:
            if(g == GestureStore.KEY_PAIR_5_6){
                payload += new GestureStore(GestureStore.KEY_LEAD, (short)0x105).toHex();
                payload += new GestureStore(GestureStore.KEY_PAIR_5_6, (short)0x106).toHex();
                payload += new GestureStore(GestureStore.KEY_TAIL, (short)0x18).toHex();
                return payload;
            }
            if(g == GestureStore.KEY_PAIR_9_10){
                payload += new GestureStore(GestureStore.KEY_PAIR_9_10_MATE, (short)0x105).toHex();
                payload += new GestureStore(GestureStore.KEY_PAIR_9_10, (short)0x106).toHex();
                return payload;
            }
            break;
        // Indexes 0xa3, 0xa4 and 0xa2 emit their entries and set hasSuffix, so buildPayload
        // appends KEY_SUFFIX and KEY_ALT_FOLLOW after the loop.
        case 0xa3:
            payload += new GestureStore(g, (short)0x102).toHex();
            hasSuffix = true;
            break;
        case 0xa4:
            // For pair 5/6 the value goes under KEY_ALT_LEAD followed by a KEY_TAIL of 0; e.g.
            // group 6 with index 0xa4 yields those two entries, plus the two suffix entries at the
            // end of the payload.
            if(g == GestureStore.KEY_PAIR_5_6){
                payload += new GestureStore(GestureStore.KEY_ALT_LEAD, (short)0x103).toHex();
                payload += new GestureStore(GestureStore.KEY_TAIL, (short)0x00).toHex();
            }else{
                payload += new GestureStore(g, (short)0x103).toHex();
            }
            hasSuffix = true;
            break;
        case 0xa2:
            payload += new GestureStore(g, (short)0x104).toHex();
            hasSuffix = true;
            break;
        case 0xd0:
            payload += new GestureStore(g, (short)0x113).toHex();
            break;
        case 0xd2:
            payload += new GestureStore(g, (short)0x130).toHex();
            break;
        case 0xd3:
            payload += new GestureStore(g, (short)0x131).toHex();
            break;
        }
        return payload;
    }

}
