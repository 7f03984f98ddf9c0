/*
 * Sends command 7168 listing the requested partitions. From the reply it replaces fotaTasks, the
 * same list the lock and transaction commands read. When exactly two partitions come back, both
 * with id -1 and the same little-endian address, the scheduler is told the file system needs
 * updating. Any type-1 partition whose size is smaller than the scheduler's file-system size turns
 * the status into FILESYSTEM_SIZE_FAIL before updateCommandState resolves it.
 */
package commands;

import app.fota.util.HexUtil;
import app.fota3.FotaStatus2;
import app.fota4.FotaStage;
import app.packet2.Command;
import app.packet2.CommandStatus;
import fota.FotaManager;
import model.PartitionEntry;
import model.PartitionInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class QueryPartitionInfoCommand extends FotaStage {
    private PartitionEntry[] partitions;
    /**
     * Refers to the same scheduler object and is used to read fsFileSize.
     */
    private FotaManager fileSystemInput;

    public QueryPartitionInfoCommand(FotaManager scheduler, PartitionEntry[] partitions) {
        super(scheduler);
        this.tag = "00_QueryPartitionInfo";
        this.expectedCmdId = 7168;
        this.respType = 93;
        this.partitions = partitions;
        this.fileSystemInput = scheduler;
    }

    @Override
    public void initCommands() {
        try {
            Command source = this.buildPacket();
            this.enqueue(source);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public CommandStatus resolveRespStatus(int seqNum, byte[] response, byte status, int commandId) {
        this.logger.d(this.tag, "resp status: " + status);
        // The parse must run first, because the size check below loops over the fotaTasks it has
        // just replaced.
        this.updatePartitions(response);
        int fileSize;
        for (int i = 0; i < fotaTasks.length; ++i) {
            if (fotaTasks[i].type == 1) {
                // Size bytes are little-endian, so 00 10 00 00 is 4096, and a file-system size of
                // 5000 would fail.
                fileSize = HexUtil.bytesToIntLE(fotaTasks[i].size);
                if (this.fileSystemInput.fsFileSize > fileSize) {
                    this.logger.d(this.tag, "mFotaFileSystemInputStreamSize size " + this.fileSystemInput.fsFileSize + " > " + fileSize);
                    FotaStatus2 fotaStatus = FotaStatus2.FILESYSTEM_SIZE_FAIL;
                    status = (byte) fotaStatus.ordinal();
                    this.responseCode = fotaStatus;
                }
            }
        }

        return this.updateCommandState(status);
    }

    protected Command buildPacket() throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Only the low 8 bits of the partition count are written.
        output.write(this.partitions.length);

        for (int i = 0; i < this.partitions.length; ++i) {
            output.write(this.partitions[i].toBytes());
        }

        byte[] totalPayload = output.toByteArray();
        Command source = new Command((byte) 90, 7168, totalPayload);
        return source;
    }

    /* Stores the parsed partitions; with exactly two, decides whether the file system needs an update. */
    protected void updatePartitions(byte[] response) {
        PartitionInfo[] infos = PartitionInfo.parse(response);
        fotaTasks = infos;
        // With any other partition count the need-update flag keeps its previous value.
        if (infos.length == 2) {
            if (infos[0].id == -1
                    && infos[1].id == -1
                    && HexUtil.bytesToIntLE(infos[0].address)
                    == HexUtil.bytesToIntLE(infos[1].address)) {
                this.scheduler.setNeedUpdateFileSystem(true);
            } else {
                this.scheduler.setNeedUpdateFileSystem(false);
            }
        }

    }

    /* Queues the command and registers it under this stage's tag. */
    protected void enqueue(Command input) {
        this.cmdQueue.offer(input);
        this.cmdMap.put(this.tag, input);
    }
}
