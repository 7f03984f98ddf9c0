/*
 * Runs an over-the-air firmware update for one device through a FotaProtocolController, which the
 * constructor builds with a transport matching the device's preferred protocol and two listeners:
 * one for transfer events, one for version and file-system replies. requestDFUInfo and
 * requestROFSVersion send a query, then block on flowLock for up to 5 seconds until the version
 * listener builds fotaInfo or rofsInfo and calls notify. startDataTransfer picks bin files from
 * the settings and starts the transfer. The transfer listener turns per-role step percentages into
 * one overall progress and writes the update status kept in LorvevelSdkManager, which the public
 * methods also read and write.
 */
package app.lorvevel.control;

import android.os.Handler;

import app.manager.DeviceManager;
import app.fota3.FotaAction;
import app.fota3.DualFotaInfo;
import app.fota3.FotaPartitionInfo;
import app.fota3.FotaStep;
import app.role.DeviceRole2;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.ota.FotaInfo;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.ota.RofsInfo;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.FotaStatus;
import fota.FotaExListener;
import fota.FotaListener;
import fota.FotaManager;
import fota.FotaProtocolController;
import transport.BleTransport;
import transport.ClassicTransport;
import transport.Transport;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class LorvevelFotaControl implements LorvevelFOTAControl {

    /**
     * Besides tagging log lines, this is the key under which both listeners are registered with
     * fotaProtocol.
     */
    String logTag = "AB1562FotaControl";
    LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Serialises applyNewFirmware, the two request methods, startDataTransfer and
     * stopDataTransfer; each tries at once, then waits 5 or 10 seconds, and unlocks in finally
     * only if this thread holds it.
     */
    ReentrantLock lock = new ReentrantLock();
    LorvevelDevice device;
    Connector session;
    private final int timeoutMs = 5000;
    /**
     * Set by the transfer listener's onBusyChanged; in dual mode it picks which side's version
     * gets its major part zeroed and the order of the two file-system versions in rofsInfo.
     */
    private boolean rightSide = false;
    /**
     * Last overall percentage sent to listeners, kept in 0..100 by the mapping in onStep and
     * returned by getCurrentProgress.
     */
    private int progress = 0;
    private boolean cancelled = false;
    /**
     * True for the SpecialUpgrade type or after the automatic commit in onTransferCompleted; it
     * makes onStep map step values onto the second half of the progress bar.
     */
    private boolean specialUpgrade = false;
    /**
     * Written only by the version listener's onBusyChanged; it picks 2M or 4M flash and whether
     * startDataTransfer looks for a file-system image.
     */
    private boolean fileSystemUpgrade = false;
    /**
     * Recomputed on each version reply and set by the RestoreNewFileSystem actions; when true, a
     * completed transfer stops at STATUS_REBOOT instead of starting the automatic second commit.
     */
    private boolean restoreFileSystem = true;
    /**
     * Chooses single or dual version queries and progress mapping; the request methods set it from
     * their target argument and startDataTransfer sets it from the settings.
     */
    private boolean dualTarget = true;
    private DualFotaInfo dualVersionInfo;
    private FotaPartitionInfo agentVersionInfo;
    /**
     * Null until startDataTransfer runs; onTransferCompleted and onStep ignore events while it is
     * null.
     */
    private FotaSettings settings;
    private FotaExListener transferListener;
    private FotaListener versionListener;
    /**
     * The listener passed to startDataTransfer, called before the registered ones and replaced on
     * each start.
     */
    LorvevelFOTAControl.LorvevelFOTAStatusListener statusListener;

    ConcurrentLinkedQueue<LorvevelFOTAControl.LorvevelFOTAStatusListener> statusListeners;

    String leftVersion, rightVersion, agentFsVersion, partnerFsVersion;
    /**
     * Result slots written by the version listener under flowLock and returned by the request
     * methods; each request clears its own slot first, so a reply that never comes yields null.
     */
    FotaInfo fotaInfo;
    RofsInfo rofsInfo;
    DeviceManager linkSession;
    FotaProtocolController fotaProtocol;
    /**
     * Monitor on which a request method waits for its reply; the version listener and
     * stopDataTransfer notify it.
     */
    private Object flowLock = new Object();

    /**
     * Both listeners are built before fotaProtocol exists; they only use it once callbacks arrive
     * after registration at the end of this constructor.
     */
    public LorvevelFotaControl(Connector session){
        this.transferListener = new FotaExListener() {
            @Override
            public void onBusyChanged(boolean isRightSide) {
                logger.d(logTag, "function = onAgentChannelReceived: isRightSide: " + isRightSide);
                LorvevelFotaControl.this.rightSide = isRightSide;
            }

            @Override
            public void onTransferCompleted() {
                logger.d(logTag, "function = onTransferCompleted");
                // Completion is ignored before startDataTransfer has stored settings, or once the
                // shared connected flag has been cleared by an error, reboot or earlier
                // completion.
                if (LorvevelFotaControl.this.settings == null || !LorvevelSdkManager.getInstance().connected) {
                    return;
                }
                // With a file-system upgrade whose state strings do not yet match the expected
                // pair ("02 22" single, "03 22" on both dual sides), a second stage remains, so
                // only 50 is reported; for example dual states "03 22" and "01 01" give 50, and
                // any non-file-system transfer gives 100.
                if (LorvevelFotaControl.this.fileSystemUpgrade && (!LorvevelFotaControl.this.dualTarget ? !LorvevelFotaControl.this.agentVersionInfo.fotaState.equals("02 22") : (!LorvevelFotaControl.this.dualVersionInfo.agentState.equals("03 22") || !LorvevelFotaControl.this.dualVersionInfo.partnerState.equals("03 22")))) {
                    LorvevelFotaControl.this.notifyProgressChanged(50);
                } else {
                    LorvevelFotaControl.this.notifyProgressChanged(100);
                }
                // The flow ends at STATUS_REBOOT when there is no file-system stage, the restore
                // stage is already set, or the update runs in the background; otherwise a new
                // thread commits the firmware to begin the second stage.
                if (!LorvevelFotaControl.this.fileSystemUpgrade || LorvevelFotaControl.this.restoreFileSystem || LorvevelFotaControl.this.settings.isBackgroundFOTA()) {
                    LorvevelSdkManager.getInstance().connected = false;
                    LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.STATUS_REBOOT;
                    LorvevelFotaControl.this.notifyStatusChanged(LorvevelSdkManager.getInstance().fotaStatus);
                    return;
                }
                // A separate thread keeps the callback thread free, since applyNewFirmware may
                // wait up to 10 seconds for the lock after the one-second pause.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LorvevelSdkManager.getInstance().isStopping = false;
                            LorvevelSdkManager.getInstance().connected = false;
                            LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.STATUS_AUTO_REBOOT;
                            LorvevelFotaControl.this.notifyStatusChanged(LorvevelSdkManager.getInstance().fotaStatus);
                            // STATUS_AUTO_REBOOT is announced first, then the commit uses the
                            // battery threshold from the stored settings.
                            Thread.sleep(1000L);
                            LorvevelFotaControl.this.applyNewFirmware(LorvevelFotaControl.this.settings.getBatteryLevelThrd());
                            // Set after the commit so later onStep values for the second stage map
                            // into the 50..100 range.
                            LorvevelFotaControl.this.specialUpgrade = true;
                        } catch (Exception e) {
                            LorvevelFotaControl.this.logger.e(e);
                        }
                    }
                }).start();
            }

            @Override
            public void onRebooted() {
                // A reboot report ends the flow with STATUS_SUCCEED and clears the shared stopping
                // and connected flags.
                logger.d(logTag, "function = onDeviceRebooted");
                LorvevelSdkManager.getInstance().isStopping = false;
                LorvevelSdkManager.getInstance().connected = false;
                LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.STATUS_SUCCEED;
                LorvevelFotaControl.this.notifyStatusChanged(LorvevelSdkManager.getInstance().fotaStatus);
            }

            @Override
            public void onCompleted() {
                logger.d(logTag, "function = onCompleted");
            }

            @Override
            public void onStep(int role, int percent) {
                logger.d(logTag, "function = onProgressChanged: role: " + role + "; progress: " + percent);
                // Steps of 0 and 100 are skipped, as are all steps before settings exist;
                // onTransferCompleted reports the end value itself.
                if (percent != 0 && percent != 100 && LorvevelFotaControl.this.settings != null) {
                    // In background mode a step of exactly 50 is dropped and the previous progress
                    // stands.
                    if (LorvevelFotaControl.this.settings.isBackgroundFOTA() && percent == 50) {
                        return;
                    }
                    // A single target passes the step percentage straight through.
                    if (!LorvevelFotaControl.this.dualTarget) {
                        LorvevelFotaControl.this.progress = percent;
                        LorvevelFotaControl.this.notifyProgressChanged(LorvevelFotaControl.this.progress);
                        return;
                    }
                    // Dual with a file system uses two stages. In the second stage, a step p from
                    // 50 to 100 maps the agent onto 50..75 and the partner onto 75..100; for
                    // example, agent 80 gives 30/2+50=65 and partner 90 gives 20+75=95.
                    if (LorvevelFotaControl.this.fileSystemUpgrade) {
                        if (LorvevelFotaControl.this.specialUpgrade) {
                            if (role == DeviceRole2.PARTNER.getId()) {
                                if (percent == 50) {
                                    LorvevelFotaControl.this.progress = 75;
                                } else {
                                    LorvevelFotaControl.this.progress = (percent - 50) / 2 + 75;
                                }
                            } else {
                                LorvevelFotaControl.this.progress = percent != 50 ? (percent - 50) / 2 + 50 : percent;
                            }
                        } else if (LorvevelFotaControl.this.progress != 50) {
                            LorvevelFotaControl.this.progress = percent / 2;
                            if (role == DeviceRole2.PARTNER.getId()) {
                                LorvevelFotaControl.this.progress += 25;
                            }
                        }
                    } else {
                        // Dual without a file system gives each side half the bar with integer
                        // division: agent 33 gives 16, partner 60 gives 80.
                        LorvevelFotaControl.this.progress = percent / 2;
                        if (role == DeviceRole2.PARTNER.getId()) {
                            LorvevelFotaControl.this.progress += 50;
                        }
                    }
                    LorvevelFotaControl.this.notifyProgressChanged(LorvevelFotaControl.this.progress);
                    return;
                }
                logger.d(logTag, "state = skip this progress update!");
            }

            @Override
            public void onError(int stage, int error) {
                logger.d(logTag, "function = onFailed: stageEnum: " + stage + "; errorEnum: " + error);
                LorvevelSdkManager.getInstance().isStopping = false;
                LorvevelSdkManager.getInstance().connected = false;
                // A failure clears the configured bin files and turns the error code into the
                // shared status via FotaStatus.getEnum.
                LorvevelFotaControl.this.fotaProtocol.setSingleBinFiles(null, null);
                LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.getEnum(error);
                LorvevelFotaControl.this.notifyStatusChanged(LorvevelSdkManager.getInstance().fotaStatus);
            }
        };
        this.versionListener = new FotaListener() {
            @Override
            public void onStateChanged(FotaPartitionInfo info) {
                // Single-target version reply; it fills fotaInfo for a waiting requestDFUInfo.
                LorvevelFotaControl.this.agentVersionInfo = info;
                LorvevelFotaControl.this.leftVersion = LorvevelFotaControl.this.agentVersionInfo.version;
                // Returning here skips the notify, so the waiter times out after 5 seconds and
                // gets the null fotaInfo it cleared.
                if (LorvevelFotaControl.this.leftVersion == null) {
                    logger.d(logTag, "state = mLeftVersion is null");
                    return;
                }
                logger.d(logTag, "variable = mLeftVersion: " + LorvevelFotaControl.this.leftVersion);
                logger.d(logTag, "variable = agentFotaState: " + LorvevelFotaControl.this.agentVersionInfo.fotaState);
                logger.d(logTag, "variable = FotaStatus: " + LorvevelSdkManager.getInstance().getFotaStatus());
                FotaInfo.FlashSizeEnum flashSize;
                // Flash size follows fileSystemUpgrade, which is set earlier by
                // onBusyChanged (the file-system type). It stays false until that callback arrives.
                if (LorvevelFotaControl.this.fileSystemUpgrade) {
                    flashSize = FotaInfo.FlashSizeEnum.FLASH_2M;
                    // Only these two state strings turn on the restore stage and zero the major
                    // part, e.g. "3.1.7" becomes "0.1.7"; a version made only of dots splits to an
                    // empty array, and the caught exception leaves it unchanged.
                    if (LorvevelFotaControl.this.agentVersionInfo.fotaState.equals("01 01") || LorvevelFotaControl.this.agentVersionInfo.fotaState.equals("02 22")) {
                        LorvevelFotaControl.this.restoreFileSystem = true;
                        try {
                            // replace the major version with 0
                            String[] parts = LorvevelFotaControl.this.leftVersion.split("\\.");
                            parts[0] = "0";
                            String joined = "";
                            for (int i = 0; i < parts.length; i++) {
                                joined = joined + parts[i];
                                if (i != parts.length - 1) {
                                    joined = joined + ".";
                                }
                            }
                            LorvevelFotaControl.this.leftVersion = joined;
                        } catch (Exception e) {
                            LorvevelFotaControl.this.logger.e(e);
                        }
                    } else {
                        LorvevelFotaControl.this.restoreFileSystem = false;
                    }
                } else {
                    flashSize = FotaInfo.FlashSizeEnum.FLASH_4M;
                    LorvevelFotaControl.this.restoreFileSystem = false;
                }
                // FotaInfo is built and notify is called under flowLock, so it cannot run until
                // the requester's wait has released the monitor; single mode has no partner
                // version, hence null.
                synchronized (LorvevelFotaControl.this.flowLock) {
                    LorvevelFotaControl.this.fotaInfo = new FotaInfo(LorvevelFotaControl.this.leftVersion, null, flashSize, LorvevelFotaControl.this.restoreFileSystem);
                    logger.d(logTag, "state = notify FlowLock");
                    LorvevelFotaControl.this.flowLock.notify();
                }
            }

            @Override
            public void onWarning(String value) {}

            @Override
            public void onInfo(String value) {}

            @Override
            public void onData(byte role, int level) {}

            @Override
            public void onMessage(String value) {}

            @Override
            public void onError(int stage, int code, String message) {}

            @Override
            public void onAction(FotaAction action) {
                logger.d(logTag, "function = onAvailableDualActionUpdated: " + action);
                // Only RestoreNewFileSystem reacts: it arms the restore stage and reports
                // STATUS_READY_TO_UPDATE_FILESYSTEM; other actions are only logged.
                if (action == FotaAction.RestoreNewFileSystem) {
                    LorvevelFotaControl.this.restoreFileSystem = true;
                    LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.STATUS_READY_TO_UPDATE_FILESYSTEM;
                    LorvevelFotaControl.this.notifyStatusChanged(LorvevelSdkManager.getInstance().fotaStatus);
                }
            }

            @Override
            public void onSingleAction(FotaStep action) {
                logger.d(logTag, "function = onAvailableSingleActionUpdated: " + action);
                // Same handling as onAction, for the single-target step type.
                if (action == FotaStep.RestoreNewFileSystem) {
                    LorvevelFotaControl.this.restoreFileSystem = true;
                    LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.STATUS_READY_TO_UPDATE_FILESYSTEM;
                    LorvevelFotaControl.this.notifyStatusChanged(LorvevelSdkManager.getInstance().fotaStatus);
                }
            }

            @Override
            public void onEvent(DeviceRole2 role, String version) {
                logger.d(logTag, "function = onFileSystemVersionReceived: role: " + role + "; version: " + version);
                if (LorvevelFotaControl.this.dualTarget) {
                    // This reads dualVersionInfo, so a dual query must have run before. The
                    // version goes to agentFsVersion when exactly one of "agentChannel is 2" and
                    // "role is AGENT" holds: channel 1 with AGENT gives agent, and channel 2 with
                    // AGENT gives partner.
                    if ((LorvevelFotaControl.this.dualVersionInfo.agentChannel == 2) ^ (role == DeviceRole2.AGENT)) {
                        LorvevelFotaControl.this.agentFsVersion = version;
                    } else {
                        LorvevelFotaControl.this.partnerFsVersion = version;
                    }
                }
                // Single mode answers at once with one version; dual mode waits until both slots
                // are filled, and the later call builds rofsInfo.
                if (!LorvevelFotaControl.this.dualTarget) {
                    synchronized (LorvevelFotaControl.this.flowLock) {
                        LorvevelFotaControl.this.rofsInfo = new RofsInfo(version, null);
                        logger.d(logTag, "state = notify FlowLock");
                        LorvevelFotaControl.this.flowLock.notify();
                    }
                } else if (LorvevelFotaControl.this.agentFsVersion != null && LorvevelFotaControl.this.partnerFsVersion != null) {
                    synchronized (LorvevelFotaControl.this.flowLock) {
                        // rightSide puts the partner's version first; otherwise the agent's comes
                        // first.
                        if (LorvevelFotaControl.this.rightSide) {
                            LorvevelFotaControl.this.rofsInfo = new RofsInfo(LorvevelFotaControl.this.partnerFsVersion, LorvevelFotaControl.this.agentFsVersion);
                        } else {
                            LorvevelFotaControl.this.rofsInfo = new RofsInfo(LorvevelFotaControl.this.agentFsVersion, LorvevelFotaControl.this.partnerFsVersion);
                        }
                        logger.d(logTag, "state = notify FlowLock");
                        LorvevelFotaControl.this.flowLock.notify();
                    }
                }
            }

            @Override
            public void onResult(DualFotaInfo info) {
                // When agentChannel is 2 the agent's version is stored as rightVersion and the
                // partner's as leftVersion; any other channel stores them the other way round.
                LorvevelFotaControl.this.dualVersionInfo = info;
                if (LorvevelFotaControl.this.dualVersionInfo.agentChannel == 2) {
                    LorvevelFotaControl.this.rightVersion = LorvevelFotaControl.this.dualVersionInfo.agentVersion;
                    LorvevelFotaControl.this.leftVersion = LorvevelFotaControl.this.dualVersionInfo.partnerVersion;
                } else {
                    LorvevelFotaControl.this.rightVersion = LorvevelFotaControl.this.dualVersionInfo.partnerVersion;
                    LorvevelFotaControl.this.leftVersion = LorvevelFotaControl.this.dualVersionInfo.agentVersion;
                }
                // Without both versions nothing is built or notified, so requestDFUInfo times out
                // and returns null.
                if (LorvevelFotaControl.this.leftVersion != null && LorvevelFotaControl.this.rightVersion != null) {
                    logger.d(logTag, "variable = mLeftVersion: " + LorvevelFotaControl.this.leftVersion);
                    logger.d(logTag, "variable = mRightVersion: " + LorvevelFotaControl.this.rightVersion);
                    logger.d(logTag, "variable = agentFotaState: " + LorvevelFotaControl.this.dualVersionInfo.agentState);
                    logger.d(logTag, "variable = partnerFotaState: " + LorvevelFotaControl.this.dualVersionInfo.partnerState);
                    logger.d(logTag, "variable = FotaStatus: " + LorvevelSdkManager.getInstance().getFotaStatus());
                    FotaInfo.FlashSizeEnum flashSize;
                    if (LorvevelFotaControl.this.fileSystemUpgrade) {
                        flashSize = FotaInfo.FlashSizeEnum.FLASH_2M;
                        // The restore stage turns on only when both sides report the same one of
                        // the two state strings; mixed states turn it off.
                        if (LorvevelFotaControl.this.dualVersionInfo.agentState.equals("01 01") && LorvevelFotaControl.this.dualVersionInfo.partnerState.equals("01 01")
                                || LorvevelFotaControl.this.dualVersionInfo.agentState.equals("03 22") && LorvevelFotaControl.this.dualVersionInfo.partnerState.equals("03 22")) {
                            LorvevelFotaControl.this.restoreFileSystem = true;
                            try {
                                // replace the major version of the agent side with 0
                                String[] parts = (LorvevelFotaControl.this.rightSide ? LorvevelFotaControl.this.rightVersion : LorvevelFotaControl.this.leftVersion).split("\\.");
                                parts[0] = "0";
                                String joined = "";
                                for (int i = 0; i < parts.length; i++) {
                                    joined = joined + parts[i];
                                    if (i != parts.length - 1) {
                                        joined = joined + ".";
                                    }
                                }
                                if (LorvevelFotaControl.this.rightSide) {
                                    LorvevelFotaControl.this.rightVersion = joined;
                                } else {
                                    LorvevelFotaControl.this.leftVersion = joined;
                                }
                            } catch (Exception e) {
                                LorvevelFotaControl.this.logger.e(e);
                            }
                        } else {
                            LorvevelFotaControl.this.restoreFileSystem = false;
                        }
                    } else {
                        flashSize = FotaInfo.FlashSizeEnum.FLASH_4M;
                        LorvevelFotaControl.this.restoreFileSystem = false;
                    }
                    synchronized (LorvevelFotaControl.this.flowLock) {
                        // FotaInfo takes the agent's version first.
                        if (LorvevelFotaControl.this.dualVersionInfo.agentChannel == 2) {
                            LorvevelFotaControl.this.fotaInfo = new FotaInfo(LorvevelFotaControl.this.rightVersion, LorvevelFotaControl.this.leftVersion, flashSize, LorvevelFotaControl.this.restoreFileSystem);
                        } else {
                            LorvevelFotaControl.this.fotaInfo = new FotaInfo(LorvevelFotaControl.this.leftVersion, LorvevelFotaControl.this.rightVersion, flashSize, LorvevelFotaControl.this.restoreFileSystem);
                        }
                        logger.d(logTag, "state = notify FlowLock");
                        LorvevelFotaControl.this.flowLock.notify();
                    }
                }
            }

            @Override
            public void onBusyChanged(boolean needUpgrade) {
                // Must arrive before the version reply and before startDataTransfer, since both
                // read fileSystemUpgrade as it stands then.
                logger.d(logTag, "function = onFileSystemTypeReceived: " + needUpgrade);
                LorvevelFotaControl.this.fileSystemUpgrade = needUpgrade;
            }
        };
        // The session supplies the device and the connection manager that the controller and
        // startDataTransfer's main-looper post rely on.
        this.session = session;
        this.device = session.getDevice();
        this.linkSession = this.session.getConnectionMgr();
        this.statusListeners = new ConcurrentLinkedQueue<>();
        // This transport only serves the controller's construction; startDataTransfer builds a
        // fresh one for each transfer.
        Transport transport = device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE ? new BleTransport(device.getTargetAddr())
                : new ClassicTransport(device.getTargetAddr());
        this.fotaProtocol = new FotaProtocolController(device.getTargetAddr(), linkSession, transport);
        this.fotaProtocol.addFotaExListener(logTag, transferListener);
        this.fotaProtocol.addFotaListener(logTag, versionListener);
    }

    /**
     * Reads statusListener once, so the null check and the call use the same reference even if
     * startDataTransfer replaces it meanwhile; registered listeners are then called while holding
     * the queue monitor that register and unregister also use.
     */
    private void notifyProgressChanged(int value) {
        logger.d(logTag, "function = notifyFotaProgress: progress: " + value);
        LorvevelFOTAControl.LorvevelFOTAStatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onFotaProgressChanged(value);
        }
        synchronized (statusListeners) {
            for (LorvevelFOTAControl.LorvevelFOTAStatusListener registered : statusListeners) {
                registered.onFotaProgressChanged(value);
            }
        }
    }

    /**
     * Same order as notifyProgressChanged: the start listener first, then every registered one.
     */
    private void notifyStatusChanged(FotaStatus status) {
        LorvevelFOTAControl.LorvevelFOTAStatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onFotaStatusChanged(status);
        }
        synchronized (statusListeners) {
            for (LorvevelFOTAControl.LorvevelFOTAStatusListener registered : statusListeners) {
                registered.onFotaStatusChanged(status);
            }
        }
    }

    @Override
    public boolean applyNewFirmware(int batteryThreshold) {
        logger.d(logTag, "function = applyNewFirmware-begin");
        boolean applied = false;
        try {
            // The untimed tryLock takes a free lock at once; only if that fails does the timed
            // attempt wait up to 10 seconds.
            if (lock.tryLock() || lock.tryLock(10000L, TimeUnit.MILLISECONDS)) {
                // connected is set back to true here so that the later onTransferCompleted and
                // onStep calls for the second stage are not discarded.
                LorvevelSdkManager.getInstance().connected = true;
                LorvevelSdkManager.getInstance().isStopping = false;
                fotaProtocol.commitFirmware(batteryThreshold);
                applied = true;
            } else {
                LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
            }
        } catch (Exception e) {
            logger.e(e);
            LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            // The check avoids unlocking when the lock was never obtained because of a timeout or
            // an interruption.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        logger.d(logTag, "function = applyNewFirmware-end");
        return applied;
    }

    @Override
    public void destroy() {
        logger.d(logTag, "function = destroy-begin");
        fotaProtocol.destroy();
        logger.d(logTag, "function = destroy-end");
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
        // Status lives in the shared LorvevelSdkManager, so it reflects whichever control last
        // wrote it.
        return LorvevelSdkManager.getInstance().fotaStatus;
    }

    @Override
    public void postTransferCleanup() {}

    @Override
    public void preTransferInit() {}

    @Override
    public void registerOTAStatusListener(LorvevelFOTAControl.LorvevelFOTAStatusListener listener) {
        logger.d(logTag, "function = registerOTAStatusListener-begin");
        synchronized (statusListeners) {
            if (!statusListeners.contains(listener)) {
                statusListeners.add(listener);
            }
        }
        logger.d(logTag, "function = registerOTAStatusListener-end");
    }

    @Override
    public FotaInfo requestDFUInfo() {
        logger.d(logTag, "function = requestDFUInfo-begin");
        try {
            if (lock.tryLock() || lock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                synchronized (flowLock) {
                    // Clearing and sending happen inside flowLock, so a fast reply blocks on the
                    // monitor until wait releases it and cannot be missed.
                    fotaInfo = null;
                    leftVersion = null;
                    rightVersion = null;
                    if (!dualTarget) {
                        fotaProtocol.requestSingleVersion();
                    } else {
                        fotaProtocol.requestDualVersion();
                    }
                    logger.d(logTag, "state = FlowLock with timeout 5s");
                    // The wait also ends early on notify from stopDataTransfer, in which case
                    // fotaInfo may still be null.
                    flowLock.wait(5000L);
                }
            }
        } catch (Exception e) {
            logger.e(e);
            LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        logger.d(logTag, "function = requestDFUInfo-end");
        return fotaInfo;
    }

    @Override
    public FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum target) {
        switch (target) {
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
    public RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum target) {
        logger.d(logTag, "function = requestROFSVersion-begin");
        switch (target) {
            case Single:
                dualTarget = false;
                break;
            default:
                dualTarget = true;
                break;
        }
        try {
            if (lock.tryLock() || lock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                synchronized (flowLock) {
                    // Clears the result and both per-role slots so that onEvent in dual mode waits
                    // for two fresh versions.
                    rofsInfo = null;
                    agentFsVersion = null;
                    partnerFsVersion = null;
                    FotaManager manager;
                    DeviceRole2 role;
                    if (!dualTarget) {
                        manager = fotaProtocol;
                        role = DeviceRole2.AGENT;
                    } else {
                        manager = fotaProtocol;
                        role = DeviceRole2.BOTH;
                    }
                    manager.requestFileSystemVersion(role);
                    logger.d(logTag, "state = FlowLock with timeout 5s");
                    flowLock.wait(5000L);
                }
            }
        } catch (Exception e) {
            logger.e(e);
            LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        logger.d(logTag, "function = requestROFSVersion-end");
        return rofsInfo;
    }

    @Override
    public boolean startDataTransfer(FotaSettings settings, LorvevelFOTAControl.LorvevelFOTAStatusListener listener) {
        logger.d(logTag, "function = startDataTransfer-begin");
        logger.d(logTag, "variable = isBackgroundFOTA: " + settings.isBackgroundFOTA());
        logger.d(logTag, "variable = BatteryLevelThrd: " + settings.getBatteryLevelThrd());
        logger.d(logTag, "variable = mIsFileSystemNeedToUpgrade: " + fileSystemUpgrade);
        try {
            if (lock.tryLock() || lock.tryLock(10000L, TimeUnit.MILLISECONDS)) {
                LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.STATUS_UNKNOWN;
                LorvevelSdkManager.getInstance().isStopping = false;
                cancelled = false;
                this.settings = settings;
                this.statusListener = listener;
                String fileSystemPath;
                // The image path is the left bin path with "FotaPackage" replaced by
                // "FileSystemImage", e.g. "/d/FotaPackage_L.bin" becomes
                // "/d/FileSystemImage_L.bin"; a missing file sets FOTA_BIN_FILE_NOT_FOUND and
                // aborts via the catch.
                if (fileSystemUpgrade) {
                    fileSystemPath = settings.getLeftBinFilePath().replace("FotaPackage", "FileSystemImage");
                    if (!new File(fileSystemPath).exists()) {
                        LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.FOTA_BIN_FILE_NOT_FOUND;
                        throw new Exception("Cannot find the File System img file: " + fileSystemPath);
                    }
                } else {
                    fileSystemPath = null;
                }
                specialUpgrade = false;
                // Typical Single sends the left file, other Typical targets send right then left,
                // and SpecialUpgrade sends only the file-system image. Any other type configures
                // no files.
                switch (this.settings.getFotaType()) {
                    case Typical:
                        if (settings.getFotaTarget() == FotaSettings.FotaTargetEnum.Single) {
                            fotaProtocol.setSingleBinFiles(this.settings.getLeftBinFilePath(), fileSystemPath);
                            break;
                        }
                        fotaProtocol.setDualBinFiles(this.settings.getRightBinFilePath(), this.settings.getLeftBinFilePath(), fileSystemPath);
                        break;
                    case SpecialUpgrade:
                        specialUpgrade = true;
                        fotaProtocol.setDualBinFiles(null, null, fileSystemPath);
                        break;
                    default:
                        break;
                }
                Transport transport;
                if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) {
                    BleTransport bleTransport = new BleTransport(device.getTargetAddr());
                    transport = bleTransport;
                    bleTransport.setLinkType(1);
                } else {
                    transport = new ClassicTransport(device.getTargetAddr());
                }
                // The target in the settings overrides the dualTarget left by earlier request
                // calls, and only Dual counts as dual.
                this.dualTarget = settings.getFotaTarget() == FotaSettings.FotaTargetEnum.Dual;
                fotaProtocol.startTransfer(transport, this.settings.getBatteryLevelThrd(), this.settings.isBackgroundFOTA(), this.dualTarget, true);
                // connected and STATUS_STARTED are set only after startTransfer returns, so
                // listeners ignore completion events until then.
                LorvevelSdkManager.getInstance().connected = true;
                LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.STATUS_STARTED;
            }
        } catch (Exception e) {
            logger.e(e);
            // Only the initial UNKNOWN becomes EXCEPTION, so a specific status such as
            // FOTA_BIN_FILE_NOT_FOUND survives.
            if (LorvevelSdkManager.getInstance().fotaStatus == FotaStatus.STATUS_UNKNOWN) {
                LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
            }
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        logger.d(logTag, "function = startDataTransfer-end");
        // After the lock is released, the final status is posted to the main looper on every path,
        // including failure.
        new Handler(session.getConnectionMgr().getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LorvevelFotaControl.this.notifyStatusChanged(LorvevelSdkManager.getInstance().fotaStatus);
            }
        });
        return LorvevelSdkManager.getInstance().connected;
    }

    @Override
    public boolean stopDataTransfer() {
        logger.d(logTag, "function = stopDataTransfer-begin");
        boolean stopped;
        // A request method waiting on flowLock still holds lock, so it is woken first; otherwise
        // the tryLock below could wait out its full 5-second timeout. notify wakes only one
        // waiter.
        synchronized (flowLock) {
            logger.d(logTag, "state = notify FlowLock");
            flowLock.notify();
            stopped = false;
        }
        try {
            if (lock.tryLock() || lock.tryLock(10000L, TimeUnit.MILLISECONDS)) {
                fotaProtocol.stopTransfer();
                stopped = true;
            }
        } catch (Exception e) {
            logger.e(e);
            LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        logger.d(logTag, "function = stopDataTransfer-end");
        return stopped;
    }

    @Override
    public void unregisterOTAStatusListener(LorvevelFOTAControl.LorvevelFOTAStatusListener listener) {
        logger.d(logTag, "function = unregisterOTAStatusListener-begin");
        synchronized (statusListeners) {
            if (statusListeners.contains(listener)) {
                statusListeners.remove(listener);
            }
        }
        logger.d(logTag, "function = unregisterOTAStatusListener-end");
    }

}
