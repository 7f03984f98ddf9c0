/*
 * Sends the manager's current coefficient payload, prefixed with one zero byte, as a save command.
 * Reply handling is inherited, since handlePacket is not overridden here.
 */
package app.peq.stage;

import app.packet2.Command;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import peq.PeqManager;

public class HostAudioSaveStatusStage extends AbstractPeqStage {

    public HostAudioSaveStatusStage(PeqManager manager) {
        super(manager);
        tag = "PeqStageHostAudioSaveStatus";
        cmdId = 0x09FD;
        raceType = 0x5B;
    }

    @Override
    protected Command createRequest() {
        byte[] command_data;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(0x00);
        try {
            // If the write throws, the payload is just the leading zero byte.
            bos.write(peq.buildCoefPayload());
        } catch (IOException e) {
            e.printStackTrace();
        }
        command_data = bos.toByteArray();

        Command command = new Command((byte) 90, cmdId, command_data);
        return command;
    }
}
