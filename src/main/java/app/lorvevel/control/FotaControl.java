/*
 * Drives a firmware-over-the-air update for one device by delegating to a FotaAgent and turning
 * its callbacks into progress and status notifications for listeners. requestDFUInfo asks the
 * agent for version info and blocks on flowLock until onResponse builds a FotaInfo or 5 s pass.
 * startDataTransfer, applyNewFirmware and stopDataTransfer each drive the agent under the same
 * ReentrantLock. The agent callbacks write the connected, isStopping and fotaStatus fields of the
 * LorvevelSdkManager singleton, which getOTAStatus and startDataTransfer read back. dualTarget,
 * secondPhase and rightSide are shared between calling threads and callbacks, and they shape both
 * progress scaling and how responses are paired.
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

import fota.model.FotaEvent;
import fota.model.FotaEvent2;
import app.manager.DeviceManager;
import transport.BleTransport;
import transport.ClassicTransport;
import transport.Transport;
import app.role.DeviceRole2;
import fota.listener.FotaAgent;
import fota.listener.FotaExListener;
import fota.listener.FotaListener;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs firmware updates through a FotaAgent and forwards its progress and status to listeners.
 * Device info requests, apply and transfer calls are serialised by one ReentrantLock; the shared
 * state lives in LorvevelSdkManager.
 */
public class FotaControl implements LorvevelFOTAControl {

	protected String logTag = "AB155xFotaControl";
	@SuppressWarnings("unused")
	private final int timeoutMs = 5000;

	Connector connection;
	LorvevelDevice device;
	DeviceManager session;
	FotaInfo fotaInfo;

	/**
	 * Listener passed to the latest startDataTransfer; it is notified before, and separately from,
	 * the registered listeners.
	 */
	LorvevelFOTAControl.LorvevelFOTAStatusListener statusListener;
	/**
	 * Membership checks and iteration are also done under this queue's own monitor.
	 */
	ConcurrentLinkedQueue<LorvevelFOTAControl.LorvevelFOTAStatusListener> listeners;

	LorvevelLogger logger = LorvevelLogger.getInstance();

	FotaAgent fotaAgent;
	/**
	 * Set by the agent's onEnableChanged; onResponse uses it to decide whether an agent or partner
	 * response is stored as agentInfo or partnerInfo.
	 */
	private boolean rightSide = false;
	private int progress = 0;

	/**
	 * False at the start of each transfer and set by onReset; in dual mode it moves progress into
	 * the 50 to 100 range.
	 */
	private boolean secondPhase = false;
	/**
	 * Set by requestDFUInfo(target) or startDataTransfer; when true, info requests wait for two
	 * responses and progress is split into two halves.
	 */
	private boolean dualTarget = true;
	/**
	 * Monitor that requestDFUInfo waits on; onResponse and stopDataTransfer notify it.
	 */
	private Object flowLock = new Object();

	/**
	 * Raw responses for the current info request; both are cleared before each request so old
	 * answers cannot complete a new pair.
	 */
	String agentInfo;
	String partnerInfo;
        
	/**
	 * Serialises info requests, apply, and transfer start and stop; each holder releases it in a
	 * finally block.
	 */
	ReentrantLock lock = new ReentrantLock();

