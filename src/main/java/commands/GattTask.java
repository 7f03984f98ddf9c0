/*
 * Hashes the file-system image in memory, sends one integrity query covering it, and turns a hash
 * mismatch in a successful reply into an ERROR_SHA256 failure before updateCommandState sees the
 * status.
 */
package commands;

import app.fota.util.HexUtil;
import app.fota.util.Sha256Util;
import app.fota3.AgentCommand;
import app.fota3.FotaStatus2;
import app.fota4.FotaStage;
import app.packet2.Command;
import app.packet2.CommandStatus;
import fota.FotaManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Last step of a file-system image: asks the device for the SHA-256 of the whole image's flash
 * range (0x0431, as ProgramStage asks it per block) and fails with ERROR_SHA256 when it is not the
 * file's.
 */
public class GattTask extends FotaStage {
    private final File fsFile;
    private byte[] checksum;

    public GattTask(FotaManager owner, File fsFile) {
        super(owner);
        tag = "14_CheckFileSystem";
        expectedCmdId = 0x0431;
        respType = 93;
        responseType = AgentCommand.CheckIntegrity;
        this.fsFile = fsFile;
    }

    @Override
    public void initCommands() {
        try {
            byte[] image = Files.readAllBytes(fsFile.toPath());
            // The expected hash is kept for resolveRespStatus; if reading the file fails it stays
            // null, so a status-0 reply compares unequal and fails.
            checksum = Sha256Util.sha256(image);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            payload.write(fotaTasks.length);
            for (int i = 0; i < fotaTasks.length; i++) {
                payload.write(fotaTasks[i].id);
                payload.write(fotaTasks[i].type);
                // The partition's address bytes go out as stored, and the length is the file's
                // exact size, not rounded to 4 KiB blocks as CompareStage rounds it.
                payload.write(fotaTasks[i].address);
                payload.write(HexUtil.intToBytesLE(image.length));
            }
            enqueue(new Command((byte) 90, 0x0431, payload.toByteArray()));
        } catch (IOException e) {
            logger.e(e);
        }
    }

    @Override
    public CommandStatus resolveRespStatus(int cmdId, byte[] resp, byte status, int respType) {
        logger.d(tag, "resp status: " + status);
        // Bytes 18 to 49 are the device's 32-byte hash; a non-zero status skips the compare and
        // passes through unchanged.
        if (status == 0 && !Arrays.equals(Arrays.copyOfRange(resp, 18, 50), checksum)) {
            FotaStatus2 fotaStatus = FotaStatus2.ERROR_SHA256;
            // The reply's status is replaced by the error's ordinal, so updateCommandState gets
            // that code instead of the device's 0.
            status = (byte) fotaStatus.ordinal();
            errorOccurred = true;
            responseCode = fotaStatus;
        }
        return updateCommandState(status);
    }

    protected void enqueue(Command command) {
        cmdQueue.offer(command);
        cmdMap.put(tag, command);
    }
}
