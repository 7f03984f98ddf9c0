/*
 * Coordinates one shared SDK session. It owns the Connector, lazily builds and caches one control
 * per chip family, and serializes device requests through a static queue. Callers pass a
 * FlowRequest to addFlow, which queues it and, when nothing is running, calls runNextFlow;
 * runNextFlow polls one request, and execFlow routes it by type to the PEQ, common or
 * chip-specific control. Every method that touches the queue or the cached controls takes the same
 * fair reentrant lock, so nested calls from one thread reacquire it instead of blocking. init must
 * run first, because the getters return null while the connector is null.
 */
package app.lorvevel.control;

import android.content.Context;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.PEQControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.lorvevel.sdk.api.utils.FotaStatus;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class LorvevelSdkManager {
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static LorvevelSdkManager instance = new LorvevelSdkManager();
    private Context context;
    private Connector connector;
    /**
     * Each cached control here is built on first request and kept until init or resetManagers
     * clears it, or until its device address stops matching the connector's device.
     */
    private CommonControl commonControl;
    private PeqSettingsController peqControl;
    /**
     * The FOTA controls are cleared only by init; resetManagers leaves them in place, and destroy
     * calls destroy on them but keeps the references.
     */
    private FotaControl ab155xFota;
    private LorvevelFotaControl ab1562Fota;
    private BaseFotaControl ab1568Fota;
    private RelayFotaControl ab1568RelayFota;
    private Ab155xDeviceControl ab155xControl;
    private LorvevelDeviceController ab1562Control;
    private AncDeviceControl ab1568Control;
    private LorvevelDeviceFlow ab158xControl;
    String logTag = "LorvevelSDK";
    LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Selects the control class in getDeviceControl and getFotaControl; UNKNOWN reaches the
     * default branch, so both of them return null.
     */
    public ChipType chipType = ChipType.UNKNOWN;
    public DeviceType deviceType = DeviceType.UNKNOWN;
    FotaStatus fotaStatus = FotaStatus.STATUS_UNKNOWN;
    boolean connected = false;
    boolean isStopping = false;
    boolean partnerExists = false;
    /**
     * Must be true for getDeviceControl, getPeqControl and getFotaControl to return a control;
     * resetManagers sets it back to false, and getCommonControl does not check it.
     */
    boolean chipInitialized = false;
    boolean agentIsRight = false;
    /**
     * Static, like the lock and the queue, so the one-flow-at-a-time rule spans the whole process;
     * non-null means a flow has been handed to a control, and addFlow will then only queue.
     */
    static FlowRequest runningFlow;
    /**
     * Reentrancy lets addFlow call runNextFlow, runNextFlow call itself, and destroy call
     * destroyManagers while already holding the lock; each nested tryLock succeeds at once, and
     * its finally gives back only that one hold.
     */
    static ReentrantLock lock = new ReentrantLock(true);
    /**
     * Concurrent so that addFlow can add outside the lock; removals, by poll and clear, happen
     * only while the lock is held.
     */
    static ConcurrentLinkedQueue<FlowRequest> flowQueue = new ConcurrentLinkedQueue<>();

    public static LorvevelSdkManager getInstance() {
        return instance;
    }

    /**
     * execFlow routes the five EQ types to the PEQ control, GET_CHIP_NAME, GET_DEVICE_TYPE and
     * GET_NVDM_VERSION to the common control, and every other type to the chip-specific control.
     */
    enum FlowType {
        GET_ALL_EQ_SETTINGS,
        GET_RUNNING_EQ_SETTINGS,
        SET_EQ_SETTINGS,
        RESET_EQ_SETTINGS,
        REPLACE_EQ_SETTINGS,
        GET_DEVICE_INFO,
        SET_DEVICE_NAME,
        GET_ANC_SETTINGS,
        SET_ANC_SETTINGS,
        GET_AUTO_PLAY_PAUSE_STATUS,
        SET_AUTO_PLAY_PAUSE_STATUS,
        GET_AUTO_POWER_OFF_STATUS,
        SET_AUTO_POWER_OFF_STATUS,
        GET_MULTI_AI_STATUS,
        SET_MULTI_AI_STATUS,
        GET_FIND_MY_BUDS,
        SET_FIND_MY_BUDS,
        GET_GESTURE_STATUS,
        SET_GESTURE_STATUS,
        RESET_GESTURE_STATUS,
        GET_RUNNING_OTA_INFO,
        GET_TWS_CONNECT_STATUS,
        SYNC_CRC_WITH_DEVICE,
        GET_SEALING_STATUS,
        GET_SEALING_STATUS_WITH_MUSIC,
        GET_BATTERY_INFO,
        GET_CHIP_NAME,
        GET_NVDM_VERSION,
        GET_SMART_SWITCH_STATUS,
        SET_SMART_SWITCH_STATUS,
        GET_TOUCH_STATUS,
        SET_TOUCH_STATUS,
        SEND_CUSTOM_CMD,
        GET_SDK_VERSION,
        GET_SHARE_MODE_STATE,
        SET_SHARE_MODE,
        GET_DEVICE_TYPE,
        GET_SIDETONE_STATUS,
        SET_SIDETONE_STATUS,
        GET_PAIRING_MODE_STATE,
        SET_PAIRING_MODE_STATE,
        GET_LINK_HISTORY,
        SET_DEVICE_LINK,
        GET_ADVANCED_PASSTHROUGH_STATUS,
        SET_ADVANCED_PASSTHROUGH_STATUS,
        START_ANC_USER_TRIGGER,
        STOP_ANC_USER_TRIGGER,
        RESTORE_ANC_USER_TRIGGER_COEF,
        UPDATE_ANC_USER_TRIGGER_COEF,
        GET_EAR_CANAL_COMPENSATION_STATUS,
        SET_EAR_CANAL_COMPENSATION_STATUS,
        GET_ENVIRONMENT_DETECTION_INFO,
        GET_ENVIRONMENT_DETECTION_STATUS,
        SET_ENVIRONMENT_DETECTION_STATUS
    }

    private LorvevelSdkManager() {

    }

    void addFlow(FlowRequest flow) {
        logger.d(logTag, "function = addFlow-begin");
        if (flow == null) {
            logger.d(logTag, "state = flowObj is null");
            return;
        }
        logger.d(logTag, "state = addFlow: " + flow.getType());
        // Queued before the lock is taken, so the request stays queued even when the lock cannot
        // be had within the timeout, and a later runNextFlow picks it up.
        flowQueue.add(flow);
        try {
            // Tries a non-blocking acquire first, then waits up to 3000 ms; if both fail the block
            // is skipped without starting anything, and an interrupt during the wait ends up in
            // the catch.
            if ((lock.tryLock() ||
                    lock.tryLock(3000, TimeUnit.MILLISECONDS))) {
                // The queue is started only when idle; while a flow is running, new requests wait
                // until runNextFlow is called again.
                if (runningFlow == null) {
                    runNextFlow();
                } else {
                    logger.d(logTag, "state = mRunningFlow: " + runningFlow.getType());
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            // Unlocks only when this thread holds the lock, so a failed acquire leaves it
            // untouched; the same pattern repeats in every locked method below.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        logger.d(logTag, "function = addFlow-end");
    }

    /**
     * Takes no lock itself and writes runningFlow, so it relies on being called with the lock
     * held, as runNextFlow does.
     */
    void execFlow(FlowRequest flow) {
        logger.d(logTag, "function = execFlow-begin");
        boolean ret;
        switch (flow.getType()) {
            case GET_ALL_EQ_SETTINGS:
            case GET_RUNNING_EQ_SETTINGS:
            case SET_EQ_SETTINGS:
            case RESET_EQ_SETTINGS:
            case REPLACE_EQ_SETTINGS:
                // Reads the cached peqControl field directly rather than calling getPeqControl, so
                // that control must already exist; a null field throws, and runNextFlow's catch
                // then moves on to the next flow.
                ret = peqControl.executeFlow(flow);
                break;
            case GET_CHIP_NAME:
            case GET_DEVICE_TYPE:
            case GET_NVDM_VERSION:
                ret = commonControl.executeFlow(flow);
                break;
            default:
                // getSdkControl returns null when there is no connector, the chip is not
                // initialized or the chip type is unmatched; the call then throws and is handled
                // the same way.
                ret = getSdkControl().executeFlow(flow);
                break;
        }
        // On false the running slot is freed and the next queued request starts at once, recursing
        // through runNextFlow; on true runningFlow stays set, and the queue waits for the next
        // runNextFlow call.
        if (!ret) {
            logger.d(logTag, "state = ret is false");
            runningFlow = null;
            runNextFlow();
        }
        logger.d(logTag, "function = execFlow-end");
    }

    /**
     * Does not require chipInitialized, unlike the other control getters. A cached control whose
     * device address differs from the connector's has its manager destroyed and is rebuilt.
     */
    DeviceListenerControl getCommonControl() {
        if (connector == null) {
            logger.d(logTag, "error = mLorvevelConnector is null");
            return null;
        }
        if (commonControl == null) {
            logger.d(logTag, "state = create LorvevelCommonControl");
            commonControl = new CommonControl(getConnector());
        } else if (isAnotherDevice(commonControl.getDevice())) {
            commonControl.getCommonMgr().destroy();
            logger.d(logTag, "state = create another LorvevelCommonControl");
            commonControl = new CommonControl(getConnector());
        }
        // Pushed on every call, so a chip type that is set after the control was created still
        // reaches its manager.
        commonControl.getCommonMgr().setChipType(chipType.getName());
        return commonControl;
    }

    /**
     * Maps the chip type to one of four control classes and caches one instance per class. For
     * example, AB1568 and AB1565_DUAL share the AncDeviceControl slot, while AB1568_V3 and every
     * AB158x or AB157x variant share the LorvevelDeviceFlow slot.
     */
    public LorvevelDeviceControl getDeviceControl() {
        if (connector == null) {
            logger.d(logTag, "error = mLorvevelConnector is null");
            return null;
        }
        if (!chipInitialized) {
            logger.d(logTag, "error = chip not initialized");
            return null;
        }
        switch (chipType) {
            case AB155x:
                if (ab155xControl == null) {
                    logger.d(logTag, "state = create AB155xDeviceControl");
                    ab155xControl = new Ab155xDeviceControl(getConnector());
                } else if (isAnotherDevice(ab155xControl.getAgentDevice())) {
                    ab155xControl.getLorvevelMmiMgr().destroy();
                    logger.d(logTag, "state = create another AB155xDeviceControl");
                    ab155xControl = new Ab155xDeviceControl(getConnector());
                }
                return ab155xControl;
            case AB1562:
            case AB1562E:
                if (ab1562Control == null) {
                    logger.d(logTag, "state = create AB1562DeviceControl");
                    ab1562Control = new LorvevelDeviceController(getConnector());
                } else if (isAnotherDevice(ab1562Control.getPrimaryDevice())) {
                    // This family's manager is shut down with release rather than destroy, the
                    // same as in destroyManagers.
                    ab1562Control.getLorvevelMmiMgr().release();
                    logger.d(logTag, "state = create another AB1562DeviceControl");
                    ab1562Control = new LorvevelDeviceController(getConnector());
                }
                return ab1562Control;
            case AB1568:
            case AB1565_DUAL:
            case AB1568_DUAL:
                if (ab1568Control == null) {
                    logger.d(logTag, "state = create AB1568DeviceControl");
                    ab1568Control = new AncDeviceControl(getConnector());
                } else if (isAnotherDevice(ab1568Control.getAgentDevice())) {
                    ab1568Control.getLorvevelMmiMgr().destroy();
                    logger.d(logTag, "state = create another AB1568DeviceControl");
                    ab1568Control = new AncDeviceControl(getConnector());
                }
                return ab1568Control;
            case AB1568_V3:
            case AB158x:
            case AB157x:
            case AB1565_DUAL_V3:
            case AB1568_DUAL_V3:
            case AB158x_DUAL:
            case AB157x_DUAL:
                if (ab158xControl == null) {
                    logger.d(logTag, "state = create AB158xDeviceControl");
                    ab158xControl = new LorvevelDeviceFlow(getConnector());
                } else if (isAnotherDevice(ab158xControl.getAgentDevice())) {
                    ab158xControl.getLorvevelMmiMgr().destroy();
                    logger.d(logTag, "state = create another AB158xDeviceControl");
                    ab158xControl = new LorvevelDeviceFlow(getConnector());
                }
                return ab158xControl;
            default:
                return null;
        }
    }

    /**
     * One PEQ control serves every chip type, and like getCommonControl it passes the current chip
     * type name to its manager on each call.
     */
    public PEQControl getPeqControl() {
        if (connector == null) {
            logger.d(logTag, "error = mLorvevelConnector is null");
            return null;
        }
        if (!chipInitialized) {
            logger.d(logTag, "error = chip not initialized");
            return null;
        }
        if (peqControl == null) {
            logger.d(logTag, "state = create LorvevelPEQControl");
            peqControl = new PeqSettingsController(getConnector());
        } else if (isAnotherDevice(peqControl.getDevice())) {
            peqControl.getLorvevelPeqMgr().destroy();
            logger.d(logTag, "state = create another LorvevelPEQControl");
            peqControl = new PeqSettingsController(getConnector());
        }
        peqControl.getLorvevelPeqMgr().setChipType(chipType.getName());
        return peqControl;
    }

    /**
     * Groups chip types differently from getDeviceControl: AB1568_V3 uses BaseFotaControl like
     * AB1568, and the dual variants use RelayFotaControl.
     */
    public LorvevelFOTAControl getFotaControl() {
        if (connector == null) {
            logger.d(logTag, "error = mLorvevelConnector is null");
            return null;
        }
        if (!chipInitialized) {
            logger.d(logTag, "error = chip not initialized");
            return null;
        }
        switch (chipType) {
            case AB155x:
                if (ab155xFota == null) {
                    logger.d(logTag, "state = create AB155xFotaControl");
                    ab155xFota = new FotaControl(connector);
                } else if (isAnotherDevice(ab155xFota.getDevice())) {
                    ab155xFota.destroy();
                    logger.d(logTag, "state = create another AB155xFotaControl");
                    ab155xFota = new FotaControl(connector);
                }
                return ab155xFota;
            case AB1562:
            case AB1562E:
                if (ab1562Fota == null) {
                    logger.d(logTag, "state = create AB1562FotaControl");
                    ab1562Fota = new LorvevelFotaControl(connector);
                } else if (isAnotherDevice(ab1562Fota.getDevice())) {
                    ab1562Fota.destroy();
                    logger.d(logTag, "state = create another AB1562FotaControl");
                    ab1562Fota = new LorvevelFotaControl(connector);
                }
                return ab1562Fota;
            case AB1568:
            case AB1568_V3:
                if (ab1568Fota == null) {
                    logger.d(logTag, "state = create AB1568FotaControl");
                    ab1568Fota = new BaseFotaControl(connector);
                } else if (isAnotherDevice(ab1568Fota.getDevice())) {
                    ab1568Fota.destroy();
                    logger.d(logTag, "state = create another AB1568FotaControl");
                    ab1568Fota = new BaseFotaControl(connector);
                }
                return ab1568Fota;
            case AB158x:
            case AB157x:
                // Shares the ab1568Fota slot with the AB1568 case and is built with the extra
                // argument 2; an existing instance is returned as is, whichever constructor built
                // it, because only the device address is compared.
                if (ab1568Fota == null) {
                    logger.d(logTag, "state = create AB1568FotaControl");
                    ab1568Fota = new BaseFotaControl(connector, 2);
                } else if (isAnotherDevice(ab1568Fota.getDevice())) {
                    ab1568Fota.destroy();
                    logger.d(logTag, "state = create another AB1568FotaControl");
                    ab1568Fota = new BaseFotaControl(connector, 2);
                }
                return ab1568Fota;
            case AB1565_DUAL:
            case AB1568_DUAL:
            case AB1565_DUAL_V3:
            case AB1568_DUAL_V3:
                if (ab1568RelayFota == null) {
                    logger.d(logTag, "state = create AB1568RelayFotaControl");
                    ab1568RelayFota = new RelayFotaControl(connector);
                } else if (isAnotherDevice(ab1568RelayFota.getDevice())) {
                    ab1568RelayFota.destroy();
                    logger.d(logTag, "state = create another AB1568RelayFotaControl");
                    ab1568RelayFota = new RelayFotaControl(connector);
                }
                return ab1568RelayFota;
            case AB158x_DUAL:
            case AB157x_DUAL:
                // Shares the ab1568RelayFota slot with the other dual types and follows the same
                // reuse rule, built with the extra argument 2.
                if (ab1568RelayFota == null) {
                    logger.d(logTag, "state = create AB1568RelayFotaControl:2 pages");
                    ab1568RelayFota = new RelayFotaControl(connector, 2);
                } else if (isAnotherDevice(ab1568RelayFota.getDevice())) {
                    ab1568RelayFota.destroy();
                    logger.d(logTag, "state = create another AB1568RelayFotaControl:2 pages");
                    ab1568RelayFota = new RelayFotaControl(connector, 2);
                }
                return ab1568RelayFota;
            default:
                return null;
        }
    }

    /**
     * Passing UNKNOWN makes getDeviceControl and getFotaControl return null until chipType is
     * replaced.
     */
    public void init(Context context) {
        logger.d(logTag, "function = init()");
        init(context, ChipType.UNKNOWN);
    }

    public void init(Context context, ChipType chipType) {
        logger.d(logTag, "function = init(): " + chipType);
        try {
            if ((lock.tryLock() ||
                    lock.tryLock(3000, TimeUnit.MILLISECONDS))) {
                this.context = context;
                this.chipType = chipType;
                // A fresh Connector replaces the current one, and every cached control is dropped
                // so the getters build new ones on it; chipInitialized and the flow queue keep
                // their values.
                connector = new Connector(context);
                commonControl = null;
                peqControl = null;
                ab155xFota = null;
                ab1562Fota = null;
                ab1568Fota = null;
                ab1568RelayFota = null;
                ab155xControl = null;
                ab1562Control = null;
                ab1568Control = null;
                ab158xControl = null;
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    public void destroy() {
        logger.d(logTag, "function = destroy()");
        try {
            if ((lock.tryLock() ||
                    lock.tryLock(3000, TimeUnit.MILLISECONDS))) {
                // destroyManagers reacquires the lock reentrantly; the FOTA controls are destroyed
                // after it and the connector last, and if init never ran, the exception from the
                // null connector is caught and logged.
                destroyManagers();
                if (ab155xFota != null) {
                    ab155xFota.destroy();
                }
                if (ab1562Fota != null) {
                    ab1562Fota.destroy();
                }
                if (ab1568Fota != null) {
                    ab1568Fota.destroy();
                }
                if (ab1568RelayFota != null) {
                    ab1568RelayFota.destroy();
                }
                connector.destroy();
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * Shuts down the manager behind each cached non-FOTA control but keeps the references;
     * resetManagers nulls them afterwards.
     */
    void destroyManagers() {
        logger.d(logTag, "function = destroyMgr-begin");
        try {
            if ((lock.tryLock() ||
                    lock.tryLock(3000, TimeUnit.MILLISECONDS))) {
                if (ab155xControl != null) {
                    ab155xControl.getLorvevelMmiMgr().destroy();
                }
                if (ab1562Control != null) {
                    ab1562Control.getLorvevelMmiMgr().release();
                }
                if (ab1568Control != null) {
                    ab1568Control.getLorvevelMmiMgr().destroy();
                }
                if (ab158xControl != null) {
                    ab158xControl.getLorvevelMmiMgr().destroy();
                }
                if (peqControl != null) {
                    peqControl.getLorvevelPeqMgr().destroy();
                }
                if (commonControl != null) {
                    commonControl.getCommonMgr().destroy();
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        logger.d(logTag, "function = destroyMgr-end");
    }

    void resetManagers() {
        logger.d(logTag, "function = initMgr-begin");
        try {
            if ((lock.tryLock() ||
                    lock.tryLock(3000, TimeUnit.MILLISECONDS))) {
                destroyManagers();
                commonControl = null;
                peqControl = null;
                ab155xControl = null;
                ab1562Control = null;
                ab1568Control = null;
                ab158xControl = null;
                // With both reset, getDeviceControl, getPeqControl and getFotaControl return null
                // until the chip type and chipInitialized are set again.
                chipType = ChipType.UNKNOWN;
                chipInitialized = false;
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        logger.d(logTag, "function = initMgr-end");
    }

    /**
     * Drops pending requests and forgets the running one without notifying its control, so the
     * next addFlow starts at once.
     */
    void resetFlowQueue() {
        logger.d(logTag, "function = initFlowQueue-begin");
        try {
            if ((lock.tryLock() ||
                    lock.tryLock(3000, TimeUnit.MILLISECONDS))) {
                flowQueue.clear();
                runningFlow = null;
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        logger.d(logTag, "function = initFlowQueue-end");
    }

    // True when the given device is not the one the connector currently targets.
    boolean isAnotherDevice(LorvevelDevice device) {
        // Compares target addresses with equals, so a different device object at the same address
        // counts as the same device; the given device and the connector's device must both be
        // non-null.
        LorvevelDevice connectedDevice = connector.getDevice();
        return !device.getTargetAddr().equals(connectedDevice.getTargetAddr());
    }

    void runNextFlow() {
        logger.d(logTag, "function = runNextFlow-begin");
        try {
            if ((lock.tryLock() ||
                    lock.tryLock(3000, TimeUnit.MILLISECONDS))) {
                // An empty queue also clears runningFlow, which marks the manager idle for the
                // next addFlow.
                if (flowQueue.isEmpty()) {
                    runningFlow = null;
                    logger.d(logTag, "state = mFlowQueue-isEmpty");
                    return;
                }
                FlowRequest flow = flowQueue.poll();
                // Set before execFlow runs, so an addFlow arriving meanwhile only queues its
                // request.
                runningFlow = flow;
                if (flow == null) {
                    logger.d(logTag, "state = mRunningFlow is null");
                    return;
                }
                execFlow(flow);
            }
        } catch (Exception e) {
            logger.e(e);
            // Skip the failed flow and continue with the next queued one.
            runningFlow = null;
            // Runs inside the catch while the lock is still held, so a long run of failing flows
            // nests one call per flow.
            runNextFlow();
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        logger.d(logTag, "function = runNextFlow-end");
    }

    public SdkBaseControl getSdkControl() {
        LorvevelDeviceControl control = getDeviceControl();
        if (control == null) {
            return null;
        }
        // The cast requires every control returned by getDeviceControl to extend SdkBaseControl,
        // whose executeFlow is what execFlow calls; null passes through unchanged.
        return (SdkBaseControl) control;
    }

    public ChipType getChipType() {
        return chipType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public FotaStatus getFotaStatus() {
        return fotaStatus;
    }

    public Connector getConnector() {
        return connector;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Returns the partnerExists field.
     */
    public boolean isPartnerExisting() {
        return partnerExists;
    }

}