	/**
	 * Callbacks from FotaAgent about the update flow; they update the state in LorvevelSdkManager and notify listeners.
	 */
	private FotaExListener agentCallback = new FotaExListener() {

		@Override
		public void onEnableChanged(boolean isRightSide) {
			logger.d(logTag, "function = onAgentChannelReceived: isRightSide: " + isRightSide);
			rightSide = isRightSide;
		}

		@Override
		public void onTransferCompleted() {
			logger.d(logTag, "function = onTransferCompleted");
			notifyProgress(100);
			// Completion is reported as 100 followed by the reboot status, and the shared
			// connection flag is cleared at the same point.
			LorvevelSdkManager.getInstance().connected = false;
			LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.STATUS_REBOOT;
			notifyStatus(LorvevelSdkManager.getInstance().fotaStatus);
		}

		@Override
		public void onPrepared() {
			logger.d(logTag, "function = onDeviceRebooted");
			LorvevelSdkManager.getInstance().isStopping = false;
			LorvevelSdkManager.getInstance().connected = false;
			// The update ends with the succeed status, and both shared flags are cleared first.
			LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.STATUS_SUCCEED;
			notifyStatus(LorvevelSdkManager.getInstance().fotaStatus);
		}

		@Override
		public void onFinished() {
			logger.d(logTag, "function = onCompleted");
		}

		@Override
		public void onProgress(int device, int percentage) {
			// Example in dual mode: percentage 80 gives 40 in the first phase and 90 in the
			// second; in single mode 80 stays 80.
			progress = percentage;

			if (dualTarget) {
				progress = percentage / 2;
				if (secondPhase)
					progress += 50;
			}

			// the reported value stays below 100 until the transfer completes
			int reported = progress > 50 ? progress - 1 : progress;

			// With the values above, 90 is reported as 89 and a second-phase 100 as 99, while 50
			// or less passes unchanged; onTransferCompleted later sends the 100.
			notifyProgress(reported);
		}

		@Override
		public void onError(int stage, int errorCode) {
			logger.d(logTag, "function = onFailed: stageEnum: " + stage + "; errorEnum: " + errorCode);
			LorvevelSdkManager.getInstance().isStopping = false;
			LorvevelSdkManager.getInstance().connected = false;
			// Clears the stored bin file paths so none from the failed run remain set.
			fotaAgent.setBinPaths(null, null);

			// The agent's error code is mapped straight to a FotaStatus, which then becomes what
			// getOTAStatus reports.
			LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.getEnum(errorCode);
			notifyStatus(LorvevelSdkManager.getInstance().fotaStatus);
		}

		@Override
		public void onStageChanged(int info) {
			logger.d(logTag, "function = onRhoNotification");
			// isStopping is true only when the stage value is 0; any other value clears it.
			LorvevelSdkManager.getInstance().isStopping = info == 0 ? true : false;
		}
	};

	private FotaListener protocolCallback = new FotaListener() {

		@Override
		public void onEnableChanged(boolean isRightSide) {
		}

		@Override
		public void onComplete() {
		}

		@Override
		public void onLog(String log) {
		}

		@Override
		public void onWarning(String warning) {
		}

		@Override
		public void onEvent(byte device, int index) {
		}

		@Override
		public void onEventData(FotaEvent eventInfo) {
		}

		@Override
		public void onMessage(String message) {
		}

		@Override
		public void onErrorDetail(int device, int code, String message) {
		}

		@Override
		public void onPacket(byte device, String pktType, int pktSize) {
		}

		@Override
		public void onResponse(byte device, String response) {
			// An agent response goes to agentInfo when the agent is the left side, and a partner
			// response goes there when the agent is the right side; every other response lands in
			// partnerInfo.
			if ((device == DeviceRole2.AGENT.getId() && !rightSide)
					|| (device == DeviceRole2.PARTNER.getId() && rightSide))
				agentInfo = response;
			else
				partnerInfo = response;

			// In dual mode the waiter is woken only once both halves are in; a lone response
			// leaves fotaInfo null.
			if (dualTarget) {
				if (agentInfo != null && partnerInfo != null) {
					synchronized (flowLock) {
						// FotaInfo takes the agent's info first, so the pair is swapped when the
						// agent is the right side.
						fotaInfo = rightSide ? new FotaInfo(partnerInfo, agentInfo) : new FotaInfo(agentInfo,
								partnerInfo);
						logger.d(logTag, "state = notify FlowLock");
						flowLock.notify();
					}
				}
			} else {
				// In single mode the first response alone completes the FotaInfo, with no second
				// entry.
				synchronized (flowLock) {
					fotaInfo = new FotaInfo(response, null);
					logger.d(logTag, "state = notify FlowLock");
					flowLock.notify();
				}
			}
		}

		@Override
		public void onResult(FotaEvent2 command) {
		}

		@Override
		public void onReset() {
			secondPhase = true;
		}

		@Override
		public void onText(String string) {
		}
	};

