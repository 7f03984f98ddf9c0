/*
 * Runs a firmware-over-the-air session for one device by wrapping a FotaManager. Construction
 * picks a BLE or classic transport from the device's preferred protocol, then builds the manager
 * and attaches two listeners. Each public operation takes the ReentrantLock with a timeout, so
 * only one runs at a time, and records its outcome in the shared LorvevelSdkManager fields
 * fotaStatus, connected and isStopping. requestDFUInfo blocks on flowLock until agentListener's
 * onVersion has gathered the versions and notifies it. transferListener turns manager events into
 * status and progress callbacks. Subclasses swap in another manager through the protected hook
 * methods.
 */
package app.lorvevel.control;

import android.os.Handler;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.ota.FotaInfo;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.ota.RofsInfo;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.FotaStatus;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import app.manager.DeviceManager;
import transport.BleTransport;
import transport.ClassicTransport;
import transport.Transport;
import app.fota.FotaCommandListener;
import app.fota.FotaListener;
import app.fota.FotaManager;
import app.fota.FotaStatus2;
import app.role.DeviceRole2;

public class BaseFotaControl implements LorvevelFOTAControl {
    DeviceManager sdkContext;
    FotaManager fotaManager;
    LorvevelLogger logger = LorvevelLogger.getInstance();
    protected String tag = "AB1568FotaControl";
    LorvevelDevice device;
    protected Transport transport;
    /**
     * Serializes the public operations. Each one tries it immediately, then with a timeout, and
     * releases it in finally only if held, so a call that cannot get it just returns its failure
     * value.
     */
    ReentrantLock lock = new ReentrantLock();
    private final int timeoutMs = 5000;
    /**
     * Set by onAgentChannelReceived. It decides which slot agent and partner versions fill in
     * onVersion.
     */
    private boolean rightSide = false;
    /**
     * Last value computed by updateProgress, from 0 to 100. startTransfer resets it to 0.
     */
    protected int progress = 0;
    Connector session;
    FotaInfo fotaInfo;
    /**
     * Chosen by requestDFUInfo(FotaTargetEnum) or startDataTransfer. It controls whether one or
     * two versions are awaited, whether progress is split into halves, and what is passed to
     * FotaManager.start.
     */
    protected boolean dualTarget = true;
    /**
     * Monitor that hands version results from the listener back to a caller blocked in
     * requestDFUInfo. stopDataTransfer also notifies it to release such a waiter.
     */
    private Object flowLock = new Object();
    String leftVersion, rightVersion;
    /**
     * The notify and register loops also synchronize on this queue, so adding or removing a
     * listener never interleaves with a notification pass.
     */
    ConcurrentLinkedQueue<LorvevelFOTAStatusListener> statusListeners;
    LorvevelFOTAStatusListener externalListener;

    /**
     * Passed to the manager's setChannelMode at each transfer start. It is 1 unless the
     * two-argument constructor sets it.
     */
    protected int channelMode = 1;

    public BaseFotaControl(Connector session) {
        this.session = session;
        // initConnection must run first, because initManager reads the device, sdkContext and
        // transport that it sets. Because initManager is called here, a subclass override runs
        // before that subclass's own field initializers.
        initConnection();
        initManager();
    }

    public BaseFotaControl(Connector session, int channelMode) {
        this.session = session;
        this.channelMode = channelMode;
        initConnection();
        initManager();
    }

