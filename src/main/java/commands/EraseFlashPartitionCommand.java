/*
 * Builds one erase command for each packet buffer that is ready and not yet completed. Each
 * payload holds every task's id and type, together with that buffer's header and little-endian
 * payload size. Each command is keyed in cmdMap by the hex form of its header. resolveRespStatus
 * reads a 4-byte address from each response and updates the matching command. isCompleted reports
 * true only once every command in cmdMap has status Success.
 */
package commands;

import app.packet2.Command;
import app.packet2.CommandStatus;
import fota.FotaManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import app.role.DeviceRole2;
import app.fota4.FotaStage;
import app.fota3.AgentCommand;
import app.fota.util.HexUtil;

/**
 * EraseFlashPartitionCommand is used to erase flash partitions.
 */
public class EraseFlashPartitionCommand extends FotaStage {

    /**
     * The agent role id indexes retryCounts.
     */
    protected int agentId = DeviceRole2.AGENT.getId();
    private int pendingCount = 0;
    private int successCount = 0;

    public EraseFlashPartitionCommand(FotaManager owner) {
        super(owner);
        tag = "11_EraseFlashPartition";
        expectedCmdId = 1028;
        respType = 93;
        responseType = AgentCommand.ErasePartition;
    }

    @Override
    public void initCommands() {
        // Reset here and incremented once per command built, so it ends equal to the number of
        // commands queued by this call.
        retryCounts[agentId] = 0;
        Collections.reverse(packetBuffers);
        for (PacketBuffer packetBuffer : packetBuffers) {
            if(packetBuffer.ready && !packetBuffer.completed) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                outputStream.write(fotaTasks.length);
                try {
                    for (int i = 0; i < fotaTasks.length; i++) {
                        outputStream.write(fotaTasks[i].id);
                        outputStream.write(fotaTasks[i].type);

                        // After the count byte, each task contributes its id, its type, the buffer
                        // header and the size bytes, so the header and size repeat once per task.
                        outputStream.write(packetBuffer.header);
                        outputStream.write(HexUtil.intToBytesLE(packetBuffer.payloadSize));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Returning here skips the second reverse and the counter updates below.
                    return;
                }
                byte[] payload = outputStream.toByteArray();
                Command command = new Command((byte) 90, 1028);
                command.setPayload(payload);
                // commands are keyed by the hex form of the buffer header
                enqueue(command, HexUtil.toHexString(packetBuffer.header));
                retryCounts[agentId]++;
            }
        }
        Collections.reverse(packetBuffers);

        // This counts everything in cmdQueue at this point, including any commands queued before
        // this call.
        pendingCount = cmdQueue.size();
        successCount = 0;
    }

    @Override
    public boolean isCompleted() {
        // Entries from earlier calls must also have succeeded; with an empty map the loop is
        // skipped and the method returns true.
        for(Command command : cmdMap.values()) {
            if(command.getStatus() != CommandStatus.Success) {
                logger.d(tag, "addr is not resp yet: " + HexUtil.toHexString(command.getAddress()));
                return false;
            }
        }
        logElapsedTime();
        return true;
    }

    @Override
    public CommandStatus resolveRespStatus(int respType, byte[] resp, byte respState, int respLength) {
        logger.d(tag, "resp status: " + respState);
        // Copies response bytes 10 to 13 (end index exclusive). Arrays.copyOfRange throws if resp
        // is shorter than 10 bytes and pads with zeros past its end.
        byte[] address = Arrays.copyOfRange(resp, 10, 14);
        // A match needs those four bytes to equal the header a command was keyed with in
        // initCommands.
        Command command = cmdMap.get(HexUtil.toHexString(address));
        if (command != null) {
            CommandStatus status;
            // states 0, -48 and -47 count as success
            if(respState == 0 || respState == -48 || respState == -47) {
                status = CommandStatus.Success;
                // This increments again if the same address answers twice.
                successCount++;
            }else {
                status = CommandStatus.Error;
            }
            command.setStatus(status);
            return command.getStatus();
        }
        // A response whose address matches no command changes nothing and reports Sent.
        return CommandStatus.Sent;
    }

    protected void enqueue(Command command, String cmdTag) {
        command.setTag(cmdTag);
        cmdQueue.offer(command);
        cmdMap.put(cmdTag, command);
    }
}