	/**
	 * Picks a BLE or classic transport from the device's preferred protocol, then hooks both
	 * callback objects into the agent under logTag; every other method relies on the agent built
	 * here.
	 */
	public FotaControl(Connector session) {
		this.connection = session;
		this.device = connection.getDevice();
		this.session = connection.getConnectionMgr();
		this.listeners = new ConcurrentLinkedQueue<LorvevelFOTAStatusListener>();

		Transport transport = device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE ? new BleTransport(
				device.getTargetAddr()) : new ClassicTransport(device.getTargetAddr());

		this.fotaAgent = new FotaAgent(device.getTargetAddr(), this.session, transport);
		this.fotaAgent.init(logTag, agentCallback);
		this.fotaAgent.registerListener(logTag, protocolCallback);
	}

	@Override
	public void preTransferInit() {
	}

	@Override
	public void postTransferCleanup() {
	}

	@Override
	public LorvevelDevice getDevice() {
		return device;
	}

	@Override
	public FotaStatus getOTAStatus() {
		return LorvevelSdkManager.getInstance().fotaStatus;
	}

	@Override
	public int getCurrentProgress() {
		return progress;
	}

	@Override
	public void registerOTAStatusListener(LorvevelFOTAStatusListener listener) {
		logger.d(logTag, "function = registerOTAStatusListener-begin");
		// The check and the add share one monitor, so the same listener is never stored twice,
		// even under concurrent calls.
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
		logger.d(logTag, "function = registerOTAStatusListener-end");
	}
	
	
	
	
	
	

	/**
	 * Notifies the transfer's own listener, then every registered one, on the calling thread; the
	 * parameter hides the progress field, which is not changed here.
	 */
	private void notifyProgress(int progress) {
		if (statusListener != null) {
			statusListener.onFotaProgressChanged(progress);
		}
		synchronized (listeners) {
			for (LorvevelFOTAControl.LorvevelFOTAStatusListener luistener : listeners) {
				luistener.onFotaProgressChanged(progress);
			}
		}
	}

	private void notifyStatus(final FotaStatus status) {
		if (statusListener != null) {
			statusListener.onFotaStatusChanged(status);
		}
		synchronized (listeners) {
			for (LorvevelFOTAControl.LorvevelFOTAStatusListener luistener : listeners) {
				luistener.onFotaStatusChanged(status);
			}
		}
	}
	
	

	@Override
	public void unregisterOTAStatusListener(LorvevelFOTAStatusListener listener) {
		logger.d(logTag, "function = unregisterOTAStatusListener-begin");
		synchronized (listeners) {
			if (listeners.contains(listener)) {
				listeners.remove(listener);
			}
		}
		logger.d(logTag, "function = unregisterOTAStatusListener-end");
	}
	
	

	
	
	
	