    @Override
    public boolean stopDataTransfer() {
        logger.d(tag, "function = stopDataTransfer-begin");
        boolean result = false;
        // Wakes a caller blocked in requestDFUInfo before trying the operation lock. That caller
        // keeps the lock while waiting and would otherwise hold it for up to five seconds.
        synchronized (flowLock) {
            logger.d(tag, "state = notify FlowLock");
            flowLock.notify();
        }

        try {
            // Succeeds at once if the lock is free, otherwise waits up to 10 s. If both attempts
            // fail, result stays false and the manager is not cancelled.
            if (lock.tryLock() || lock.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
                stopManager();
                result = true;
            }
        } catch (Exception ex) {
            logger.e(ex);
            // Any exception, including an interrupt during the timed wait, is recorded as
            // EXCEPTION in the shared status.
            LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            // Needed because the lock may never have been acquired when the timed attempt failed
            // or threw.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        logger.d(tag, "function = stopDataTransfer-end");
        return result;
    }

    protected void stopManager() {
        fotaManager.cancel();
    }

    @Override
    public boolean applyNewFirmware(int reboot) {
        logger.d(tag, "function = applyNewFirmware-begin");
        boolean result = false;
        try {
            if (lock.tryLock() || lock.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
                // Marks the session connected and not stopping before the commit starts. A true
                // result means the commit was started; onCommitDone later reports success.
                LorvevelSdkManager.getInstance().connected = true;
                LorvevelSdkManager.getInstance().isStopping = false;
                applyFirmware(reboot);
                result = true;
            }
        } catch (Exception ex) {
            logger.e(ex);
            LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        logger.d(tag, "function = applyNewFirmware-end");
        return result;
    }

    /**
     * Hook that subclasses override to send the commit to their own manager. The option is passed
     * through unchanged.
     */
    protected void applyFirmware(int option) {
        fotaManager.startCommitProcess(option);
    }

    @Override
    public void destroy() {
        logger.d(tag, "function = destroy-begin");
        fotaManager.destroy();
        logger.d(tag, "function = destroy-end");
    }

    @Override
    public FotaInfo requestDFUInfo() {
        logger.d(tag, "function = requestDFUInfo-begin");
        try {
            // The shorter 5 s timeoutMs is used both to take the lock and to wait for versions.
            if (lock.tryLock() || lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS)) {
                synchronized (flowLock) {
                    // Clearing these means a stale result from an earlier request cannot be
                    // returned, and onVersion must see both versions again before a dual request
                    // completes.
                    fotaInfo = null;
                    leftVersion = null;
                    rightVersion = null;
                    // The request starts while flowLock is held, so onVersion's synchronized
                    // notify cannot run before the wait begins and the wake-up is not lost.
                    startDfuFlow();
                    logger.d(tag, "state = FlowLock with timeout " + timeoutMs / 1000 + "s");
                    // Returns on notify from onVersion or stopDataTransfer, or after 5 s. On
                    // timeout fotaInfo is still null, and null is returned.
                    flowLock.wait(timeoutMs);
                }
            }
        } catch (Exception ex) {
            logger.e(ex);
            LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        logger.d(tag, "function = requestDFUInfo-end");
        return fotaInfo;
    }

    @Override
    public FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum fotaTargetEnum) {
        // Any target other than Single, Dual included, selects the dual flow.
        switch (fotaTargetEnum) {
            case Single:
                dualTarget = false;
                break;
            default:
                dualTarget = true;
                break;
        }

        return requestDFUInfo();
    }

    @Override
    public RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum fotaTargetEnum) {
        // Always returns null here.
        return null;
    }

    @Override
    public int getCurrentProgress() {
        return progress;
    }

    @Override
    public LorvevelDevice getDevice() {
        return device;
    }

    @Override
    public FotaStatus getOTAStatus() {
        // Reads the status held by the LorvevelSdkManager singleton, not a field of this object.
        return LorvevelSdkManager.getInstance().fotaStatus;
    }

    protected void startDfuFlow() {
        if (dualTarget) {
            fotaManager.requestDualFotaInfo();
        } else {
            fotaManager.requestSingleFotaInfo();
        }
    }

