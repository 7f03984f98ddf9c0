package app.lorvevel.control;

import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.control.PEQControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEQPayload;
import com.lorvevel.sdk.api.message.LorvevelEQSettings;
import com.lorvevel.sdk.api.message.LorvevelEQStatusMsg;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceType;

import audio.SampleRate;
import lorvevel.host.AbstractHost;
import peq.PeqFlowListener;
import peq.PeqManager;
import peqdata.PeqBand;
import peqdata.PeqBandList;
import peqdata.PeqEntry;
import peqdata.PeqUiExtData;
import transport.BleTransport;
import transport.ClassicTransport;
import transport.Transport;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * PEQ (Parametric Equalizer) setting control for the SDK.
 *
 * <p>
 * This controller collaborates with {@link PeqManager} to read, set, replace
 * and reset PEQ settings on the device. It handles both single-device and
 * dual-device (earbuds) scenarios.
 * </p>
 *
 * <p>The controller maintains a local list of EQ settings fetched from the
 * device and reports results through {@link LorvevelDeviceListener} callbacks.
 * All flow requests are queued through {@link LorvevelSdkManager}.</p>
 *
 * @see PeqManager
 * @see PEQControl
 * @see SdkBaseControl
 */
public class PeqSettingsController extends SdkBaseControl implements PEQControl {
    /** PEQ protocol handler responsible for low-level EQ operations: get, read UI data, and set. */
    PeqManager peqMgr;
    /** Connector providing the device and its connection manager. */
    Connector connection;
    /** Address of the remote device used as transport target. */
    String targetAddr;
    /** Host object looked up for {@link #targetAddr}. */
    AbstractHost deviceInfo;
    /** Log tag. */
    String tag = "LorvevelPEQControl";
    /** The LorvevelDevice object representing the target Bluetooth device. */
    LorvevelDevice device;
    /** Snapshot of the currently handled PEQ setting, used to build notification callbacks. */
    private LorvevelEQSettings currentSettings;

    /** Running EQ index returned by getRunningIndex. -1 means not yet initialized. */
    volatile int runningIndex = -1;
    /** Total number of EQ settings expected; -1 means not yet determined. */
    volatile int totalEqCount = -1;

    /** Keys used to pass parameters from the public API methods to the flow handlers. */
    private final String categoryIdKey = "CategoryId";
    private final String payloadKey = "Payload";
    private final String saveOrNotKey = "SaveOrNot";
    private final String categoryIdToKey = "CategoryIdTo";
    /** Flag indicating whether the current setEQSetting call should save the setting. */
    private boolean saveOrNot = false;
    /** Local cache of all EQ settings collected from the device. */
    private LinkedList<LorvevelEQSettings> eqSettingsList = new LinkedList<LorvevelEQSettings>();
    /* replaceEQSetting control */
    /** Original category ID of the EQ entry being replaced. */
    private int replaceCategoryId;
    /** Target category ID to swap with during replace. */
    private int replaceCategoryIdTo;
    /** Category ID used by the reset operation. */
    private int resetCategoryId;
    /** Content index of the EQ entry being replaced; saved before reading UI ext data. */
    private int previousEqIndex = -1;
    /** Index of the target category, written into the UI ext data during replace. */
    private int replaceToIndex = -1;
    /** Not read by this class. */
    private boolean initialized = false;

    /**
     * Constructs a PeqSettingsController and initializes internal PeqManager
     * with transport and flow listener based on the device's preferred protocol.
     *
     * @param connector the active connector providing device and transport info
     */
    public PeqSettingsController(Connector connector) {
        connection = connector;
        device = connection.getDevice();
        targetAddr = device.getTargetAddr();
        deviceInfo = connection.getConnectionMgr().getHost(targetAddr);
        Transport transport = device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE ?
                new BleTransport(device.getTargetAddr())
                : new ClassicTransport(device.getTargetAddr());
        peqMgr = new PeqManager(targetAddr, deviceInfo, transport);
        // The listener is registered before any flow can run, so every PeqManager result reaches
        // this controller.
        peqMgr.addListener(tag, flowCallback);
        peqMgr.setRetryOnError(true);
    }

    /**
     * Returns the correct PEQ role for the current device type.
     *
     * @return {@link PeqManager.PeqRole#DUAL} for earbuds, {@link PeqManager.PeqRole#AGENT} otherwise
     */
    private PeqManager.PeqRole getTargetRole() {
        // Earbuds use the DUAL role so that both sides are addressed. Other device types use
        // AGENT.
        return LorvevelSdkManager.getInstance().getDeviceType() == DeviceType.EARBUDS
                ? PeqManager.PeqRole.DUAL : PeqManager.PeqRole.AGENT;
    }