	@Override
	public FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum target) {

		// Single clears dualTarget and any other target sets it, so response pairing and progress
		// scaling follow this choice until startDataTransfer sets it again.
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
		return null;
	}
	
	
	@Override
	public FotaInfo requestDFUInfo() {
		logger.d(logTag, "function = requestDFUInfo-begin");

		try {
			// Tries the lock at once, then waits up to 10 s; if it is still held, the body is
			// skipped and fotaInfo from an earlier request is returned. An interrupt during the
			// wait ends in the catch and sets EXCEPTION.
			if (lock.tryLock() || lock.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
				synchronized (flowLock) {
					fotaInfo = null;
					agentInfo = null;
					partnerInfo = null;
					if (dualTarget)
						fotaAgent.requestDualInfo();
					else
						fotaAgent.requestSingleInfo();

					logger.d(logTag, "state = FlowLock with timeout 5s");
					// wait releases the flowLock monitor so onResponse can enter and notify, but
					// the ReentrantLock stays held, so other calls queue behind this one for up to
					// 5 s.
					flowLock.wait(5000);
				}
			}
		} catch (Exception e) {
			logger.e(e);
			LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
		} finally {
			if (lock.isHeldByCurrentThread())
				lock.unlock();
		}
		logger.d(logTag, "function = requestDFUInfo-end");
		// Null when no full answer arrived before the timeout or before stopDataTransfer woke the
		// wait.
		return fotaInfo;
	}

	@Override
	public boolean applyNewFirmware(int dfuSlotID) {
		logger.d(logTag, "function = applyNewFirmware-begin");
		boolean rtn = false;
		try {
			// Marks the device connected before asking the agent to apply the firmware in the
			// given slot; true means only that the request was issued under the lock.
			if (lock.tryLock() || lock.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
				LorvevelSdkManager.getInstance().connected = true;
				LorvevelSdkManager.getInstance().isStopping = false;
				fotaAgent.applyFirmware(dfuSlotID);
				rtn = true;
			}
		} catch (Exception e) {
			logger.e(e);
			LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
		} finally {
			if (lock.isHeldByCurrentThread())
				lock.unlock();
		}
		logger.d(logTag, "function = applyNewFirmware-end");
		return rtn;
	}

	@Override
	public boolean startDataTransfer(FotaSettings settings, LorvevelFOTAStatusListener listener) {
		logger.d(logTag, "function = startDataTransfer-begin");
		logger.d(logTag, "variable = isBackgroundFOTA: " + settings.isBackgroundFOTA());
		logger.d(logTag, "variable = BatteryLevelThrd: " + settings.getBatteryLevelThrd());

		try {
			if (lock.tryLock() || lock.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
				LorvevelSdkManager.getInstance().isStopping = false;
				// Reset so progress restarts in the first half.
				secondPhase = false;
				statusListener = listener;
				// The right image path is passed first and the left second.
				fotaAgent.setBinPaths(settings.getRightBinFilePath(), settings.getLeftBinFilePath());
				Transport transport;

				// Builds a fresh transport for this transfer; on BLE it sets connection mode 1
				// before use.
				if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) {
					transport = new BleTransport(device.getTargetAddr());
					((BleTransport) transport).setConnectionMode(1);
				} else {
					transport = new ClassicTransport(device.getTargetAddr());
				}

				// Any target other than Dual turns dual mode off for this transfer.
				dualTarget = (settings.getFotaTarget() == FotaSettings.FotaTargetEnum.Dual);
				fotaAgent.startTransfer(transport, settings.getBatteryLevelThrd(), settings.isBackgroundFOTA(),
						dualTarget, true);
				LorvevelSdkManager.getInstance().connected = true;

				LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.STATUS_STARTED;
				// STARTED is posted to the main looper, so listeners get it on the main thread,
				// after this method returns.
				Handler handler = new Handler(this.connection.getConnectionMgr().getContext().getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						notifyStatus(LorvevelSdkManager.getInstance().fotaStatus);
					}
				});
			}
		} catch (Exception e) {
			logger.e(e);
			LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
			LorvevelSdkManager.getInstance().connected = false;
		} finally {
			if (lock.isHeldByCurrentThread())
				lock.unlock();
		}
		logger.d(logTag, "function = startDataTransfer-end");
		// True only if startTransfer returned without an exception; if the lock was never
		// obtained, the previous connected value is returned.
		return LorvevelSdkManager.getInstance().connected;
	}

	@Override
	public boolean stopDataTransfer() {
		logger.d(logTag, "function = stopDataTransfer-begin");

		boolean rtn = false;
		// Wakes any requestDFUInfo blocked on flowLock first, so that call releases the lock and
		// this stop does not wait out its 5 s timeout.
		synchronized (flowLock) {
			logger.d(logTag, "state = notify FlowLock");
			flowLock.notify();
		}

		try {
			if (lock.tryLock() || lock.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
				fotaAgent.stopTransfer();
				rtn = true;
			}
		} catch (Exception e) {
			logger.e(e);
			LorvevelSdkManager.getInstance().fotaStatus = FotaStatus.EXCEPTION;
		} finally {
			if (lock.isHeldByCurrentThread())
				lock.unlock();
		}
		logger.d(logTag, "function = stopDataTransfer-end");
		return rtn;
	}
	
	@Override
	public void destroy() {
		logger.d(logTag, "function = destroy-begin");
		// Hands teardown to the agent; the registered listeners are left in place.
		fotaAgent.destroy();
		logger.d(logTag, "function = destroy-end");
	}
	
	
	
}
