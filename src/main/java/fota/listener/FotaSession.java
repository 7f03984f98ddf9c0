/*
 * Gives a task two sides. It reports back through finishStage, which ends the update, and onEvent,
 * which raises a result, plus setters that keep what the device answered: model name, both
 * versions, side and partitions. It reads its input through the images and streams, the size
 * limits, the send order, the background flag and the integrity code.
 */
package fota.listener;

import app.fota.FotaStatus2;
import app.fota3.AgentCommand;
import fota.model.FotaEvent2;
import model.PartitionInfo;

import java.io.InputStream;

/**
 * What a task of the AB155x update (app.task.BaseTask) sees of the update that runs it: where it
 * reports results and ends the update, and the images and settings it reads. FotaAgent
 * implements it.
 */
public interface FotaSession {

    /**
     * Ends the update at the given stage with the given error.
     */
    void finishStage(AgentCommand stage, FotaStatus2 error);

    /**
     * Takes the model name that a task reports.
     */
    void setModelName(String modelName);

    void onEvent(FotaEvent2 event);

    /**
     * Waits up to timeoutMs for the link to drop; true when it did.
     */
    boolean awaitDisconnected(int timeoutMs);

    /**
     * The code the device checks the written image with (0x1C01).
     */
    byte getIntegrityCode();

    /**
     * Agent and partner versions pass as raw bytes, and this interface fixes no length for them.
     */
    void setAgentVersion(byte[] version);

    void setPartnerVersion(byte[] version);

    void setAgentRight(boolean right);

    /**
     * The FOTA partition of the agent, or of the partner; its size sets that earbud's size limit.
     */
    void setPartition(boolean partner, PartitionInfo partition);

    /**
     * The partner flag selects the earbud the same way as in setPartition.
     */
    PartitionInfo getPartition(boolean partner);

    /**
     * The image for the agent, or for the partner.
     */
    byte[] getImage(boolean partner);

    boolean isBackground();

    /**
     * The one image for both earbuds, or null when each has its own (getLeftStream,
     * getRightStream).
     */
    InputStream getBinStream();

    InputStream getLeftStream();

    InputStream getRightStream();

    /**
     * Largest image size (bytes) of the left earbud; 0 when not known.
     */
    int getSizeLimitA();

    /**
     * Largest image size (bytes) of the right earbud; 0 when not known.
     */
    int getSizeLimitB();

    /**
     * True when the left earbud's image is sent first.
     */
    boolean isLeftFirst();
}