    /**
     * Notifies the callback with the full list of all EQ settings loaded locally.
     */
    private void notifyAllEqSettings() {
        logger.d(tag, "function = notifyGetAllEqPayload()");
        LinkedList<LorvevelEQSettings> data = new LinkedList<LorvevelEQSettings>();
        // A copy is sent so that later changes to the cache do not alter the list a listener
        // received.
        data.addAll(eqSettingsList);
        LorvevelBaseMsg msg = new LorvevelEQStatusMsg(data);
        msg.setMessageId(LorvevelMessageID.PEQ_INFO);
        notifyResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * Completes a flow by dispatching the result to the registered callback.
     * Uses a lock with timeout to ensure thread-safe flow completion.
     */
    private void notifyResult(LorvevelStatusCode statusCode, LorvevelBaseMsg msg) {
        logger.d(tag, "function = updateResult");
        try {
            // tryLock() is tried first so an uncontended lock is taken without waiting. Otherwise
            // the call waits up to 3000 ms. The result is dispatched only while the lock is held
            // and a flow is running.
            if (LorvevelSdkManager.lock.tryLock()
                    || LorvevelSdkManager.lock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                final FlowRequest req = LorvevelSdkManager.runningFlow;
                if (req != null) {
                    dispatchResult(req, statusCode, msg);
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (LorvevelSdkManager.lock.isHeldByCurrentThread()) {
                LorvevelSdkManager.lock.unlock();
            }
        }
        // runNextFlow() runs after the lock block on every path, so the queue advances even when
        // dispatch failed or the lock could not be taken.
        LorvevelSdkManager.getInstance().runNextFlow();
    }

    /**
     * Routes a flow callback to global read/changed notifiers and the
     * caller's registered {@link LorvevelDeviceListener} on a background thread.
     */
    private void dispatchResult(final FlowRequest request,
                                final LorvevelStatusCode statusCode,
                                final LorvevelBaseMsg msg) {
        // Listener callbacks run on their own thread so slow listener code cannot hold up the
        // PeqManager callback or the lock in notifyResult.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Flow types not listed here are dropped without any callback.
                    switch (request.getType()) {
                        case GET_ALL_EQ_SETTINGS:
                        case GET_RUNNING_EQ_SETTINGS:
                            notifyGlobalRead(statusCode, msg);
                            logger.d(tag, "state = updateOnRead: " + request.getType());
                            request.getListener().onRead(statusCode, msg);
                            break;
                        case SET_EQ_SETTINGS:
                        case REPLACE_EQ_SETTINGS:
                        case RESET_EQ_SETTINGS:
                            notifyGlobalChanged(statusCode, msg);
                            logger.d(tag, "state = updateOnChanged: " + request.getType());
                            request.getListener().onChanged(statusCode, msg);
                            break;
                    }
                } catch (Exception e) {
                    logger.e(e);
                }
            }
        }).start();
    }

    /**
     * Converts a {@link LorvevelEQPayload} EQ payload to a {@link PeqBandList}
     * of 10 bands, preserving band count and left gain.
     *
     * @param eqPayload the SDK EQ payload with IIR parameters
     * @return the converted PeqBandList
     */
    private PeqBandList convertToPeqBands(LorvevelEQPayload eqPayload) {
        PeqBand[] output = new PeqBand[10];

        // Convert Lorvevel API IIR params to SDK freq band data types
        List<LorvevelEQPayload.EQIDParam> iirs = eqPayload.getIirParams();
        for (int i = 0; i < iirs.size(); i++) {
            float f = iirs.get(i).getFrequency();
            // The band quality is stored as frequency divided by Q. For example, 1000 Hz with a Q
            // of 2 gives 500. A Q value of 0 would divide by zero, which is why doSetEqSettings
            // rejects Q <= 0 before calling this.
            float q = iirs.get(i).getFrequency() / iirs.get(i).getQValue();
            float g = iirs.get(i).getGainValue();
            byte b = (byte) iirs.get(i).getBandType();
            // IIR params past the payload's band count are kept as unused slots (type 2, flag 0)
            // rather than carrying their values.
            if (i < eqPayload.getBandCount()) {
                output[i] = new PeqBand(b, f, q, g, (byte) 1);
            } else {
                output[i] = new PeqBand((byte) 2, 0.f, 0.f, 0.f, (byte) 0);
            }
        }

        // Pad remaining slots with unused bands
        for (int i = iirs.size(); i < 10; i++) {
            final byte notUsedType = (byte) 2;
            final byte notUsed = (byte) 0;
            output[i] = new PeqBand(notUsedType, 0.f, 0.f, 0.f, notUsed);
        }

        PeqBandList peqBandsData = new PeqBandList(output);
        peqBandsData.setLeftGain(eqPayload.getLeftGain());
        return peqBandsData;
    }

    /**
     * Builds a {@link PeqUiExtData} from the given payload.
     * When the payload lists all sample rates, they are written as a bitmask
     * of {@link SampleRate} ordinals; otherwise the single sample rate is written.
     *
     * @param categoryId the category ID of the entry
     * @param eqPayload  the SDK EQ payload used to populate ext data fields
     * @return the populated UI ext data
     */
    private PeqUiExtData toPeqUiExtData(int categoryId, LorvevelEQPayload eqPayload) {
        PeqUiExtData data = new PeqUiExtData();
        data.setCategoryId(categoryId);
        data.setIndex(eqPayload.getIndex());
        if (eqPayload.getAllSampleRates() != null) {
            int bitmask = 0;
            for (int rate : eqPayload.getAllSampleRates()) {
                SampleRate sr = toSampleRateEnum(rate);
                // Each listed rate sets the bit at its SampleRate ordinal. For example, 44100 and
                // 48000 set the R441 and R48 bits. Every listed rate must be one of the seven
                // values toSampleRateEnum accepts.
                bitmask |= 1 << sr.ordinal();
            }
            data.setSampleRates(bitmask);
        } else {
            // Single sample rate is written as-is, not as a bitmask.
            data.setSampleRates(eqPayload.getSampleRate());
        }
        data.setBandCount((short) eqPayload.getBandCount());
        data.setLeftGain(eqPayload.getLeftGain());
        return data;
    }

    /**
     * Converts band data from the device into an {@link LorvevelEQSettings},
     * marking it as the running setting if the index matches the current one.
     *
     * @param index    the 1-based EQ index
     * @param peqBands the raw band data from the device
     * @return the parsed EQ settings
     */
    private LorvevelEQSettings toEqSettings(int index, PeqBandList peqBands) {
        // The index is 1-based, so entry index - 1 is read. It is compared with runningIndex,
        // which uses the same 1-based numbering.
        int categoryId = peqMgr.peqData.getEntry(index - 1).categoryId;
        LorvevelEQSettings set = new LorvevelEQSettings();
        set.setCategoryId(categoryId);
        if (index == runningIndex) {
            set.setStatus(1);
        } else {
            set.setStatus(0);
        }
        // Build payload from peqBands, then fill supported sample rates.
        LorvevelEQPayload payload = convertToEqPayload(peqBands);
        // The payload's sample rate field holds a mask or a single rate at this point. It is
        // expanded into the full rate list.
        int[] rates = sampleRatesFromMask(payload.getSampleRate());
        payload.setAllSampleRates(rates);
        // A value below 8000 is a mask, not a rate, so a concrete rate is chosen. The default is
        // 44100. When exactly three rates are present, the one that is neither 44100 nor 48000 is
        // used. For example, a mask of 44100, 48000 and 96000 gives 96000.
        if(payload.getSampleRate() < SampleRate.R8.getSampleRateValue()) {
            int sampleRate = SampleRate.R441.getSampleRateValue();
            if(rates.length == 3) {
                for(int sr : rates) {
                    if(sr != SampleRate.R441.getSampleRateValue()
                            && sr != SampleRate.R48.getSampleRateValue()) {
                        sampleRate = sr;
                        break;
                    }
                }
            }
            payload.setSampleRate(sampleRate);
        }
        set.setEqPayload(payload);
        return set;
    }

    /**
     * Creates an LorvevelEQSettings holding only the category ID and running status.
     */
    private LorvevelEQSettings createEmptySettings(int categoryId) {
        LorvevelEQSettings set = new LorvevelEQSettings();
        set.setCategoryId(categoryId);
        // The 1-based entry index of the category, or the category ID when it has no entry, is
        // compared with runningIndex.
        int entryIndex = peqMgr.peqData.indexOfCategory(categoryId);
        set.setStatus((entryIndex == -1 ? categoryId : entryIndex) == runningIndex
                ? 1 : 0);
        return set;
    }

    /**
     * Finds the index position in {@code eqSettingsList} of the entry
     * with the given category ID.
     *
     * @param categoryId the category to search for
     * @return the list index, or -1 if not found
     */
    private int findSettingsIndex(int categoryId) {
        for (int i = 0; i < eqSettingsList.size(); i++) {
            if (eqSettingsList.get(i).getCategoryId() == categoryId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads all EQ settings from the device.
     * While the cache holds fewer entries than expected, walks the remaining entries:
     *   categoryId <= 100 → create a placeholder; > 100 → async UI data load.
     * Once the cache is full, delivers the result directly.
     */
    private void loadAllEqSettings() {
        logger.d(tag, "function = getAllEqPayload()");
        // Resumes from the number of entries already cached. Each subcontent entry stops the walk
        // and starts an async load. onLoadPeqUiData appends the result, and the LoadUiData
        // completion calls this again to continue at the next entry.
        int cachedCount = eqSettingsList.size();
        // totalEqCount is -1 before the first GetEqSetting completes, so this branch is skipped
        // and the current cache is reported as is.
        if (cachedCount < totalEqCount) {
            for (int i = cachedCount; i < peqMgr.peqData.size(); i++) {
                PeqEntry entry = peqMgr.peqData.getEntry(i);
                int categoryId = entry.categoryId;
                // Categories above 100 carry band data that must be read from the device. Lower
                // categories get a placeholder holding only the ID and status.
                if (categoryId > 100) {
                    startSubContentLoad(entry.contentIndex);
                    return;
                }
                LorvevelEQSettings set = createEmptySettings(categoryId);
                eqSettingsList.add(set);
                // The result is sent only once the last entry has been cached. If the last entry
                // is a subcontent, the next call finds the cache full and notifies through the
                // else branch.
                if (i == peqMgr.peqData.size() - 1) {
                    notifyAllEqSettings();
                }
            }
        } else {
            notifyAllEqSettings();
        }
    }

    /**
     * Starts an asynchronous UI data load for a subcontent entry.
     * The load result is delivered via the registered PeqManager FlowCallback
     * of this controller.
     *
     * @param contentIndex the raw contentIndex from the target content entry
     */
    private void startSubContentLoad(int contentIndex) {
        new PeqSubContentLoader(contentIndex).start();
    }

    /**
     * Internal thread that triggers an asynchronous UI data load
     * for a PEQ subcontent entry. The result is delivered via
     * {@link PeqFlowListener#onLoadPeqUiData} on the receiving side.
     */
    class PeqSubContentLoader extends Thread {
        private int index;

        private PeqSubContentLoader(int index) {
            this.index = index;
        }

        @Override
        public void run() {
            try {
                // Exceptions are only logged here. No flow result is sent for them.
                peqMgr.loadUiData(index, getTargetRole());
            } catch (Exception e) {
                logger.e(e);
            }
        }
    }

    /**
     * PEQ protocol event listener for PeqManager.
     * All async callbacks are bridged to the SDK flow layer here.
     */
    private PeqFlowListener flowCallback = new PeqFlowListener() {

        @Override
        public void onLoadPeqUiData(PeqBandList peqBandsData) {
            logger.d(tag, "function = OnLoadPeqUiData");
            FlowRequest req = LorvevelSdkManager.runningFlow;
            if (req == null) {
                logger.d(tag, "state = LorvevelSDK.mRunningFlow is null");
                return;
            }
            if (peqBandsData == null) {
                notifyResult(LorvevelStatusCode.STATUS_FAIL, null);
            } else if (req.getType() == LorvevelSdkManager.FlowType.GET_ALL_EQ_SETTINGS) {
                // Entries are appended in device order, so the list size plus one is the 1-based
                // index of the entry whose data just arrived.
                int index = eqSettingsList.size() + 1;
                currentSettings = toEqSettings(index, peqBandsData);
                eqSettingsList.add(currentSettings);
            } else {
                // For the running-setting flow, runningIndex serves as the 1-based entry
                // index, and the result is always marked as running.
                currentSettings = toEqSettings(runningIndex, peqBandsData);
                currentSettings.setStatus(1);
            }
        }

        @Override
        public void onActionError(PeqManager.PeqStage action) {
            logger.d(tag, "function = OnActionError: " + action);
            LorvevelBaseMsg msg = null;
            if (LorvevelSdkManager.runningFlow == null) {
                logger.d(tag, "state = LorvevelSDK.mRunningFlow is null");
            } else {
                logger.d(tag, "state = RunningFlow: " + LorvevelSdkManager.runningFlow.getType());
                msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelSdkManager.runningFlow.getMessageId());
            }
            notifyResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }

        @Override
        public void onLoadBackupPeqSubContent() {
            logger.d(tag, "function = OnLoadBackupPeqSubContent");
            if (LorvevelSdkManager.runningFlow == null) {
                logger.d(tag, "state = LorvevelSDK.mRunningFlow is null");
                return;
            }
            // Reset continues here after cancelStage() in doResetEqSettings, so resetCategoryId
            // must already be set when the reset flow starts.
            peqMgr.resetPeqSetting(resetCategoryId, getTargetRole());
        }

        @Override
        public void onLoadPeqUiExtData(PeqUiExtData peqUiExtData) {
            logger.d(tag, "function = OnLoadPeqUiExtData");
            if (LorvevelSdkManager.runningFlow == null) {
                logger.d(tag, "state = LorvevelSDK.mRunningFlow is null");
                return;
            }
            if (peqUiExtData == null) {
                notifyResult(LorvevelStatusCode.STATUS_FAIL, null);
            } else if (currentSettings != null && currentSettings.getEqPayload() != null) {
                // When currentSettings holds a payload from an earlier load or set step, the values
                // from the device's UI ext data overwrite the category, index, rates and gains
                // held there.
                currentSettings.setCategoryId(peqUiExtData.getCategoryId());
                currentSettings.getEqPayload()
                        .setIndex(peqUiExtData.getIndex());
                currentSettings.getEqPayload()
                        .setSampleRate(peqUiExtData.getSampleRate());
                int[] rates = sampleRatesFromMask(currentSettings.getEqPayload().getSampleRate());
                currentSettings.getEqPayload().setAllSampleRates(rates);
                // Applies the same mask-to-rate rule as toEqSettings: 44100 by default, or the
                // third rate when exactly three are present.
                if(peqUiExtData.getSampleRate() < SampleRate.R8.getSampleRateValue()) {
                    int sampleRate = SampleRate.R441.getSampleRateValue();
                    if(rates.length == 3) {
                        for(int sr : rates) {
                            if(sr != SampleRate.R441.getSampleRateValue()
                                    && sr != SampleRate.R48.getSampleRateValue()) {
                                sampleRate = sr;
                                break;
                            }
                        }
                    }
                    currentSettings.getEqPayload().setSampleRate(sampleRate);
                }
                currentSettings.getEqPayload()
                        .setBandCount(peqUiExtData.getBandCount());
                currentSettings.getEqPayload()
                        .setLeftGain((float) peqUiExtData.getLeftGain());
                // The right gain is taken from the left gain, so both channels report the same
                // value.
                currentSettings.getEqPayload()
                        .setRightGain((float) peqUiExtData.getLeftGain());
                currentSettings.getEqPayload().setCalibration(0);
                logger.d(tag, "state = CategoryId: " + currentSettings.getCategoryId());
                logger.d(tag, "state = BandCount: " + currentSettings.getEqPayload().getBandCount());
                logger.d(tag, "state = LeftGain: " + currentSettings.getEqPayload().getLeftGain());
            }
        }

        @Override
        public void onActionCompleted(PeqManager.PeqStage action) {
            logger.d(tag, "function = OnActionCompleted");
            if (action == null) {
                logger.d(tag, "state = action is null");
            } else {
                logger.d(tag, "state = OnActionCompleted: " + action);
                if (LorvevelSdkManager.runningFlow == null) {
                    logger.d(tag, "state = LorvevelSDK.mRunningFlow is null");
                } else {
                    // action completed and flow running
                    LorvevelBaseMsg msg;
                    switch (action) {
                        // get
                        case LoadUiData:
                            switch (LorvevelSdkManager.runningFlow.getType()) {
                                case GET_ALL_EQ_SETTINGS:
                                    // A subcontent load for GET_ALL has finished, so the walk
                                    // resumes at the next uncached entry.
                                    loadAllEqSettings();
                                    break;
                                case GET_RUNNING_EQ_SETTINGS:
                                    // Construct the data from running setting
                                    LinkedList<LorvevelEQSettings> data = new LinkedList<LorvevelEQSettings>();
                                    data.add(currentSettings);
                                    msg = new LorvevelEQStatusMsg(data);
                                    // The flow type here is always GET_RUNNING_EQ_SETTINGS, so
                                    // RUNNING_PEQ_STATUS is the ID used.
                                    msg.setMessageId(
                                            LorvevelSdkManager.runningFlow.getType() == LorvevelSdkManager.FlowType.SET_EQ_SETTINGS
                                                    ? LorvevelMessageID.PEQ_INFO : LorvevelMessageID.RUNNING_PEQ_STATUS);
                                    notifyResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                                    break;
                            }
                            break;
                        case GetEqSetting:
                            // The records must be parsed before the entry count and running index
                            // are read, because both come from the parsed data.
                            peqMgr.parseEqRecords();
                            totalEqCount = peqMgr.peqData.size();
                            runningIndex = peqMgr.getRunningIndex();
                            switch (LorvevelSdkManager.runningFlow.getType()) {
                                case GET_ALL_EQ_SETTINGS:
                                    loadAllEqSettings();
                                    break;
                                case GET_RUNNING_EQ_SETTINGS:
                                    // Construct the data from running setting
                                    LinkedList<LorvevelEQSettings> data = new LinkedList<LorvevelEQSettings>();
                                    // runningIndex is used as a 1-based entry index. A
                                    // missing entry is reported as a placeholder with only the ID
                                    // and status.
                                    PeqEntry runningEntry = peqMgr.peqData.getEntry(runningIndex - 1);
                                    if (runningEntry == null) {
                                        data.add(createEmptySettings(runningIndex));
                                        msg = new LorvevelEQStatusMsg(data);
                                    } else if (runningEntry.categoryId > 100) {
                                        startSubContentLoad(runningEntry.contentIndex);
                                        // The result is not sent here. It is sent when the
                                        // LoadUiData completion for this entry arrives.
                                        return;
                                    } else {
                                        data.add(createEmptySettings(runningEntry.categoryId));
                                        msg = new LorvevelEQStatusMsg(data);
                                    }
                                    msg.setMessageId(LorvevelMessageID.RUNNING_PEQ_STATUS);
                                    notifyResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                                    break;
                            }
                            break;
                        // set
                        case SetPEQGroupIdx:
                        case UpdateAndSave:
                            // The device state is re-read after a set so that the running index
                            // and count match what the device now reports.
                            peqMgr.parseEqRecords();
                            totalEqCount = peqMgr.peqData.size();
                            runningIndex = peqMgr.getRunningIndex();
                            LinkedList<LorvevelEQSettings> data = new LinkedList<LorvevelEQSettings>();
                            data.add(currentSettings);
                            msg = new LorvevelEQStatusMsg(data);
                            msg.setMessageId(LorvevelMessageID.PEQ_INFO);
                            notifyResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                            break;
                        case ResetPEQSetting:

                            msg = new LorvevelBaseMsg();
                            msg.setMessageId(LorvevelMessageID.RESET_EQ_STATUS);
                            // The reset result is reported with no message body.
                            notifyResult(LorvevelStatusCode.STATUS_SUCCESS, null);
                            break;
                        // replace: read UI ext data of the old entry, then update it
                        case ReplacePEQSetting:
                            // Replace step 2 reads the UI ext data of the source entry by its
                            // content index. The chain continues ReadUiExtData, then
                            // UpdateUiExtData, then UpdateUiExtData completion.
                            peqMgr.readUiExtData(previousEqIndex, getTargetRole());
                            break;
                        case ReadUiExtData:
                            // A fresh ext data object carries only the destination index. It is
                            // written to the source entry's content slot.
                            PeqUiExtData ext = peqMgr.peqData.createUiExtData();
                            ext.setIndex(replaceToIndex);
                            peqMgr.updateUiExtData(previousEqIndex, ext, getTargetRole());
                            break;
                        case UpdateUiExtData:
                            // Find swap positions in the local list
                            int fromIndex = findSettingsIndex(replaceCategoryId);
                            int toIndex = findSettingsIndex(replaceCategoryIdTo);
                            // The source entry takes over the destination's position and inherits
                            // its running status. Its payload index becomes that position plus 1.
                            // The destination entry moves to the source's old position, so the
                            // list keeps its size.
                            LorvevelEQSettings tmp = eqSettingsList.get(fromIndex);
                            if (eqSettingsList.get(toIndex).getStatus()
                                    == 1) {
                                tmp.setStatus(1);
                                eqSettingsList.get(toIndex).setStatus(0);
                            }
                            tmp.getEqPayload().setIndex(toIndex + 1);
                            eqSettingsList.set(fromIndex, eqSettingsList.get(toIndex));
                            eqSettingsList.set(toIndex, tmp);
                            msg = new LorvevelBaseMsg();
                            msg.setMessageId(LorvevelMessageID.REPLACE_EQ_STATUS);
                            notifyResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                            break;
                    }
                }
            }
        }

        @Override
        public void onResponseTimeout(String msgId) {
            logger.d(tag, "function = onResponseTimeout: " + msgId);
            // timeout on running
            if (LorvevelSdkManager.runningFlow == null) {
                logger.d(tag, "state = LorvevelSDK.mRunningFlow is null");
            } else {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelSdkManager.runningFlow.getMessageId());
                logger.d(tag, "state = RunningFlow: " + LorvevelSdkManager.runningFlow.getType());
                notifyResult(LorvevelStatusCode.STATUS_TIMEOUT, msg);
            }
        }
    };

    /**
     * Gets the PeqManager instance used for low-level EQ operations.
     *
     * @return the internal {@link PeqManager}
     */
    @Override
    public PeqManager getLorvevelPeqMgr() {
        return peqMgr;
    }

    /**
     * Retrieves all EQ settings from the connected device.
     *
     * @param listener callback to receive the EQ settings result
     */
    @Override
    public void getAllEQSettings(LorvevelDeviceListener listener) {
        FlowRequest req = new FlowRequest(
                LorvevelSdkManager.FlowType.GET_ALL_EQ_SETTINGS,
                LorvevelMessageID.PEQ_INFO,
                listener);
        LorvevelSdkManager.getInstance().addFlow(req);
    }

    /**
     * Retrieves the currently active EQ setting from the device.
     *
     * @param listener callback to receive the running EQ setting
     */
    @Override
    public void getRunningEQSetting(LorvevelDeviceListener listener) {
        FlowRequest req = new FlowRequest(
                LorvevelSdkManager.FlowType.GET_RUNNING_EQ_SETTINGS,
                LorvevelMessageID.RUNNING_PEQ_STATUS,
                listener);
        LorvevelSdkManager.getInstance().addFlow(req);
    }

    @Override
    boolean executeFlow(FlowRequest req) {
        logger.d(tag, "function = execFlow");
        boolean isPass = true;

        switch (req.getType()) {
            case GET_ALL_EQ_SETTINGS:
            case GET_RUNNING_EQ_SETTINGS:
                doGetEqSettings(req);
                break;
            case SET_EQ_SETTINGS:
                doSetEqSettings(req);
                break;
            case REPLACE_EQ_SETTINGS:
                doReplaceEqSettings(req);
                break;
            case RESET_EQ_SETTINGS:
                doResetEqSettings(req);
                break;
            default:
                isPass = false;
                break;
        }
        return isPass;
    }

    /**
     * Converts band data into an {@link LorvevelEQPayload}.
     *
     * @param bandData the raw PEQ bands (may be null)
     * @return the converted EQ payload with IIR parameters, or null if bandData is null
     */
    LorvevelEQPayload convertToEqPayload(PeqBandList bandData) {
        logger.d(tag, "function = convertToEqPayload");
        LorvevelEQPayload eqPayload = null;
        if (bandData != null) {
            int bandCount = 0;

            eqPayload = new LorvevelEQPayload();
            List<PeqBand> peqBandInfoList = bandData.getBands();
            logger.d(tag, "state = peqBandInfoList size: " + peqBandInfoList.size());
            // Convert SDK freq band data types to Lorvevel API IIR params
            List<LorvevelEQPayload.EQIDParam> iirParamStruct = new LinkedList<LorvevelEQPayload.EQIDParam>();
            for (int i = 0; i < peqBandInfoList.size(); i++) {
                PeqBand band = peqBandInfoList.get(i);
                if (band.isUsed()) {
                    LorvevelEQPayload.EQIDParam param = new LorvevelEQPayload.EQIDParam();
                    param.setFrequency(band.getFrequency());
                    param.setGainValue(band.getGain());
                    param.setBandType(band.getType());
                    param.setQValue(band.getQuality());
                    iirParamStruct.add(param);
                    if (band.isUsed()) {
                        bandCount++;
                    }
                }
            }
            eqPayload.setBandCount(bandCount);
            eqPayload.setIirParams(iirParamStruct);
        }
        return eqPayload;
    }

    /**
     * Executes the GET EQ flow by querying the device for EQ settings.
     */
    void doGetEqSettings(FlowRequest req) {
        logger.d(tag, "function = doGetEQSettings-begin");
        // Read flows use a 2000 ms response timeout. Set flows use 10000 ms.
        peqMgr.setRspTimeoutMs(2000);
        logger.d(tag, "state = setRespTimeout:2000");
        if (req.getType() == LorvevelSdkManager.FlowType.GET_ALL_EQ_SETTINGS) {
            // A full reload clears both caches so that loadAllEqSettings walks from entry 0 and
            // the 1-based indices in onLoadPeqUiData line up again.
            eqSettingsList.clear();
            peqMgr.peqData.getEntries().clear();
        }
        peqMgr.getEqSetting();
        logger.d(tag, "function = doGetEQSettings-end");
    }

    void doSetEqSettings(FlowRequest req) {
        logger.d(tag, "function = setAndEnable-begin");
        peqMgr.setRspTimeoutMs(10000);
        logger.d(tag, "state = setRespTimeout:10000");
        saveOrNot = (boolean) req.getParams().get(saveOrNotKey);
        // Saving on earbuds requires the LorvevelSdkManager partnerExists flag to be set. Otherwise the request is
        // cancelled before anything is sent.
        if (LorvevelSdkManager.getInstance().getDeviceType() == DeviceType.EARBUDS &&
                saveOrNot &&
                !LorvevelSdkManager.getInstance().partnerExists) {
            logger.d(tag, "error = doSetEQSettings: partner is not exist.");
            notifyResult(LorvevelStatusCode.STATUS_CANCEL, null);
        } else {
            final int categoryId = (int) req.getParams().get(categoryIdKey);
            final LorvevelEQPayload eqPayload = (LorvevelEQPayload) req.getParams().get(payloadKey);
            currentSettings = null;
            // Category ranges: 0 selects group 0, 1 to 100 select an existing stored entry, and
            // 101 to 104 carry custom EQ data.
            if (categoryId > 100) {
                // Categories 101-104 with a payload: store the given EQ data
                if (categoryId > 100 && categoryId < 105 && eqPayload != null) {
                    // CHECK INPUT DATA
                    // Lowest value of Freq should be > 0
                    // Lowest value of Q should be > 0
                    for (LorvevelEQPayload.EQIDParam p : eqPayload.getIirParams()) {
                        if (p.getFrequency() <= 0 || p.getQValue() <= 0) {
                            logger.d(tag, "error = the value of Freq and Q should be larger than 0.");
                            notifyResult(LorvevelStatusCode.STATUS_CANCEL, null);
                            return;
                        }
                    }
                    // Pass the sample rates to the PEQ manager
                    if (eqPayload.getAllSampleRates() != null) {
                        Map<SampleRate, Double> sampleGainMap = new HashMap<SampleRate, Double>();
                        for (int sr : eqPayload.getAllSampleRates()) {
                            SampleRate sample = toSampleRateEnum(sr);
                            if (sample == null) {
                                logger.d(tag, "error = SampleRate not support: " + sr);
                                notifyResult(LorvevelStatusCode.STATUS_CANCEL, null);
                                return;
                            }
                            // The map value is the sample rate itself, widened to double.
                            sampleGainMap.put(sample, (double) sr);
                        }
                        peqMgr.setSampleRateGains(sampleGainMap);
                    } else {
                        // With no rate list, the single sample rate must be one of the seven known
                        // rates.
                        SampleRate sample = toSampleRateEnum(eqPayload.getSampleRate());
                        if (sample == null) {
                            logger.d(tag, "error = SampleRate not support: " + eqPayload.getSampleRate());
                            notifyResult(LorvevelStatusCode.STATUS_CANCEL, null);
                            return;
                        }
                        peqMgr.putSampleRateGain(sample, (double) eqPayload.getSampleRate());
                    }
                    // An existing cached entry for the category is updated in place, so the cached
                    // list reflects the new payload.
                    for (LorvevelEQSettings s : eqSettingsList) {
                        if (s.getCategoryId() == categoryId) {
                            currentSettings = s;
                            break;
                        }
                    }
                    if (currentSettings == null) {
                        currentSettings = new LorvevelEQSettings();
                        currentSettings.setCategoryId(categoryId);
                        currentSettings.setStatus(0);
                        // A new entry is cached only when saving. An unsaved preview leaves the
                        // list unchanged.
                        if(saveOrNot) {
                            eqSettingsList.add(currentSettings);
                        }
                    }
                    currentSettings.setEqPayload(eqPayload);
                    // Maps categories 101 to 104 onto slots 0 to 3.
                    int index = categoryId - 100 - 1;
                    byte eqIndex = (byte) peqMgr.peqData.indexOfCategory(categoryId);
                    // When the category has no stored entry yet, it is placed one past the current
                    // entry count. The value is narrowed to a byte.
                    byte targetIdx = (eqIndex == -1)
                            ? (byte) (peqMgr.peqData.size() + 1) : eqIndex;
                    logger.d(tag, "state = doSetEQSettings: categoryId: " + categoryId);
                    peqMgr.updateAndSave(index,
                            convertToPeqBands(eqPayload),
                            toPeqUiExtData(categoryId, eqPayload),
                            getTargetRole(), saveOrNot, targetIdx);
                } else if (categoryId > 100 && categoryId < 105 && eqPayload == null) {
                    if(!saveOrNot) {
                        // Select an already stored EQ without saving
                        if(peqMgr.peqData.indexOfCategory(categoryId) != -1) {
                            byte peqIndex = (byte) peqMgr.peqData.indexOfCategory(categoryId);
                            logger.d(tag, "state = peqIndex is " + peqIndex);
                            logger.d(tag, "state = mEqSettingList size is " + eqSettingsList.size());
                            // The stored index is 1-based, so the cached list position is one
                            // less.
                            currentSettings = peqIndex <= eqSettingsList.size()
                                    ? eqSettingsList.get(peqIndex - 1) : createEmptySettings(categoryId);
                            peqMgr.setPeqGroupIdx(peqIndex);
                        } else {
                            logger.d(tag, "error = EQ index is not exist; please save EQ data first.");
                            notifyResult(LorvevelStatusCode.STATUS_CANCEL, null);
                        }
                    } else {
                        logger.d(tag, "error = the eqPayload should not be null if index is 101~104 and saving");
                        notifyResult(LorvevelStatusCode.STATUS_CANCEL, null);
                    }
                } else {
                    logger.d(tag, "error = EQ index range is 0~104; and the eqPayload should not be null if index is 101~104");
                    notifyResult(LorvevelStatusCode.STATUS_CANCEL, null);
                }
            } else if (categoryId == 0) {
                // Category 0 selects group index 0
                currentSettings = new LorvevelEQSettings();
                currentSettings.setCategoryId(0);
                currentSettings.setStatus(1);
                peqMgr.setPeqGroupIdx((byte) 0);
            } else {
                // Select an existing saved EQ
                int eqIndex = peqMgr.peqData.indexOfCategory(categoryId);
                if(eqIndex >= 0 && eqIndex <= eqSettingsList.size()) {
                    logger.d(tag, "state = peqIndex is "
                            + eqIndex);
                    logger.d(tag, "state = mEqSettingList size is "
                            + eqSettingsList.size());
                    // The stored index is 1-based, so the cached list position is one less.
                    currentSettings = eqSettingsList.get(eqIndex - 1);
                    peqMgr.setPeqGroupIdx((byte) eqIndex);
                } else {
                    logger.d(tag, "error = EQ index is invalid");
                    notifyResult(LorvevelStatusCode.STATUS_CANCEL, null);
                    return;
                }
            }
        }
        logger.d(tag, "function = setAndEnable-end");
    }

    /**
     * Executes the REPLACE EQ flow to swap UI extension data between two EQ entries.
     */
    void doReplaceEqSettings(FlowRequest req) {
        logger.d(tag, "function = doReplaceEQSettings-begin");
        peqMgr.setRspTimeoutMs(2000);
        logger.d(tag, "state = setRespTimeout:2000");
        if (LorvevelSdkManager.getInstance().getDeviceType() == DeviceType.EARBUDS &&
                !LorvevelSdkManager.getInstance().partnerExists) {
            logger.d(tag, "error = doReplaceEQSettings: partner is not exist.");
            notifyResult(LorvevelStatusCode.STATUS_CANCEL, null);
        } else {
            replaceCategoryId = (int)req.getParams().get(categoryIdKey);
            replaceCategoryIdTo = (int) req.getParams().get(categoryIdToKey);
            // Both indices come from the device entry list. The source's content index is taken
            // from its 1-based position.
            int index = peqMgr.peqData.indexOfCategory(replaceCategoryId);
            replaceToIndex = peqMgr.peqData.indexOfCategory(replaceCategoryIdTo);
            if (index < 0 || replaceToIndex < 0) {
                logger.d(tag, "error = EQ index is invalid");
                notifyResult(LorvevelStatusCode.STATUS_CANCEL, null);
                return;
            }
            previousEqIndex = peqMgr.peqData.getEntry(index - 1).contentIndex;
            // The swap is issued before the range check below. Success is reported through the
            // replace callback chain.
            peqMgr.swapGroups(replaceCategoryId, replaceToIndex);
            if (index > 100) {
                logger.d(tag, "error = EQ index range is 0~104; and the eqPayload should not be null if index is 101~104");
                notifyResult(LorvevelStatusCode.STATUS_CANCEL, null);
            }
            logger.d(tag, "function = doReplaceEQSettings-end");
        }
    }

    /**
     * Executes the RESET EQ flow for a category.
     */
    void doResetEqSettings(FlowRequest req) {
        if (LorvevelSdkManager.getInstance().getDeviceType() == DeviceType.EARBUDS &&
                !LorvevelSdkManager.getInstance().partnerExists) {
            logger.d(tag, "error = doResetEQSettings: partner is not exist.");
            notifyResult(LorvevelStatusCode.STATUS_CANCEL, null);
        } else {
            peqMgr.setRspTimeoutMs(2000);
            logger.d(tag, "state = setRespTimeout:2000");
            resetCategoryId = (int) req.getParams().get(categoryIdKey);
            // Reset starts by cancelling the current stage. The actual reset is issued from
            // onLoadBackupPeqSubContent.
            peqMgr.cancelStage();
        }
    }

    /**
     * Queues a SET EQ settings flow request.
     *
     * @param categoryId the target EQ category ID
     * @param eqPayload  the EQ parameters to set
     * @param saveOrNot  whether to save the setting
     * @param listener   callback to receive the result
     */
    @Override
    public void setEQSetting(int categoryId, LorvevelEQPayload eqPayload, boolean saveOrNot, LorvevelDeviceListener listener) {
        // Parameters travel to executeFlow through this map under the key fields. doSetEqSettings
        // unboxes the category and save flag, so neither may be absent.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(categoryIdKey, categoryId);
        params.put(payloadKey, eqPayload);
        params.put(saveOrNotKey, saveOrNot);
        FlowRequest req = new FlowRequest(
                LorvevelSdkManager.FlowType.SET_EQ_SETTINGS,
                LorvevelMessageID.PEQ_INFO,
                params,
                listener);
        LorvevelSdkManager.getInstance().addFlow(req);
    }

    /**
     * Queues a REPLACE EQ settings flow request.
     *
     * @param categoryId   the source EQ category ID to replace
     * @param categoryIdTo the destination EQ category ID
     * @param listener     callback to receive the result
     */
    @Override
    public void replaceEQSetting(int categoryId, int categoryIdTo, LorvevelDeviceListener listener) {
        // Both category IDs are looked up in the device entry list when the flow runs, not when it
        // is queued.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(categoryIdKey, categoryId);
        params.put(categoryIdToKey, categoryIdTo);
        FlowRequest req = new FlowRequest(
                LorvevelSdkManager.FlowType.REPLACE_EQ_SETTINGS,
                LorvevelMessageID.REPLACE_EQ_STATUS,
                params,
                listener);
        LorvevelSdkManager.getInstance().addFlow(req);
    }

    /**
     * Queues a RESET EQ settings flow request.
     *
     * @param categoryId the EQ category ID to reset
     * @param listener   callback to receive the result
     */
    @Override
    public void resetEQSetting(int categoryId, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(categoryIdKey, categoryId);
        FlowRequest req = new FlowRequest(
                LorvevelSdkManager.FlowType.RESET_EQ_SETTINGS,
                LorvevelMessageID.RESET_EQ_STATUS,
                params,
                listener);
        LorvevelSdkManager.getInstance().addFlow(req);
    }

    /**
     * Expands a sample rate value into an array of sample rate values.
     * A value below 8000 is a bitmask in which each bit is a {@link SampleRate}
     * ordinal; otherwise 44100 and 48000 are returned, plus the value itself
     * if it is neither of them.
     *
     * @param bitMask the bitmask or a single sample rate
     * @return array of sample rate values (e.g. 44100, 48000, 88200)
     */
    int[] sampleRatesFromMask(int bitMask) {
        LinkedList<Integer> rates = new LinkedList<Integer>();
        // A value below 8000 cannot be a real rate here, so it is read as a mask of SampleRate
        // ordinals from 0 up to R96.
        if (bitMask < SampleRate.R8.getSampleRateValue()) {
            for (short i = 0; i <= (short) SampleRate.R96.ordinal(); i++) {
                if ((bitMask & (1 << i)) != 0) {
                    rates.add(SampleRate.valueOf(i).getSampleRateValue());
                }
            }
        } else {
            // A real rate always yields 44100 and 48000, plus the given rate if different. For
            // example, 96000 gives {44100, 48000, 96000}, and 48000 gives {44100, 48000}.
            rates.add(SampleRate.R441.getSampleRateValue());
            rates.add(SampleRate.R48.getSampleRateValue());
            if(bitMask != SampleRate.R441.getSampleRateValue() &&
                    bitMask != SampleRate.R48.getSampleRateValue()) {
                rates.add(bitMask);
            }
        }
        int[] result = new int[rates.size()];
        for (int i = 0; i < rates.size(); i++) {
            result[i] = rates.get(i);
        }
        return result;
    }

    public LorvevelDevice getDevice() {
        return device;
    }

    /**
     * Maps a raw sample rate integer to its SampleRate enum.
     *
     * @param sampleRate the raw sample rate in Hz
     * @return the corresponding {@link SampleRate} enum, or null if unrecognized
     */
    SampleRate toSampleRateEnum(int sampleRate) {
        // Only these seven rates are accepted. Any other value returns null, which the set flow
        // treats as a cancel.
        switch (sampleRate) {
            case 8000: return SampleRate.R8;
            case 16000: return SampleRate.R16;
            case 32000: return SampleRate.R32;
            case 44100: return SampleRate.R441;
            case 48000: return SampleRate.R48;
            case 88200: return SampleRate.R882;
            case 96000: return SampleRate.R96;
            default: return null;
        }
    }
}
