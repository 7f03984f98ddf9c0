/*
 * Turns the pending gesture list into a key-map write and reports the device's answer.
 * buildPayload picks the entries for one side by key-id parity. encodeEntry turns each entry into
 * hex text made of CommandTemplate pieces. buildPayload adds one head and tail pair if any entry
 * asked for it, converts the text to bytes, and sendRequest puts a two-byte preamble in front.
 * handleResponse matches the inner id 2561, notifies the manager, and marks the command Success or
 * NotSend.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.role.DeviceRole2;
import app.fota.util.HexUtil;
import app.packet2.Command;
import app.packet2.CommandStatus;
import app.gesture.GestureInfo;
import app.gesture.CommandTemplate;

import java.util.List;

public class SetKeyMapStage extends BaseStage {
    /**
     * Holds the last payload built, without the preamble. It is protected so the relay subclass
     * can set it.
     */
    protected byte[] payload;
    
    /**
     * Set by encodeEntry for gestures 162, 163 and 164, and read by buildPayload after its loop.
     * It is shared state, so an entry must be encoded before the flag is checked.
     */
    private boolean hasExtra = false;

    public SetKeyMapStage(MmiStageManager manager) {
        super(manager);
        stageName = "MmiStageSetKeyMap";
        commandId = 2561;
        maxRetry = 91;
    }

    /**
     * Maps key ids 1 to 10 onto five key types in pairs, for example 3 and 4 share one type. Each
     * pair holds one odd and one even id, matching the parity split in buildPayload. Any other id
     * gives -1.
     */
    private byte keyTypeOf(int keyId) {
        switch (keyId) {
            case 1: case 2: return CommandTemplate.KEY_TYPE_1_2;
            case 3: case 4: return CommandTemplate.KEY_TYPE_3_4;
            case 5: case 6: return CommandTemplate.KEY_TYPE_5_6;
            case 7: case 8: return CommandTemplate.KEY_TYPE_7_8;
            case 9: case 10: return CommandTemplate.KEY_TYPE_9_10;
            default: return -1;
        }
    }

    @Override
    public void sendRequest() {
        // Two fixed bytes go in front of the encoded entries. For example, 6 encoded bytes give an
        // 8-byte command payload.
        byte[] preamble = {(byte)0xE7, (byte)0xF2};
        byte[] bytesPayload = buildPayload(CommandTemplate.pendingGestures);
        payload = bytesPayload;
        bytesPayload = new byte[2 + payload.length];
        System.arraycopy(preamble, 0, bytesPayload, 0, 2);
        System.arraycopy(payload, 0, bytesPayload, 2, payload.length);

        Command command = new Command((byte) 90, commandId, bytesPayload);
        sendQueue.offer(command);
        pendingCommands.put(stageName, command);
    }

    @Override
    public void handleResponse(int commandId, byte[] data, byte packetType, int extra) {
        logger.d(stageName, "MmiStageSetKeyMap "+(relay ? "Relay":"")+" resp packet: " + HexUtil.toHexString(data));

        // The check uses the literal 2561 instead of this.commandId. The relay subclass changes
        // commandId to 3329, so this lets it still match the inner reply.
        if (commandId != 2561) return;

        Command cmd = pendingCommands.get(stageName);
        DeviceRole2 role = relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT;
        // The manager is told the result before the status check, so failures are reported as
        // well.
        mmiManager.notifyKeyMapResult(role.getId(), packetType);
        if (packetType == 0) {
            cmd.setStatus(CommandStatus.Success);
            done = true;
            errorCode = 0;
        } else {
            cmd.setStatus(CommandStatus.NotSend);
        }
    }

    protected byte[] buildPayload(List<GestureInfo> entries) {
        // Reset at the start of each build. encodeEntry only ever sets the flag, so a value left
        // from an earlier build would add the extra pair again.
        hasExtra = false;
        String payload = "";

        // only the keys of one side are encoded, chosen by the parity of the key id
        for (int i = 0; i < entries.size(); i++) {
            GestureInfo gi = entries.get(i);
            // agentFirst decides which parity belongs to this side. Without relay it selects even
            // ids when agentFirst is true and odd ids otherwise; relay reverses this. For example,
            // agentFirst with relay selects ids 1, 3 and 5.
            if(!relay) {
                if((agentFirst && gi.getId() % 2 == 0) || (!agentFirst && gi.getId() % 2 == 1))  {
                    payload += encodeEntry(gi.getId(), gi.getValue());
                }
            } else {
                if((agentFirst && gi.getId() % 2 == 1) || (!agentFirst && gi.getId() % 2 == 0))  {
                    payload += encodeEntry(gi.getId(), gi.getValue());
                }
            }
        }
        // The head and tail pieces are added once, after all entries, however many entries set the
        // flag.
        if(hasExtra) {
            payload += new CommandTemplate(CommandTemplate.EXTRA_HEAD_TYPE, (short)0x100).build();
            payload += new CommandTemplate(CommandTemplate.EXTRA_TAIL_TYPE, (short)0x101).build();
        }
        // When no entry is selected, or every selected entry encodes to nothing, one EMPTY_TYPE
        // piece is sent.
        if (payload.isEmpty()) {
            payload += new CommandTemplate(CommandTemplate.EMPTY_TYPE, (short)0x000, 0).build();
        }

        // Entries are joined as hex text and converted to bytes only once, here.
        return HexUtil.hexToBytes(payload);
    }

    /**
     * Returns hex text for one key. Each listed gesture id selects fixed template values, and some
     * produce two or three pieces. An unlisted gesture id, such as 4 or 9, returns an empty string
     * and adds nothing.
     */
    protected String encodeEntry(int keyId, int gestureId) {
        String ctl = "";
        byte kT = keyTypeOf(keyId);

        switch (gestureId) {
            case 0:
                ctl += new CommandTemplate(kT, (short)0x0000).build();
                break;
            case 1:
                ctl += new CommandTemplate(kT, (short)0x000A).build();
                break;
            case 2:
                ctl += new CommandTemplate(kT, (short)0x000B).build();
                break;
            case 3:
                ctl += new CommandTemplate(kT, (short)0x0091).build();
                break;
            case 5:
                ctl += new CommandTemplate(kT, (short)0x0090).build();
                break;
            case 6:
                ctl += new CommandTemplate(kT, (short)0x005A).build();
                break;
            case 7:
                ctl += new CommandTemplate(kT, (short)0x005B).build();
                break;
            case 8:
                // Gesture 8 produces two pieces on the same key type.
                ctl += new CommandTemplate(kT, (short)0x0053).build();
                ctl += new CommandTemplate(kT, (short)0x0055).build();
                break;
            case 10:
                ctl += new CommandTemplate(kT, (short)0x0092).build();
                break;
            case 160:
                ctl += new CommandTemplate(kT, (short)0x0020).build();
                break;
            case 161:
                // Gestures 161 and 165 to 170 produce pieces only for the 5/6 and 9/10 key types;
                // any other key type adds nothing.
                if(kT == CommandTemplate.KEY_TYPE_5_6) {
                    ctl += new CommandTemplate(CommandTemplate.LEAD_TYPE_5_6, (short) 0x0021).build();
                    ctl += new CommandTemplate(CommandTemplate.KEY_TYPE_5_6, (short) 0x0022).build();
                    ctl += new CommandTemplate(CommandTemplate.END_TYPE_5_6, (short) 0x0018).build();
                } else if(kT == CommandTemplate.KEY_TYPE_9_10) {
                    ctl += new CommandTemplate(CommandTemplate.PEER_TYPE_9_10, (short) 0x0021).build();
                    ctl += new CommandTemplate(CommandTemplate.KEY_TYPE_9_10, (short) 0x0022).build();
                }
                break;
            case 162:
                ctl += new CommandTemplate(kT, (short)0x0104).build();
                hasExtra = true;
                break;
            case 163:
                ctl += new CommandTemplate(kT, (short)0x0102).build();
                hasExtra = true;
                break;
            case 164:
                // Gesture 164 also covers every other key type through its else branch. Both
                // branches set hasExtra.
                if(kT == CommandTemplate.KEY_TYPE_5_6) {
                    ctl += new CommandTemplate(CommandTemplate.ALT_LEAD_TYPE_5_6, (short)0x0103).build();
                    ctl += new CommandTemplate(CommandTemplate.END_TYPE_5_6, (short)0x0000).build();
                    hasExtra = true;
                } else {
                    ctl += new CommandTemplate(kT, (short)0x0103).build();
                    hasExtra = true;
                }

                break;
            case 165:
                if(kT == CommandTemplate.KEY_TYPE_5_6) {
                    ctl += new CommandTemplate(CommandTemplate.LEAD_TYPE_5_6, (short) 0x0105).build();
                    ctl += new CommandTemplate(CommandTemplate.KEY_TYPE_5_6, (short) 0x0106).build();
                    ctl += new CommandTemplate(CommandTemplate.END_TYPE_5_6, (short) 0x0018).build();
                } else if(kT == CommandTemplate.KEY_TYPE_9_10) {
                    ctl += new CommandTemplate(CommandTemplate.PEER_TYPE_9_10, (short) 0x0105).build();
                    ctl += new CommandTemplate(CommandTemplate.KEY_TYPE_9_10, (short) 0x0106).build();
                }
                break;
            case 166:
                if(kT == CommandTemplate.KEY_TYPE_5_6) {
                    // For the 5/6 keys the pieces are ALT_LEAD, EXTRA_TAIL and END with 0x0000.
                    // For the 9/10 keys the key piece comes first and the peer piece second.
                    // Gesture 168 follows the same shape.
                    ctl += new CommandTemplate(CommandTemplate.ALT_LEAD_TYPE_5_6, (short) 0x011A).build();
                    ctl += new CommandTemplate(CommandTemplate.EXTRA_TAIL_TYPE, (short) 0x011B).build();
                    ctl += new CommandTemplate(CommandTemplate.END_TYPE_5_6, (short) 0x0000).build();
                } else if(kT == CommandTemplate.KEY_TYPE_9_10) {
                    ctl += new CommandTemplate(CommandTemplate.KEY_TYPE_9_10, (short) 0x011A).build();
                    ctl += new CommandTemplate(CommandTemplate.PEER_TYPE_9_10, (short) 0x011B).build();
                }
                break;
            case 167:
                if(kT == CommandTemplate.KEY_TYPE_5_6) {
                    ctl += new CommandTemplate(CommandTemplate.LEAD_TYPE_5_6, (short) 0x0120).build();
                    ctl += new CommandTemplate(CommandTemplate.KEY_TYPE_5_6, (short) 0x0121).build();
                    ctl += new CommandTemplate(CommandTemplate.END_TYPE_5_6, (short) 0x0018).build();
                } else if(kT == CommandTemplate.KEY_TYPE_9_10) {
                    ctl += new CommandTemplate(CommandTemplate.PEER_TYPE_9_10, (short) 0x0120).build();
                    ctl += new CommandTemplate(CommandTemplate.KEY_TYPE_9_10, (short) 0x0121).build();
                }
                break;
            case 168:
                if(kT == CommandTemplate.KEY_TYPE_5_6) {
                    ctl += new CommandTemplate(CommandTemplate.ALT_LEAD_TYPE_5_6, (short) 0x0123).build();
                    ctl += new CommandTemplate(CommandTemplate.EXTRA_TAIL_TYPE, (short) 0x0124).build();
                    ctl += new CommandTemplate(CommandTemplate.END_TYPE_5_6, (short) 0x0000).build();
                } else if(kT == CommandTemplate.KEY_TYPE_9_10) {
                    ctl += new CommandTemplate(CommandTemplate.KEY_TYPE_9_10, (short) 0x0123).build();
                    ctl += new CommandTemplate(CommandTemplate.PEER_TYPE_9_10, (short) 0x0124).build();
                }
                break;
            case 169:
                if(kT == CommandTemplate.KEY_TYPE_5_6) {
                    ctl += new CommandTemplate(CommandTemplate.LEAD_TYPE_5_6, (short) 0x010F).build();
                    ctl += new CommandTemplate(CommandTemplate.KEY_TYPE_5_6, (short) 0x0110).build();
                    ctl += new CommandTemplate(CommandTemplate.END_TYPE_5_6, (short) 0x0018).build();
                } else if(kT == CommandTemplate.KEY_TYPE_9_10) {
                    ctl += new CommandTemplate(CommandTemplate.PEER_TYPE_9_10, (short) 0x010F).build();
                    ctl += new CommandTemplate(CommandTemplate.KEY_TYPE_9_10, (short) 0x0110).build();
                }
                break;
            case 170:
                // For the 5/6 keys this case produces only the ALT_LEAD and EXTRA_TAIL pieces,
                // with no END piece.
                if(kT == CommandTemplate.KEY_TYPE_5_6) {
                    ctl += new CommandTemplate(CommandTemplate.ALT_LEAD_TYPE_5_6, (short) 0x0115).build();
                    ctl += new CommandTemplate(CommandTemplate.EXTRA_TAIL_TYPE, (short) 0x0116).build();
                } else if(kT == CommandTemplate.KEY_TYPE_9_10) {
                    ctl += new CommandTemplate(CommandTemplate.KEY_TYPE_9_10, (short) 0x0115).build();
                    ctl += new CommandTemplate(CommandTemplate.PEER_TYPE_9_10, (short) 0x0116).build();
                }
                break;
            case 208:
                ctl += new CommandTemplate(kT, (short)0x0113).build();
                break;
            case 210:
                ctl += new CommandTemplate(kT, (short)0x0130).build();
                break;
            case 211:
                ctl += new CommandTemplate(kT, (short)0x0131).build();
                break;
        }
        return ctl;
    }


}
