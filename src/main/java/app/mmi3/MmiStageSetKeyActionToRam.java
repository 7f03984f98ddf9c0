/*
 * Writes key action assignments with command 2570, taking them from the shared
 * GestureStore.pendingGestures list. buildPayload keeps only the keys of one parity, chosen by
 * relay and oddSlotsFirst, and turns each into hex text with buildKeyAction. The joined text is
 * then converted to bytes. The relay subclass runs the same code with relay set, so it picks the
 * other parity, and each non-negative key index lands in exactly one of the two requests.
 */
package app.mmi3;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota.util.HexUtil;
import app.gesture.GestureInfo;
import app.gesture.GestureStore;
import app.listener2.MmiManager;
import app.role.DeviceRole2;

import java.util.List;

/**
 * Each package contains as many actions as possible on odd or even keys
 */
public class MmiStageSetKeyActionToRam extends MmiStageBase {
    /**
     * Holds the last payload built; buildRequest stores it here before queuing.
     */
    protected byte[] payload;

    public MmiStageSetKeyActionToRam(MmiManager mmi) {
        super(mmi);
        this.name = "MmiStageSetKeyActionToRam";
        this.cmdId = 2570;
        this.groupId = 91;
    }

    @Override
    public void buildRequest() {
        // pendingGestures is a static list read at build time, so it must hold the wanted gestures
        // before this call.
        payload = buildPayload(GestureStore.pendingGestures);
        Command req = new Command((byte) 90, 2570, payload);
        this.queue.offer(req);
        this.requests.put(this.name, req);
    }

    @Override
    public void onResponse(int cmdId, byte[] respPayload, byte respGroupId, int status) {
        logger.d(this.name, "MmiStageSetKeyActionToRam " + (this.relay ? "Relay" : "") + " resp packet: " + HexUtil.toHexString(respPayload));

        if (cmdId != 2570) {
            return;
        }

        Command req = this.requests.get(this.name);
        byte targetOrAgent = (this.relay == true) ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId();
        // The byte third argument, named respGroupId, is used as the result code. It goes to the
        // listener with the role, and any nonzero value marks the request NotSend.
        this.listener.notifyConnectionChanged(targetOrAgent, respGroupId);

        if (respGroupId != 0) {
            //resp error
            req.setStatus(CommandStatus.NotSend);
            return;
        }

        req.setStatus(CommandStatus.Success);
        this.success = true;
        this.status = 0;
    }

    protected byte[] buildPayload(List<GestureInfo> keyActions) {

        String setting = "";
        // A negative key index gives -1 from % 2 and matches no branch.
        for (int i = 0; i < keyActions.size(); i++) {
            GestureInfo keyAction = keyActions.get(i);

            // Example with oddSlotsFirst true and keys 1 to 4: the agent request gets keys 2 and
            // 4, and the relay request gets keys 1 and 3. With oddSlotsFirst false the sides swap.
            if (this.relay == false) {
                //agent[0]: ODD(o->1, e->0) or EVEN(o->0, e->1)
                if (oddSlotsFirst && keyAction.getKeyIndex() % 2 == 0) {
                    setting = setting + buildKeyAction(keyAction.getKeyIndex(), keyAction.getAction());
                } else if (!oddSlotsFirst && keyAction.getKeyIndex() % 2 == 1) {
                    setting = setting + buildKeyAction(keyAction.getKeyIndex(), keyAction.getAction());
                }
            } else {
                //relay[0]: ODD(o->0, e->1) or EVEN(o->1, e->0)
                if (oddSlotsFirst && keyAction.getKeyIndex() % 2 == 1) {
                    setting = setting + buildKeyAction(keyAction.getKeyIndex(), keyAction.getAction());
                } else if (!oddSlotsFirst && keyAction.getKeyIndex() % 2 == 0) {
                    setting = setting + buildKeyAction(keyAction.getKeyIndex(), keyAction.getAction());
                }
            }
        }

        // nothing selected: send the default gesture
        if (setting.isEmpty()) {
            // This also happens when every selected key has an action that buildKeyAction does not
            // map, since those add empty text.
            setting += new GestureStore(GestureStore.DEFAULT_GESTURE, (short) 0, 0).toText();
        }

        // The joined text is converted in one pass, so the payload holds the pieces' bytes in list
        // order.
        byte[] data = HexUtil.hexToBytes(setting);
        return data;
    }

    /**
     * Builds the hex text of one key action; empty for an unknown action.
     */
    protected String buildKeyAction(int key, int action) {
        String hex = "";
        byte keyGroup;
        // Keys are paired: 1 and 2 share KEY_1_2, and so on up to 7 and 8 sharing KEY_7_8. Any
        // other key gets group -1 but still yields text if its action is known.
        switch (key) {
            case 1:
            case 2:
                keyGroup = GestureStore.KEY_1_2;
                break;
            case 3:
            case 4:
                keyGroup = GestureStore.KEY_3_4;
                break;
            case 5:
            case 6:
                keyGroup = GestureStore.KEY_5_6;
                break;
            case 7:
            case 8:
                keyGroup = GestureStore.KEY_7_8;
                break;
            default:
                keyGroup = -1;
                break;
        }

        // Each known action maps to a fixed code, which is passed with the group to GestureStore.
        // For example, key 3 with action 2 gives new GestureStore(KEY_3_4, 11).toText(). Actions
        // 4, 9 and any other unlisted value fall to default and add nothing.
        switch (action) {
            case 0:
                hex = hex + new GestureStore(keyGroup, (short) 0).toText();
                break;
            case 1:
                hex = hex + new GestureStore(keyGroup, (short) 10).toText();
                break;
            case 2:
                hex = hex + new GestureStore(keyGroup, (short) 11).toText();
                break;
            case 3:
                hex = hex + new GestureStore(keyGroup, (short) 148).toText();
                break;
            case 5:
                hex = hex + new GestureStore(keyGroup, (short) 139).toText();
                break;
            case 6:
                hex = hex + new GestureStore(keyGroup, (short) 90).toText();
                break;
            case 7:
                hex = hex + new GestureStore(keyGroup, (short) 91).toText();
                break;
            case 8:
                hex = hex + new GestureStore(keyGroup, (short) 83).toText();
                break;
            case 10:
                hex = hex + new GestureStore(keyGroup, (short) 189).toText();
                break;
            case 160:
                hex = hex + new GestureStore(keyGroup, (short) 51).toText();
                break;
            case 208:
                hex = hex + new GestureStore(keyGroup, (short) 97).toText();
                break;
            default:
                break;
        }
        return hex;
    }

}
