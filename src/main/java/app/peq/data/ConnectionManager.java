/*
 * Keeps one process-wide PEQ state object that the manager and its stages read and write between
 * steps. getInstance creates it on first use, and init replaces it with an empty one, which drops
 * queued stages, read records and payloads. Only the stage queue is a concurrent collection; the
 * other fields are plain and are set by whichever stage reads or builds them. NV keys are derived
 * from PeqManager's base address and the index last set. The UI keys are returned as little-endian
 * 16-bit values ready for a command payload.
 */
package app.peq.data;

import app.fota.util.HexUtil;
import app.link.CommandHeader;
import app.peq.stage.AbstractPeqStage;
import peq.PeqManager;
import peqdata.PeqEntry;
import peqdata.PeqUiExtData;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The PEQ state that PeqManager and its stages share: the stage queue and the active stage, the
 * partner that GetAvaDstStage found, what was read from the device (audio path, EQ records and
 * their parsed list, the default records of the backup subset, the last UI ext data) and what a
 * save writes (coefficient payload, UI data, UI ext data, each with its NV key).
 * NV keys: UI data nvBaseAddr + index (0 to 4), UI ext data nvBaseAddr + 8 + index, the
 * coefficients of custom slot i subset nvBaseAddr + nvOffsetStep + i.
 */
public class ConnectionManager {
    /**
     * Replaced as a whole by init, so a reference taken before init keeps pointing at the old
     * state.
     */
    private static ConnectionManager instance;

    public AbstractPeqStage activeStage;
    /**
     * Holds the stages waiting to run; the running one is kept in activeStage, not in this queue.
     */
    public Queue<AbstractPeqStage> stageQueue = new ConcurrentLinkedQueue<>();
    public byte nvMode;
    public byte[] coefPayload;
    public byte[] audioPathId;
    public byte[] audioPathData;
    public PeqUiExtData uiExtData;

    private CommandHeader partner;
    private byte[] records;
    private byte[] defaultRecords;
    /**
     * Starts empty rather than null, so size and the lookups work before any record has been
     * parsed.
     */
    private LinkedList<PeqEntry> recordList = new LinkedList<>();
    private int uiDataIndex;
    private int uiExtDataIndex;
    private int coefIndex;
    private byte[] uiDataPayload;
    private byte[] uiExtDataPayload;

    /**
     * Starts with a fresh state.
     */
    public static void init() {
        // Everything stored before, including the partner, is lost; getPartner returns null until
        // setPartner is called again.
        instance = new ConnectionManager();
    }

    public static ConnectionManager getInstance() {
        // Creates the state lazily on first use.
        if (instance == null) {
            init();
        }
        return instance;
    }

    /**
     * Drops the queued stages; the active stage runs on.
     */
    public void clearStages() {
        stageQueue.clear();
    }

    public CommandHeader getPartner() {
        return partner;
    }

    public void setPartner(CommandHeader partner) {
        this.partner = partner;
    }

    public byte[] getRecords() {
        return records;
    }

    public void setRecords(byte[] records) {
        this.records = records;
    }

    public byte[] getDefaultRecords() {
        return defaultRecords;
    }

    public void setDefaultRecords(byte[] defaultRecords) {
        this.defaultRecords = defaultRecords;
    }

    /**
     * The records just set replace the ones a reset took its defaults for; the defaults are read
     * again from the backup subset for the next reset.
     */
    public void refreshRecords() {
        // Only the defaults are dropped; records stays as it was set, and getDefaultRecords
        // returns null until the defaults are read again.
        defaultRecords = null;
    }

    public LinkedList<PeqEntry> getRecordList() {
        return recordList;
    }

    public LinkedList<PeqEntry> getEntries() {
        return recordList;
    }

    public void setRecordList(LinkedList<PeqEntry> recordList) {
        this.recordList = recordList;
    }

    /**
     * The 1-based position of the first record of the category, or -1.
     */
    public int indexOfCategory(int categoryId) {
        for (int i = 0; i < recordList.size(); i++) {
            if (recordList.get(i).categoryId == categoryId) {
                // Positions are 1-based: if the first record of category 4 sits at list index 2,
                // the result is 3; with no match, or with an empty list, it is -1.
                return i + 1;
            }
        }
        return -1;
    }

    public int getRecordPosition(int categoryId) {
        return indexOfCategory(categoryId);
    }

    public int size() {
        return recordList.size();
    }

    /**
     * The record at the 0-based position, or null past either end.
     */
    public PeqEntry getEntry(int position) {
        // Takes a 0-based position, unlike indexOfCategory, so getEntry(indexOfCategory(c) - 1)
        // gives the first record of category c.
        return position < 0 || position >= recordList.size() ? null : recordList.get(position);
    }

    public void setUiDataIndex(int index) {
        uiDataIndex = index;
    }

    public void setUiExtDataIndex(int index) {
        uiExtDataIndex = index;
    }

    public byte[] getUiDataNvKey() {
        // With uiDataIndex 2 the key is nvBaseAddr + 2, cast to 16 bits and returned low byte
        // first.
        return HexUtil.shortToBytesLE((short) (PeqManager.nvBaseAddr + uiDataIndex));
    }

    public byte[] getUiExtDataNvKey() {
        // The ext data keys sit 8 above the UI data keys, so index 2 gives nvBaseAddr + 10.
        return HexUtil.shortToBytesLE((short) (PeqManager.nvBaseAddr + 8 + uiExtDataIndex));
    }

    public int getCoefSubsetId() {
        // Returned as a plain int, unlike the other keys; custom slot 3 gives nvBaseAddr +
        // nvOffsetStep + 3.
        return PeqManager.nvBaseAddr + PeqManager.nvOffsetStep + coefIndex;
    }

    /**
     * Sets the custom slot (0 to 3) whose coefficients a save writes.
     */
    public void setCoefIndex(int index) {
        coefIndex = index;
    }

    public byte[] getUiDataPayload() {
        return uiDataPayload;
    }

    public void setUiDataPayload(byte[] payload) {
        uiDataPayload = payload;
    }

    public byte[] getUiExtDataPayload() {
        return uiExtDataPayload;
    }

    public void setUiExtDataPayload(byte[] payload) {
        uiExtDataPayload = payload;
    }

    /**
     * A copy of the UI ext data read last (blank when none was read), to be changed and written
     * back.
     */
    public PeqUiExtData createUiExtData() {
        PeqUiExtData copy = new PeqUiExtData();
        // With nothing read yet, the copy stays as PeqUiExtData's constructor leaves it; only
        // these five fields are carried over.
        if (uiExtData != null) {
            copy.setCategoryId(uiExtData.getCategoryId());
            copy.setIndex(uiExtData.getIndex());
            copy.setSampleRates(uiExtData.getSampleRate());
            copy.setBandCount(uiExtData.getBandCount());
            copy.setLeftGain(uiExtData.getLeftGain());
        }
        return copy;
    }
}
