/*
 * Queries under cmdId 2305, using module id 5 encoded by shortToBytesLE as the body, and reports a
 * type byte and a value from the matching reply. The reply must be at least 10 bytes long, carry
 * 0x00 at offset 8, and decode to module id 5 from offsets 6 and 7.
 */
package anc.command;

import lorvevel.anc.AncManager;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota.util.HexUtil;

public class ModuleIdStage extends AncStage {
    final short moduleId = 5;

    public ModuleIdStage(AncManager manager) {
        super(manager);
        cmdId = 2305;
        cmdType = 91;
    }


    @Override
    public void buildCommand() {
        byte[] body = HexUtil.shortToBytesLE(moduleId);
        Command cmd = new Command((byte) 90, cmdId, body);
        queue.offer(cmd);
        pending.put(tag, cmd);
    }

    @Override
    public void onResponse(int cmdId, byte[] rsp, byte status, int packetId) {
        logger.debug(tag, "resp packet: " + HexUtil.toHexString(rsp));
        // A mismatched reply returns before the pending command is touched, so that command keeps
        // its earlier status.
        if (cmdId != this.cmdId) return;
        if (rsp.length < 10) return;
        if (rsp[8] != 0x00) return;
        short moduleId = HexUtil.bytesToShort(rsp[7], rsp[6]);
        logger.debug(tag, "module id = " + moduleId);
        if (moduleId != 0x0005) return;
        Command cmd = pending.get(tag);
        // Status decides only the command's status and completion; the module info goes to
        // listeners either way.
        if (status == 0) {
            cmd.setStatus(CommandStatus.Success);
            finished = true;
            resultCode = 0;
        } else {
            cmd.setStatus(CommandStatus.NotSend);
        }
        byte type = rsp[9];
        short value;

        // A reply of 10 or 11 bytes has no value field, so 100 is reported. At 12 bytes or more,
        // offsets 10 and 11 are combined with the higher offset passed first.
        if (rsp.length >= 12) {
            value = HexUtil.bytesToShort(rsp[11], rsp[10]);
            listenerManager.notifyModuleInfo(type, value);
        } else {
            // Short response: fall back to 100
            value = 100;
            listenerManager.notifyModuleInfo(type, value);
        }
    }
}