    @Override
    public boolean startDataTransfer(FotaSettings fotaSettings, LorvevelFOTAStatusListener listener) {
        logger.d(tag, "function = startDataTransfer-begin");
        logger.d(tag, "variable = FotaMode: " + fotaSettings.getFotaMode());
        logger.d(tag, "variable = BatteryLevelThrd: " + fotaSettings.getBatteryLevelThrd());

        try {
            if (lock.tryLock() || lock.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
                LorvevelSdkManager.getInstance().isStopping = false;
                externalListener = listener;
                // Only Dual selects dual here. This differs from requestDFUInfo(FotaTargetEnum),
                // which treats every target except Single as dual.
                dualTarget = fotaSettings.getFotaTarget() == FotaSettings.FotaTargetEnum.Dual;
                boolean background = false;
                boolean adaptive = false;
                // Background sets background. Adaptive sets both background and adaptive. Any
                // other mode leaves both false. adaptive is passed on as the moveToBackground
                // argument.
                switch (fotaSettings.getFotaMode()) {
                    case Background:
                        background = true;
                        break;
                    case Adaptive:
                        background = true;
                        adaptive = background;
                        break;
                }

                // A false result skips the transfer and reports FOTA_START_FAIL. In this class
                // setFilePath always returns true.
                if (setFilePath(fotaSettings)) {
                    startTransfer(fotaSettings.getBatteryLevelThrd(), background, adaptive, fotaSettings.getPartialReadFlashLengthKB());
                    LorvevelSdkManager.getInstance().connected = true;
                    LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.STATUS_STARTED;
                } else {
                    LorvevelSdkManager.getInstance().connected = false;
                    LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.FOTA_START_FAIL;
                }

                // The status is delivered on the main looper of the connection manager's context.
                // The runnable reads fotaStatus when it runs, not when it is posted, so a later
                // change would be reported instead.
                Handler handler = new Handler(session.getConnectionMgr().getContext().getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyStatus(LorvevelSdkManager.getInstance().fotaStatus);
                    }
                });
            }
        } catch (Exception ex) {
            logger.e(ex);
            LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
            LorvevelSdkManager.getInstance().connected = false;
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        logger.d(tag, "function = startDataTransfer-end");
        // True only if the transfer was started, and false after a start failure or exception. If
        // the lock could not be taken, it returns whatever value the shared flag already held.
        return LorvevelSdkManager.getInstance().connected;
    }

    protected FotaListener transferListener = new FotaListener() {
        @Override
        public void onQueryComplete() {
            logger.d(tag, "function = onTransferCompleted");
            // Reports a full 100 here, because updateProgress never reports more than 99.
            notifyProgress(100);
            LorvevelSdkManager.getInstance().connected = false;
            LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.STATUS_REBOOT;
            notifyStatus(LorvevelSdkManager.getInstance().fotaStatus);
        }

        @Override
        public void onCommitDone() {
            logger.d(tag, "function = onDeviceRebooted");
            LorvevelSdkManager.getInstance().isStopping = false;
            LorvevelSdkManager.getInstance().connected = false;
            LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.STATUS_SUCCEED;
            notifyStatus(LorvevelSdkManager.getInstance().fotaStatus);
        }

        @Override
        public void onTransferStarted() {
            logger.d(tag, "function = onCompleted");
        }

        @Override
        public void onDeviceConnected() {
            logger.d(tag, "function = onRhoCompleted");
        }

        @Override
        public void onError(FotaStatus2 errorEnum) {
            logger.d(tag, "function = onFailed: errorEnum: " + errorEnum);
            LorvevelSdkManager.getInstance().isStopping = false;
            LorvevelSdkManager.getInstance().connected = false;
            // Clears the file path through the overridable hook, so a subclass's null branch also
            // runs.
            setFilePath(null);
            // Maps by ordinal, so the reported status is right only if FotaStatus2 and FotaStatus
            // list their values in matching order.
            LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.getEnum(errorEnum.ordinal());
            notifyStatus(LorvevelSdkManager.getInstance().fotaStatus);
        }

        @Override
        public void onConnected() {

        }

        @Override
        public void onTransferDone() {
            logger.d(tag, "function = onRhoNotification");
            // Marks the stopping phase. onCommitDone, onError, or a new start or apply clears it
            // again.
            LorvevelSdkManager.getInstance().isStopping = true;
        }

        @Override
        public void onProgress(int p, DeviceRole2 role) {
            updateProgress(p, role);
        }
    };

    /**
     * Calls the listener given to startDataTransfer first, then every registered listener, all on
     * the calling thread.
     */
    private void notifyStatus(FotaStatus status) {
        if (externalListener != null) {
            externalListener.onFotaStatusChanged(status);
        }

        synchronized (statusListeners) {
            for (LorvevelFOTAStatusListener listener : statusListeners) {
                listener.onFotaStatusChanged(status);
            }
        }
    }

    protected void notifyProgress(int progress) {
        if (externalListener != null) {
            externalListener.onFotaProgressChanged(progress);
        }

        synchronized (statusListeners) {
            for (LorvevelFOTAStatusListener listener : statusListeners) {
                listener.onFotaProgressChanged(progress);
            }
        }
    }

    @Override
    public void registerOTAStatusListener(LorvevelFOTAStatusListener listener) {
        logger.d(tag, "function = registerOTAStatusListener-begin");

        synchronized (statusListeners) {
            // Duplicates are ignored, so a listener registered twice is still notified once per
            // event.
            if (!statusListeners.contains(listener)) {
                statusListeners.add(listener);
            }
        }
        logger.d(tag, "function = registerOTAStatusListener-end");
    }

    @Override
    public void unregisterOTAStatusListener(LorvevelFOTAStatusListener listener) {
        logger.d(tag, "function = unregisterOTAStatusListener-begin");
        synchronized (statusListeners) {
            // Removing a listener that was never registered does nothing.
            if (statusListeners.contains(listener)) {
                statusListeners.remove(listener);
            }
        }
        logger.d(tag, "function = unregisterOTAStatusListener-end");
    }

    /**
     * Only the agent-channel and version callbacks act; the rest are empty.
     */
    FotaCommandListener agentListener = new FotaCommandListener() {
        @Override
        public void onAgentChannelReceived(boolean isRightSide) {
            logger.d(tag, "function = onAgentChannelReceived: isRightSide: " + isRightSide);
            rightSide = isRightSide;
        }

        @Override
        public void onStatus(String status) {

        }

        @Override
        public void onCompleted(String message) {

        }

        @Override
        public void onBatteryStatus(byte role, int level) {

        }

        @Override
        public void onFotaState(byte role, String state, int stateValue) {

        }

        @Override
        public void onVersion(byte role, String version) {
            // left slot: agent on the left side or partner on the right side
            if ((role == DeviceRole2.AGENT.getId() && !rightSide) ||
                    (role == DeviceRole2.PARTNER.getId() && rightSide)) {
                leftVersion = version;
            } else {
                rightVersion = version;
            }

            // In single mode the first version to arrive completes the request, whichever slot it
            // filled.
            if (!dualTarget) {
                synchronized (flowLock) {
                    fotaInfo = new FotaInfo(version, null);
                    logger.d(tag, "state = notify FlowLock");
                    flowLock.notify();
                }
            } else if (leftVersion != null && rightVersion != null) {
                synchronized (flowLock) {
                    if (rightSide) {
                        fotaInfo = new FotaInfo(rightVersion, leftVersion);
                    } else {
                        fotaInfo = new FotaInfo(leftVersion, rightVersion);
                    }

                    logger.d(tag, "state = notify FlowLock");
                    flowLock.notify();
                }
            }
        }

        @Override
        public void onTransmitInterval(byte role, short interval) {

        }

        @Override
        public void onError(String message) {

        }
    };


    @Override
    public void preTransferInit() {
    }

    @Override
    public void postTransferCleanup() {
    }

    protected void initManager() {
        fotaManager = new FotaManager(sdkContext, transport);
        // startTransfer sets the address again before each start.
        fotaManager.setDeviceAddress(device.getTargetAddr());
        fotaManager.addListener(transferListener);
        fotaManager.setCommandListener(agentListener);
    }

    protected boolean setFilePath(FotaSettings fotaSettings) {

        // A null settings object clears the path, as onError does after a failure.
        if (fotaSettings == null) {
            logger.d(tag, "state = doMgrSetFilePath: fotaSettings is null");
            fotaManager.setFilePath(null);
        } else {
            // The base manager takes only the right bin path.
            fotaManager.setFilePath(fotaSettings.getRightBinFilePath());
        }
        return true;
    }

    protected void startTransfer(int batLevel, boolean background, boolean moveToBackground, int partialReadKB) {
        // Reset so the first report of a new transfer starts from 0.
        progress = 0;
        fotaManager.setDeviceAddress(device.getTargetAddr());
        fotaManager.setChannelMode(channelMode);
        fotaManager.start(batLevel, background, dualTarget, moveToBackground, partialReadKB);
    }

    void initConnection() {
        device = session.getDevice();
        sdkContext = session.getConnectionMgr();
        statusListeners = new ConcurrentLinkedQueue<>();

        // Any protocol other than BLE falls back to the classic transport.
        if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) {
            BleTransport bleTransport = new BleTransport(device.getTargetAddr());
            bleTransport.setLinkMode(1);
            transport = bleTransport;
        } else {
            ClassicTransport classicTransport = new ClassicTransport(device.getTargetAddr());
            transport = classicTransport;
        }
    }

    protected void updateProgress(int p, DeviceRole2 role) {
        progress = p;
        // Dual mode gives each side half the range: agent p becomes p/2 and partner p becomes 50 +
        // p/2. Partner at 40 stores 70 and reports 69. Agent at 100 stores and reports 50. In
        // single mode p=100 is stored as 100 and reported as 99.
        if (dualTarget) {
            progress /= 2;
            if (role == DeviceRole2.PARTNER) {
                progress += 50;
            }
        }
        // the stored progress stays; only the reported value above 50 is lowered by one
        notifyProgress(progress > 50 ? progress - 1 : progress);
    }
}
