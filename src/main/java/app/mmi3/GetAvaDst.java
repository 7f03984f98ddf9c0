/*
 * Sends a bare InitPacket and picks the partner out of the reply for the manager. The reply is
 * read as two-byte headers starting at offset 6. The first header whose first byte is 5 becomes
 * the partner, and null is passed on when there is no such header. The stage status is set to 0
 * either way.
 */
package app.mmi3;

import app.link.CommandHeader;
import app.link.InitPacket;
import app.listener2.MmiManager;

import java.util.ArrayList;
import java.util.List;

public class GetAvaDst extends MmiStageBase {
    public GetAvaDst(MmiManager mmi) {
        super(mmi);
        this.name = "GetAvaDst";
        this.cmdId = 3328;
        this.groupId = 91;
    }

    @Override
    public void buildRequest() {
        InitPacket packet = new InitPacket();
        this.queue.offer(packet);
        this.requests.put(this.name, packet);
    }

    @Override
    public void onResponse(int cmdId, byte[] payload, byte status, int respGroupId) {
        List<CommandHeader> headers = new ArrayList<>();
        // The bound i < length - 1 keeps i + 1 in range; with an 11-byte payload, pairs are read
        // at offsets 6 and 8 and byte 10 is ignored.
        for (int i = 6; i < payload.length - 1; i += 2) {
            CommandHeader header = new CommandHeader();
            header.first = payload[i];
            header.second = payload[i + 1];
            headers.add(header);
        }

        CommandHeader partner = null;
        for (CommandHeader h : headers) {
            if (h.first == 5) {
                partner = h;
                break;
            }
        }

        if (partner == null) {
            logger.d(this.name, "partner not existing");
        }
        this.manager.setPartner(partner);
        this.status = 0;
    }
}
