/*
 * Drives equalizer (PEQ) operations on a connected host by turning each public request into a
 * queue of stages that run one at a time. A request method takes stageLock, clears and fills the
 * stage queue held in the shared ConnectionManager, and calls startPollStageQueue, which makes the
 * head the active stage and prepares it. Each host packet goes to the active stage. When that
 * stage completes, the packet listener polls the next one; when the queue is empty, it cancels the
 * host schedule and reports the current stage as completed. A response timer started through
 * startRspTimer ends the flow with a timeout if no packet settles the active stage in time.
 * Coefficients are generated per sample rate through the native PEQ library and packed into
 * payloads before saving.
 */
package peq;

import com.lorvevel.libNativePeq.NativePeq;
import com.lorvevel.libcommon.stage.ILorvevelStageMgr;
import com.lorvevel.liblogger.LorvevelLogger;

import lorvevel.host.AbstractHost;
import lorvevel.host.HostDataListener;
import lorvevel.host.HostStateListener;
import lorvevel.host.TxScheduler;

import app.fota.util.HexUtil;

import app.peq.stage.AbstractPeqStage;
import app.peq.stage.GetAvaDstStage;
import app.peq.stage.GetEqSettingStage;
import app.peq.stage.GetModuleIdStage;
import app.peq.stage.HostAudioSaveStatusRelayStage;
import app.peq.stage.HostAudioSaveStatusStage;
import app.peq.stage.LoadUiDataRelayStage;
import app.peq.stage.LoadUiDataStage;
import app.peq.stage.LoadUiExtDataRelayStage;
import app.peq.stage.LoadUiExtDataStage;
import app.peq.stage.PeqCoefQueryCmd;
import app.peq.stage.PeqCoefQueryRelayCmd;
import app.peq.stage.PeqCoefficientsCmd;
import app.peq.stage.PeqModeSetCmd;
import app.peq.stage.PeqPresetQueryCmd;
import app.peq.stage.PeqPresetQueryRelayCmd;
import app.peq.stage.PeqRelayBase;
import app.peq.stage.PeqRelayCoefCmd;
import app.peq.stage.PeqSimpleCmd;
import app.peq.stage.PeqSimpleRelayCmd;
import app.peq.stage.PeqStageSaveCmd;
import app.peq.stage.PeqStageSaveRelayCmd;
import app.peq.stage.ReadAudioPathStage;
import app.peq.stage.ReadBackupSubsetStage;

import audio.SampleRate;

import app.peq.data.CoefBlock;
import app.peq.data.ConnectionManager;
import peqdata.PeqBand;
import peqdata.PeqBandList;
import peqdata.PeqEntry;
import peqdata.PeqUiExtData;

import transport.Transport;

import parser.ConfigKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every stage this class builds receives this instance in its constructor. The queue, the active
 * stage and the record bytes all live in the peqData singleton, not in this object.
 */
public class PeqManager implements ILorvevelStageMgr {
	// NV keys of the audio path table and of the audio group, and the NV base, switched by setChipType
	public static int audioPathNvKey = 62003;
	/**
	 * These four fields are static, so setChipType on any manager changes the keys seen by every
	 * instance.
	 */
	public static int audioGroupNvKey = 62004;
	public static int nvBaseAddr = 62048;
	/**
	 * Added to nvBaseAddr to give the first of four subset ids that parseEqRecords and
	 * resetPeqSetting treat as listed. With the default base this is 62048 + 28 = 62076, and the
	 * listed range is 62076 to 62079.
	 */
	public static int nvOffsetStep = 28;

	LorvevelLogger logger = LorvevelLogger.getInstance();
	/**
	 * Receives the completed, failed and timeout notices that end each flow.
	 */
	PeqFlowController flowController = PeqFlowController.getInstance();

	/**
	 * currentStage holds one of these values so that notifyCompleted and notifyFailed can say
	 * which request ended. Timeouts are reported by the stage class name instead.
	 */
	public enum PeqStage {
		RealTimeUpdate, SaveCoef, SaveUiData, LoadUiData, GetPEQGroupNum, GetPEQGroupIdx, SetPEQGroupIdx, UpdateAndSave, ResetPEQSetting,
		ReplacePEQSetting, ReadUiExtData, UpdateUiExtData, GetEqSetting, CheckLDAC
	}

	/**
	 * In the save, reset and replace builders, direct stages are queued when the role is not
	 * CLIENT and relay stages when it is not AGENT, so DUAL gets both. loadUiData and
	 * readUiExtData use relay stages only for CLIENT and direct ones otherwise, DUAL included.
	 */
	public enum PeqRole {
		AGENT, CLIENT, DUAL
	}

	/**
	 * Set by each request method and cleared by cancelStage and by a timeout. A completion that
	 * follows a cancel is therefore reported with a null stage.
	 */
	public PeqStage currentStage;
	private int groupNum = 0;
	/**
	 * Delay before RspTimeoutTask runs. A change through setRspTimeoutMs applies from the next
	 * startRspTimer.
	 */
	private int rspTimeoutMs = 2000;
	/**
	 * rspTimer and rspTask are guarded by timerLock. The task compares itself with rspTask to tell
	 * whether it is still the current one.
	 */
	private Timer rspTimer;
	private TimerTask rspTask;

	/**
	 * When true, a stage that is ready but declines a retry aborts the whole flow with
	 * notifyFailed. When false, the listener goes on to check isCompleted for that stage.
	 */
	private boolean retryOnError = false;
	private final int stageLockTimeoutMs = 5000;
	private final int timerLockTimeoutMs = 3000;
	/**
	 * Guards the active stage, the queue and currentStage. It is reentrant, so request methods
	 * holding it can call startPollStageQueue, which takes it again.
	 */
	ReentrantLock stageLock = new ReentrantLock();
	/**
	 * Reentrant, so startRspTimer can call stopRspTimer while holding it.
	 */
	ReentrantLock timerLock = new ReentrantLock();

	/**
	 * Chip model
	 */
	private String chipModel;

	/**
	 * PEQ Sample Rate Gains
	 */
	private Map<SampleRate, Double> sampleRateGains;

	/**
	 * Generated coefficients per sample rate
	 */
	private Map<SampleRate, CoefBlock> coefByRate;

	/**
	 * Cancelling the timer and the task keeps a pending RspTimeoutTask from starting. Nulling
	 * rspTask lets a task already waiting for stageLock see that it was replaced.
	 */
	private void stopRspTimer() {
		logger.d("LorvevelPeqMgr", "stopRspTimer()");

		try {
			// The first tryLock takes the lock at once if it is free; otherwise it waits up to the
			// timeout.
			if (timerLock.tryLock() || timerLock.tryLock(timerLockTimeoutMs, TimeUnit.MILLISECONDS)) {
				if (rspTimer != null) {
					rspTimer.cancel();
					rspTimer = null;
				}
				if (rspTask != null) {
					rspTask.cancel();
					rspTask = null;
				}
			}

		} catch (Exception ex) {
			logger.e(ex);
		} finally {
			// Unlocks only when held, since both tryLock calls may have failed. Under
			// startRspTimer this releases only the inner, reentrant hold.
			if (timerLock.isHeldByCurrentThread())
				timerLock.unlock();
		}

	}

	private String address;

	/**
	 * Passes each host packet to the active stage. Returns false when there is no active stage or
	 * that stage is not waiting for a response, and true otherwise.
	 */
	private HostDataListener hostListener = new HostDataListener() {

		@Override
		public boolean onHostPacketReceived(byte[] packet) {
			try {
				if (stageLock.tryLock() || stageLock.tryLock(stageLockTimeoutMs, TimeUnit.MILLISECONDS)) {
					// The command id is built from bytes 5 and 4, with byte 5 passed first as in
					// the little-endian reads below, and byte 1 carries the status. A packet
					// shorter than six bytes throws and ends in the catch.
					int cmdId = HexUtil.bytesToUnsignedShort(packet[5], packet[4]);
					byte status = packet[1];

					if (peqData.activeStage != null) {
						if (peqData.activeStage.isWaitingResp()) {
							peqData.activeStage.onPacket(cmdId, packet, status);
						} else {
							logger.d("LorvevelPeqMgr", "mIsWaitingResp == false");
							return false;
						}
					} else {
						return false;
					}
					// isReady marks a response that settled the stage. The timer stops, and
					// doRetry decides what follows: true keeps the stage waiting; false with
					// retryOnError aborts the flow.
					if (peqData.activeStage.isReady()) {
						stopRspTimer();
						if (!peqData.activeStage.doRetry()) {
							if (retryOnError) {
								logger.e("LorvevelPeqMgr", "gMgrPeqData.mCurrentStage(" + peqData.activeStage.getClass().getSimpleName() + ") isError!");

								// Only the active stage is dropped here. Stages still queued stay
								// in the queue.
								peqData.activeStage = null;
								logger.d("LorvevelPeqMgr", "unlockScheduler()");
								host.cancelSchedule("LorvevelPEQ");

								flowController.notifyFailed(currentStage);

								return true;
							}
						} else {
							return true;
						}

					}

					// A completed stage hands over to the next queued stage, whose prepare starts
					// it. An empty queue ends the flow: the schedule is cancelled and
					// notifyCompleted reports currentStage.
					if (peqData.activeStage.isCompleted()) {
						stopRspTimer();
						peqData.activeStage = getStageQueue().poll();
						if (peqData.activeStage != null) {
							peqData.activeStage.prepare();
						} else {
							logger.d("LorvevelPeqMgr", "unlockScheduler()");
							host.cancelSchedule("LorvevelPEQ");

							flowController.notifyCompleted(currentStage);
						}
					}
					return true;
				}
			} catch (Exception e) {
				logger.e(e);

				flowController.notifyFailed(currentStage);

				return true;
			} finally {
				if (stageLock.isHeldByCurrentThread())
					stageLock.unlock();
			}
			// Reached only when neither tryLock obtained stageLock, so the packet is claimed
			// without being handled.
			return true;
		}

		@Override
		public void onHostScheduleTimeout(TxScheduler.TxData request) {
		}

	};

	private HostStateListener hostStateListener = new HostStateListener() {

		@Override
		public void onHostWaitingConnectable() {
		}

		@Override
		public void onHostInitialized() {
			host.setParser(ConfigKeys.MmiEventId.H4);
		}

		@Override
		public void onHostError(int errorCode) {
		}

		@Override
		public void onHostDisconnected() {
			logger.d("LorvevelPeqMgr", "onHostDisconnected reopen flag: " + host.isEnabled());
			// Reopens only while the host reports itself enabled, so a disabled host stays closed
			// after a disconnect.
			if (host.isEnabled()) {
				host.reopen();
			}
		}

		@Override
		public void onHostConnected() {
		}

	};

	/**
	 * Shared singleton holding the stage queue, the active stage, the raw and parsed EQ records,
	 * and the payloads built in this class.
	 */
	public ConnectionManager peqData;
	/* package */ AbstractHost host;
	private Transport transport;
	/**
	 * getRunningIndex widens this byte to an int.
	 */
	public byte runningIndex;

	/**
	 * sampleRateGains is filled first, so generateCoefficients has rates even when
	 * putSampleRateGain is never called. Both listeners are registered under the tag that destroy
	 * unregisters.
	 */
	public PeqManager(String address, AbstractHost host, Transport transport) {
		this.address = address;
		initSampleRates();

		ConnectionManager.init();
		peqData = ConnectionManager.getInstance();

		this.host = host;
		this.host.registerCommandListener("LorvevelPeqMgr", hostStateListener);
		this.host.registerHostListener("LorvevelPeqMgr", hostListener);

		this.transport = transport;
	}

	/**
	 * For each rate, sets up native slot 0 with the enabled-band count, loads each enabled band by
	 * type, generates and rescales the coefficients, and stores them as a CoefBlock. It returns
	 * false at the first rate whose generation fails, leaving coefByRate partly filled. It returns
	 * true with an empty map when no band is enabled.
	 */
	private boolean generateCoefficients(PeqBandList peqBandGroup) {
		coefByRate = new HashMap<>();
		for (SampleRate rate : sampleRateGains.keySet()) {
			List<PeqBand> pointsInGroup = peqBandGroup.getBands();
			List<PeqBand> usefulPoints = new ArrayList<>();
			for (PeqBand p : pointsInGroup)
				if (p.isEnabled())
					usefulPoints.add(p);
			NativePeq.setParam(0, sampleRateGains.get(rate), usefulPoints.size(), 1, 0, 0);
			int count = 0;
			for (PeqBand peq : usefulPoints) {
				// count is the slot index passed to the native setters, so the first enabled band
				// goes to slot 0, the next to slot 1, and so on.
				if (peq.isEnabled()) {
					byte type = peq.getType();
					double freq = peq.getFreq(), gain = peq.getGain(), q = peq.getQ(), bw = peq.getBw();
					logger.d("LorvevelPeqMgr", "setPeqPoint type: " + type);
					logger.d("LorvevelPeqMgr", "setPeqPoint freq: " + freq);
					logger.d("LorvevelPeqMgr", "setPeqPoint gain: " + gain);
					logger.d("LorvevelPeqMgr", "setPeqPoint bw: " + bw);
					logger.d("LorvevelPeqMgr", "setPeqPoint q: " + q);
					// Types 0 and 1 both call setXpfPoint and differ only in the last argument, 2
					// or 1. Types 2 to 4 pass q instead. bw is logged but not passed to any
					// setter.
					if (type == 0)
						NativePeq.setXpfPoint(0, count, freq, gain, 2);
					else if (type == 1)
						NativePeq.setXpfPoint(0, count, freq, gain, 1);
					else if (type == 2) // PEQ
						NativePeq.setPeqPoint(0, count, freq, gain, q);
					else if (type == 3) // Low Shelf
						NativePeq.setLsfPoint(0, count, freq, gain, q);
					else if (type == 4) // High Shelf
						NativePeq.setHsfPoint(0, count, freq, gain, q);
					count++;
				}
			}

			// A rate with no enabled bands gets no block, so the payload's block count can be
			// lower than the number of rates.
			if (count > 0) {
				logger.d("LorvevelPeqMgr", "sampling rate: " + rate.toString());
				int returnCode = NativePeq.generateCofe(0);
				logger.d("LorvevelPeqMgr", "generateCofe returnCode: " + returnCode);
				if (returnCode != 0)
					return false;

				// The rescale return code is only logged; a nonzero value does not stop the block
				// from being stored.
				returnCode = NativePeq.changeRescaleCofe(0, peqBandGroup.getRescale());
				logger.d("LorvevelPeqMgr", "changeRescaleCofe returnCode: " + returnCode);
				short cofeCount = (short) NativePeq.getCofeCount(0);
				logger.d("LorvevelPeqMgr", "getCofeCount: " + cofeCount);
				short[] cofeParam = NativePeq.getCofeParam(0);
				logger.d("LorvevelPeqMgr", "getCofeParam(shorts): " + HexUtil.shortsToString(cofeParam));
				// The 16-bit coefficients are turned into bytes, and the CoefBlock stores them
				// with the rate value and the coefficient count.
				byte[] param = HexUtil.shortsToBytes(cofeParam);
				logger.d("LorvevelPeqMgr", "getCofeParam(bytes): " + HexUtil.toHexString(param));

				CoefBlock coefBlock = new CoefBlock(rate.getValue(), cofeCount, param);
				coefByRate.put(rate, coefBlock);
			}
		}
		return true;
	}

	/**
	 * Layout: a two-byte little-endian block count, two zero bytes, then each CoefBlock's bytes in
	 * HashMap iteration order. With two rates the header is 02 00 00 00. generateCoefficients must
	 * have run first, because coefByRate is null until then.
	 */
	public byte[] buildCoefPayload() {
		List<Byte> buffer = new ArrayList<>();

		// Generate coef block count 2 Bytes
		byte[] blockCount = HexUtil.shortToBytesLE((short)coefByRate.size());
		byte[] reserved = {0, 0}; // reserved 2 bytes
		for (byte b : blockCount) buffer.add(b);
		for (byte b : reserved) buffer.add(b);

		for (CoefBlock cb : coefByRate.values()) {
			byte[] blockBytes = cb.toBytes();
			for (byte b : blockBytes) buffer.add(b);
		}

		byte[] result = new byte[buffer.size()];
		for (int i = 0; i < buffer.size(); i++) result[i] = buffer.get(i);
		logger.d("LorvevelPeqMgr", "genSaveCoefPayload payload: " + HexUtil.toHexString(result));

		return result;
	}

	/**
	 * Copies the group's UI data into a new array and logs it; the bytes themselves are unchanged.
	 */
	private byte[] buildUiDataPayload(PeqBandList groupList) {
		List<Byte> buffer = new ArrayList<>();
		for (byte b : groupList.getUiData()) buffer.add(b);
		byte[] result = new byte[buffer.size()];
		for (int i = 0; i < buffer.size(); i++) result[i] = buffer.get(i);
		logger.d("LorvevelPeqMgr", "genSaveUiDataPayload payload: " + HexUtil.toHexString(result));
		return result;
	}

	/**
	 * Same copy as buildUiDataPayload, using the bytes from ext.toBytes().
	 */
	private byte[] buildUiExtPayload(PeqUiExtData ext) {
		List<Byte> buffer = new ArrayList<>();
		for (byte b : ext.toBytes()) buffer.add(b);
		byte[] result = new byte[buffer.size()];
		for (int i = 0; i < buffer.size(); i++) result[i] = buffer.get(i);
		logger.d("LorvevelPeqMgr", "genSaveUiExtDataPayload payload: " + HexUtil.toHexString(result));
		return result;
	}

	/**
	 * The timer is stopped before the listeners are removed, so no timeout fires into a manager
	 * that no longer receives packets. An exception skips the remaining steps and is only logged.
	 */
	public void destroy() {
		logger.d("LorvevelPeqMgr", "destroy()");

		try {
			stopRspTimer();
			if (host != null) {
				host.cancelSchedule("LorvevelPEQ");
				host.unregisterCommandListener("LorvevelPeqMgr");
				host.unregisterHostListener("LorvevelPeqMgr");
			}
			flowController.release();
		} catch (Exception e) {
			logger.e(e);
		}

	}

	public AbstractHost getHost() {
		return host;
	}

	/**
	 * The running EQ: the 1-based position of its record (0 for none), as GetModuleIdStage read it
	 */
	public int getRunningIndex() {
		return runningIndex;
	}

	/**
	 * NV key of the EQ records, from the A2DP audio path
	 */
	public void setAudioPathId(byte[] pathId) {
		peqData.audioPathId = pathId;
	}

	public void setAudioPathData(byte[] pathData) {
		peqData.audioPathData = pathData;
	}

	/**
	 * The default EQ records that a reset takes a record from
	 */
	public void setBackupSubset(byte[] records) {
		peqData.setDefaultRecords(records);
	}

	/**
	 * Keeps the UI ext data read last, for a replace to change and write back
	 */
	public void applyUiExtData(PeqUiExtData ext) {
		peqData.uiExtData = ext;
	}

	public byte getNvMode() {
		return peqData.nvMode;
	}

	/**
	 * Parses the stored EQ records into the record list.
	 *
	 * @return count of records outside the listed subset ids
	 */
	public int parseEqRecords() {
		// Reads the record layout: a two-byte little-endian total, then for each record a two-byte
		// point count followed by count * 4 bytes. The subset id is read from bytes 4 and 5 of the
		// record, which lie inside its point data.
		byte[] records = peqData.getRecords();
		int invalidRecordCount = 0;
		if (records == null || records.length < 2)
			return invalidRecordCount;
		LinkedList<PeqEntry> recordList = new LinkedList<>();
		int totalRecord = HexUtil.bytesToUnsignedShort(records[1], records[0]);
		int index = 2; // read index

		for (int i = 0; i < totalRecord; i++) {
			// Stops quietly at a truncated record and keeps the entries parsed so far, so the list
			// can hold fewer than totalRecord entries.
			if (index + 6 > records.length)
				break;
			PeqEntry record = new PeqEntry(); // group EQ object per loop
			int peqPointCount = HexUtil.bytesToUnsignedShort(records[index + 1], records[index]);
			// Checked before index moves past the count, so the bound is the end of the whole
			// record: two bytes plus four per point.
			if (index + 2 + (peqPointCount * 4) > records.length)
				break;
			int peqSubsetId = HexUtil.bytesToUnsignedShort(records[index + 5], records[index + 4]);
			index += 2; // skip the point count

			// With the default base, subset ids 62076 to 62079 are listed with contentIndex 0 to 3
			// and categoryId 101 to 104. Any other id gets its 1-based position as categoryId, so
			// an unlisted third record gets 3.
			if (peqSubsetId == (nvBaseAddr + nvOffsetStep) || peqSubsetId == (nvBaseAddr + nvOffsetStep + 1) || peqSubsetId == (nvBaseAddr + nvOffsetStep + 2) || peqSubsetId == (nvBaseAddr + nvOffsetStep + 3)) {
				int listID = (peqSubsetId - (nvBaseAddr + nvOffsetStep)); // calc_listID
				record.listed = true;
				record.contentIndex = listID;
				record.subsetId = peqSubsetId;
				record.categoryId = listID + 101;
			} else {
				invalidRecordCount++;
				record.listed = false;
				record.contentIndex = 0;
				record.subsetId = peqSubsetId;
				record.categoryId = recordList.size() + 1;
			}

			index += (peqPointCount * 4);
			recordList.add(record);

			logger.d("LorvevelPeqMgr", "eqRecordList add record.catID=" + record.categoryId);
		}
		// The list is stored even when parsing stopped early.
		peqData.setRecordList(recordList);
		return invalidRecordCount;
	}

	Queue<AbstractPeqStage> getStageQueue() {
		return peqData.stageQueue;
	}

	/**
	 * Resets the map to exactly two rates, each mapped to its frequency in Hz. This replaces
	 * whatever setSampleRateGains or putSampleRateGain had set.
	 */
	public void initSampleRates() {
		sampleRateGains = new Hashtable<>();
		sampleRateGains.put(SampleRate.R441, 44100.0);
		sampleRateGains.put(SampleRate.R48, 48000.0);
	}

	/**
	 * Queues loading of the UI data and UI ext data of a group.
	 *
	 * @param peqGroupIdx index of eq group, 0 to 4
	 * @param puaRole     role of the device
	 * @return false when the index is out of range
	 */
	public boolean loadUiData(int peqGroupIdx, PeqRole puaRole) {
		// Accepts 0 to 4, while readUiExtData, updateUiExtData and updateAndSave accept 0 to 3.
		// Returns true even when the lock was not obtained and nothing was queued.
		if (peqGroupIdx < 0 || peqGroupIdx > 4) {
			logger.e("LorvevelPeqMgr", "input 1~4");
			return false;
		}
		try {
			if (stageLock.tryLock() || stageLock.tryLock(stageLockTimeoutMs, TimeUnit.MILLISECONDS)) {
				currentStage = PeqStage.LoadUiData;
				// Both indexes must be set before getUiDataNvKey and getUiExtDataNvKey are called
				// below, because the keys are read from peqData.
				peqData.setUiDataIndex(peqGroupIdx);
				peqData.setUiExtDataIndex(peqGroupIdx);

				peqData.clearStages();
				if (puaRole != PeqRole.CLIENT) {
					getStageQueue().offer(new LoadUiDataStage(this, peqData.getUiDataNvKey()));
					getStageQueue().offer(new LoadUiExtDataStage(this, peqData.getUiExtDataNvKey()));
				} else {
					getStageQueue().offer(new LoadUiDataRelayStage(this, peqData.getUiDataNvKey()));
					getStageQueue().offer(new LoadUiExtDataRelayStage(this, peqData.getUiExtDataNvKey()));
				}
				// If a stage is still active, startPollStageQueue does not start the new head. The
				// new stages run when the listener polls after the active stage completes.
				startPollStageQueue();
			}
		} catch (Exception ex) {
			logger.e(ex);
		} finally {
			if (stageLock.isHeldByCurrentThread())
				stageLock.unlock();
		}
		return true;
	}

	/**
	 * Drops queued work, clears currentStage and queues a single ReadBackupSubsetStage. Because
	 * currentStage is null, the completion of that stage is reported with a null stage.
	 */
	public void cancelStage() {
		try {
			if (stageLock.tryLock() || stageLock.tryLock(stageLockTimeoutMs, TimeUnit.MILLISECONDS)) {
				if (getStageQueue() != null)
					peqData.clearStages();
				currentStage = null;
				getStageQueue().offer(new ReadBackupSubsetStage(this));
				startPollStageQueue();
			}
		} catch (Exception e) {
			logger.e(e);
		} finally {
			if (stageLock.isHeldByCurrentThread())
				stageLock.unlock();
		}
	}

	/**
	 * Only the ext data index is set; the UI data index keeps whatever value it had before.
	 */
	public void readUiExtData(int peqGroupIdx, PeqRole puaRole) {
		if (peqGroupIdx < 0 || peqGroupIdx > 3) {
			logger.d("LorvevelPeqMgr", "peqNvOffset should be 0~3");
			return;
		}
		try {
			if (stageLock.tryLock() || stageLock.tryLock(stageLockTimeoutMs, TimeUnit.MILLISECONDS)) {
				currentStage = PeqStage.ReadUiExtData;
				peqData.clearStages();
				peqData.setUiExtDataIndex(peqGroupIdx);
				if (puaRole != PeqRole.CLIENT) {
					getStageQueue().offer(new LoadUiExtDataStage(this, peqData.getUiExtDataNvKey(), false));
				} else {
					getStageQueue().offer(new LoadUiExtDataRelayStage(this, peqData.getUiExtDataNvKey(), false));
				}
				startPollStageQueue();
			}
		} catch (Exception ex) {
			logger.e(ex);
		} finally {
			if (stageLock.isHeldByCurrentThread())
				stageLock.unlock();
		}
	}

	/**
	 * Splits the raw records into per-record byte blocks, swaps two blocks together with the
	 * matching parsed entries, rebuilds the record bytes, and queues a replace that selects
	 * destGroupId. A malformed length returns false before peqData is changed. An exception
	 * reports failure and returns false.
	 */
	public boolean swapGroups(int originGroupId, int destGroupId) {
		try {
			byte[] oldRecords = peqData.getRecords();
			if (oldRecords == null || oldRecords.length < 2)
				return false;

			LinkedList<byte[]> recordList = new LinkedList<>();

			int totalRecord = HexUtil.bytesToUnsignedShort(oldRecords[1], oldRecords[0]);
			int offset = 2;

			for (int i = 0; i < totalRecord; i++) {
				int recordStart = offset;
				if (recordStart + 2 > oldRecords.length)
					return false;
				byte[] sizeBytes = new byte[2];
				sizeBytes[0] = oldRecords[recordStart];
				sizeBytes[1] = oldRecords[recordStart + 1];
				int peqPointCount = HexUtil.bytesToUnsignedShort(sizeBytes[1], sizeBytes[0]);
				// Each record spans its two-byte count plus four bytes per point, so a record with
				// 3 points is 14 bytes long.
				offset += (peqPointCount * 4) + 2;
				if (offset > oldRecords.length)
					return false;
				byte[] param = new byte[offset - recordStart];
				System.arraycopy(oldRecords, recordStart, param, 0, param.length);
				recordList.add(param);
			}

			// swap! The origin is a category id, the destination the 1-based position of its
			// record, which is also the group selected below.
			int destGroupIndex = destGroupId - 1;
			int originGroupIndex = peqData.getRecordPosition(originGroupId) - 1;
			// The raw blocks and the parsed entry list must hold the records in the same order for
			// one pair of indexes to swap both.
			LinkedList<PeqEntry> entryList = peqData.getRecordList();
			// The same two indexes are swapped in both lists so the parsed entries and the raw byte
			// blocks stay aligned.
			entryList.set(originGroupIndex, entryList.set(destGroupIndex, entryList.get(originGroupIndex)));
			// List.set returns the element it replaced. The inner set puts the origin element at
			// dest and returns dest's old element, which the outer set then puts at origin.
			recordList.set(originGroupIndex, recordList.set(destGroupIndex, recordList.get(originGroupIndex)));

			// merge new EQ records
			int recordPos = 2;
			int newBytesLength = 0;

			for (byte[] subpattern : recordList) {
				newBytesLength += subpattern.length;
			}

			byte[] finalRecords = new byte[recordPos + newBytesLength];
			// The count is written as a low byte with a zero high byte, matching the two-byte
			// little-endian total that parseEqRecords reads.
			finalRecords[0] = (byte) recordList.size();
			finalRecords[1] = 0x00;

			for (byte[] subpattern : recordList) {
				System.arraycopy(subpattern, 0, finalRecords, recordPos, subpattern.length);
				recordPos += subpattern.length;
			}
			// Both the entries and the bytes are stored before replacePeqSetting is called.
			peqData.setRecordList(entryList);
			peqData.setRecords(finalRecords);

			// DUAL queues both the direct and the relay path saves. The group id is narrowed to a
			// byte for PeqModeSetCmd, and the result of the replace does not change this method's
			// return value.
			replacePeqSetting(PeqRole.DUAL, (byte)destGroupId);
		} catch (Exception e) {
			logger.e(e);

			flowController.notifyFailed(currentStage);

			return false;
		}
		return true;
	}

	/**
	 * Restores one record from the default records. It parses the defaults into entries and byte
	 * blocks, splits the current records into blocks, and puts the default entry and block in
	 * place at the group's position. It then rewrites the records and queues the path save and the
	 * group selection. Each early false return passes through finally, which releases stageLock,
	 * but sends no failure notice.
	 */
	public boolean resetPeqSetting(int peqGroupIdx, PeqRole puaRole) {
		try {
			if (stageLock.tryLock() || stageLock.tryLock(stageLockTimeoutMs, TimeUnit.MILLISECONDS)) {
				currentStage = PeqStage.ResetPEQSetting;
				if (getStageQueue() != null)
					peqData.clearStages();

				byte[] preRecords = peqData.getDefaultRecords();
				if (preRecords == null || preRecords.length < 2)
					return false;

				LinkedList<PeqEntry> preList = new LinkedList<>();
				LinkedList<byte[]> preRecordList = new LinkedList<>();
				LinkedList<byte[]> recordList = new LinkedList<>();

				int recordCount = HexUtil.bytesToUnsignedShort(preRecords[1], preRecords[0]);
				int preIndex = 2;
				int recordIndex = 2; // read index

				for (int i = 0; i < recordCount; i++) {
					if (preIndex + 6 > preRecords.length)
						return false;
					PeqEntry record = new PeqEntry(); // group EQ object per loop
					int peqPointCount = HexUtil.bytesToUnsignedShort(preRecords[preIndex + 1], preRecords[preIndex]);
					int peqSubsetId = HexUtil
							.bytesToUnsignedShort(preRecords[preIndex + 5], preRecords[preIndex + 4]);
					// Applies the same listed-id rule as parseEqRecords, but no unlisted count is
					// kept here.
					if (peqSubsetId == (nvBaseAddr + nvOffsetStep) || peqSubsetId == (nvBaseAddr + nvOffsetStep + 1) || peqSubsetId == (nvBaseAddr + nvOffsetStep + 2) || peqSubsetId == (nvBaseAddr + nvOffsetStep + 3)) {
						int id = (peqSubsetId - (nvBaseAddr + nvOffsetStep)); // calc_listID
						record.listed = true;
						record.contentIndex = id;
						record.subsetId = peqSubsetId;
						record.categoryId = id + 101;
					} else {
						record.listed = false;
						record.contentIndex = 0;
						record.subsetId = peqSubsetId;
						record.categoryId = preList.size() + 1;
					}

					preIndex += (peqPointCount * 4) + 2;
					if (preIndex > preRecords.length)
						return false;
					// The block covers the whole record, from its count to the end of its points.
					// recordIndex then moves to the start of the next record.
					byte[] param = new byte[preIndex - recordIndex];
					System.arraycopy(preRecords, recordIndex, param, 0, param.length);
					preRecordList.add(param);

					preList.add(record);
					recordIndex = preIndex;
				}

				// The current records are split into blocks the same way. No entries are parsed,
				// because only one block is replaced.
				byte[] oldRecords = peqData.getRecords();
				if (oldRecords == null || oldRecords.length < 2)
					return false;
				recordCount = HexUtil.bytesToUnsignedShort(oldRecords[1], oldRecords[0]);
				recordIndex = 2;
				preIndex = 2;
				for (int i = 0; i < recordCount; i++) {
					if (preIndex + 2 > oldRecords.length)
						return false;
					preIndex += (HexUtil.bytesToUnsignedShort(oldRecords[preIndex + 1], oldRecords[preIndex]) * 4) + 2;
					if (preIndex > oldRecords.length)
						return false;
					byte[] param = new byte[preIndex - recordIndex];
					System.arraycopy(oldRecords, recordIndex, param, 0, param.length);
					recordList.add(param);
					recordIndex = preIndex;
				}

				// The caller hands the category id; its record's 1-based position is what the
				// records are indexed by. Position 1 replaces the first record, and the position is
				// also passed unchanged to PeqModeSetCmd.
				peqGroupIdx = peqData.indexOfCategory(peqGroupIdx);
				// The defaults must hold at least this many records; otherwise get throws and the
				// catch reports failure.
				int destGroupIndex = peqGroupIdx - 1;
				LinkedList<PeqEntry> entryList = peqData.getRecordList();
				// The entry and the block come from the same position in the defaults, so the
				// restored record keeps the category id the defaults give it there.
				entryList.set(destGroupIndex, preList.get(destGroupIndex));
				peqData.setRecordList(entryList);
				recordList.set(destGroupIndex, preRecordList.get(destGroupIndex));

				int recordPos = 2;
				int newBytesLength = 0;

				for (byte[] subpattern : recordList) {
					newBytesLength += subpattern.length;
				}

				byte[] finalRecords = new byte[recordPos + newBytesLength];
				finalRecords[0] = (byte) recordList.size();
				finalRecords[1] = 0x00;

				for (byte[] subpattern : recordList) {
					System.arraycopy(subpattern, 0, finalRecords, recordPos, subpattern.length);
					recordPos += subpattern.length;
				}

				peqData.setRecords(finalRecords);
				peqData.refreshRecords();
				
				// Queue order: the direct PEQ path save, then the relay save through an available
				// destination, then a re-read of the audio path and EQ setting before the group is
				// selected.
				if(puaRole != PeqRole.CLIENT) {
					getStageQueue().offer(new PeqRelayBase(this, PeqRelayBase.RelayKind.SavePeqPath));
					getStageQueue().offer(new PeqSimpleCmd(this));
				}
				if(puaRole != PeqRole.AGENT) {
					getStageQueue().offer(new GetAvaDstStage(this));
					getStageQueue().offer(new PeqRelayCoefCmd(this, PeqRelayBase.RelayKind.SavePeqPath));
					getStageQueue().offer(new PeqSimpleRelayCmd(this));
				}
				
				getStageQueue().offer(new ReadAudioPathStage(this));
				getStageQueue().offer(new GetEqSettingStage(this));
				// The 1-based position from indexOfCategory is narrowed to a byte.
				getStageQueue().offer(new PeqModeSetCmd(this, (byte)peqGroupIdx));

				startPollStageQueue();
				return true;
			}
		} catch (Exception e) {
			logger.e(e);
			flowController.notifyFailed(currentStage);
			return false;
		} finally {
			if (stageLock.isHeldByCurrentThread())
				stageLock.unlock();
		}
		return false;
	}

	/**
	 * Saves the UI ext data of the selected group
	 */
	public void updateUiExtData(int peqGroupIdx, PeqUiExtData ext, PeqRole puaRole) {
		if (peqGroupIdx < 0 || peqGroupIdx > 3) {
			logger.d("LorvevelPeqMgr", "peqNvOffset should be 0~3");
			return;
		}
		try {
			// Unlike updateAndSave, this generates and sends no coefficients; only the ext payload
			// and its save stages are queued.
			if (stageLock.tryLock() || stageLock.tryLock(stageLockTimeoutMs, TimeUnit.MILLISECONDS)) {
				currentStage = PeqStage.UpdateUiExtData;
				peqData.clearStages();
				peqData.setUiExtDataIndex(peqGroupIdx);
				queueSaveUiExt(peqGroupIdx, ext, puaRole);
				startPollStageQueue();
			}
		} catch (Exception ex) {
			logger.e(ex);
		} finally {
			if (stageLock.isHeldByCurrentThread())
				stageLock.unlock();
		}
	}

	/**
	 * Generates and sends the coefficients; with doSave also saves the group data
	 */
	public boolean updateAndSave(int peqGroupIdx, PeqBandList peqGroup, PeqUiExtData ext, PeqRole puaRole, boolean doSave, byte linkGroup) {
		// Coefficients are generated under the lock and always sent by PeqCoefficientsCmd. With
		// doSave, the method also saves the UI data, the optional ext data, the coefficients and
		// the paths. It then re-reads the setting, selects linkGroup and reads the module id back.
		if (peqGroupIdx < 0 || peqGroupIdx > 3) {
			logger.d("LorvevelPeqMgr", "peqIndex should be 0~3");
			return false;
		}
		try {
			if (stageLock.tryLock() || stageLock.tryLock(stageLockTimeoutMs, TimeUnit.MILLISECONDS)) {
				currentStage = PeqStage.UpdateAndSave;
				// If generation fails, nothing is queued and the method falls through to
				// notifyFailed below. The old queue stays as it was, because clearStages runs only
				// on success.
				if (generateCoefficients(peqGroup)) {
					peqData.clearStages();
					getStageQueue().offer(new PeqCoefficientsCmd(this, coefByRate));
					if (doSave) {
						queueSaveUi(peqGroupIdx, peqGroup, puaRole);
						if (ext != null)
							queueSaveUiExt(peqGroupIdx, ext, puaRole);
						// Must follow generateCoefficients, since queueSaveAll builds the
						// coefficient payload from coefByRate.
						queueSaveAll(peqGroupIdx, puaRole);
						getStageQueue().offer(new ReadAudioPathStage(this));
						getStageQueue().offer(new GetEqSettingStage(this));
						getStageQueue().offer(new PeqModeSetCmd(this, linkGroup));
						getStageQueue().offer(new GetModuleIdStage(this));
					}
					startPollStageQueue();
					return true;
				} else logger.d("LorvevelPeqMgr", "failed to generate PEQ coef");

				flowController.notifyFailed(currentStage);
			}
		} catch (Exception ex) {
			logger.e(ex);
			flowController.notifyFailed(currentStage);
		} finally {
			if (stageLock.isHeldByCurrentThread())
				stageLock.unlock();
		}
		// Also reached when the lock was not obtained; in that case no notice is sent.
		return false;
	}

	/**
	 * Saves the PEQ path and selects the given group
	 *
	 * @param linkGroup group index
	 */
	public boolean replacePeqSetting(PeqRole puaRole, byte linkGroup) {
		// Clears the queue first, so when swapGroups calls this, no earlier queued stage runs
		// before the path save.
		try {
			if (stageLock.tryLock() || stageLock.tryLock(stageLockTimeoutMs, TimeUnit.MILLISECONDS)) {
				peqData.clearStages();
				currentStage = PeqStage.ReplacePEQSetting;
				if(puaRole != PeqRole.CLIENT) {
					getStageQueue().offer(new PeqRelayBase(this, PeqRelayBase.RelayKind.SavePeqPath));
					getStageQueue().offer(new PeqSimpleCmd(this));
				}
				if(puaRole != PeqRole.AGENT) {
					getStageQueue().offer(new GetAvaDstStage(this));
					getStageQueue().offer(new PeqRelayCoefCmd(this, PeqRelayBase.RelayKind.SavePeqPath));
					getStageQueue().offer(new PeqSimpleRelayCmd(this));
				}
				getStageQueue().offer(new PeqModeSetCmd(this, linkGroup));
				startPollStageQueue();
				return true;
			}
		} catch (Exception e) {
			logger.e(e);
			flowController.notifyFailed(currentStage);
		} finally {
			if (stageLock.isHeldByCurrentThread())
				stageLock.unlock();
		}
		return false;
	}

	/**
	 * Adds a flow listener under the given tag
	 */
	public void addListener(String tag, PeqFlowListener l) {
		flowController.addListener(tag, l);
	}

	/**
	 * Adds a gain for a sample rate, up to four sample rates.
	 *
	 * @return success
	 */
	public boolean putSampleRateGain(SampleRate rate, Double gain) {
		// An existing rate returns true and keeps its old gain. A new rate is refused once four
		// are held, so two rates can be added to the default pair from initSampleRates.
		for (SampleRate r : sampleRateGains.keySet())
			if (r == rate)
				return true;
		if (sampleRateGains.size() >= 4)
			return false;
		sampleRateGains.put(rate, gain);
		return true;
	}

	/**
	 * Queues reading of the audio path, the EQ setting and the module id
	 */
	public void getEqSetting() {
		// Does not clear the queue, so these three stages run after any stages still waiting.
		logger.d("LorvevelPeqMgr", "updateGroupFlow");
		try {
			if (stageLock.tryLock() || stageLock.tryLock(stageLockTimeoutMs, TimeUnit.MILLISECONDS)) {
				currentStage = PeqStage.GetEqSetting;
				getStageQueue().offer(new ReadAudioPathStage(this));
				getStageQueue().offer(new GetEqSettingStage(this));
				getStageQueue().offer(new GetModuleIdStage(this));
				startPollStageQueue();
			}
		} catch (Exception ex) {
			logger.e(ex);
		} finally {
			if (stageLock.isHeldByCurrentThread())
				stageLock.unlock();
		}
	}

	/**
	 * Synchronized and also takes stageLock. Callers that already hold stageLock reenter it.
	 */
	public synchronized void startPollStageQueue() {
		logger.d("LorvevelPeqMgr", "startPollStagetQueue");
		try {
			if (stageLock.tryLock() || stageLock.tryLock(stageLockTimeoutMs, TimeUnit.MILLISECONDS)) {
				// Starts the head only when no stage is active. The queue must hold a stage here,
				// because prepare is called on whatever poll returns.
				if (peqData.activeStage == null) {
					peqData.activeStage = getStageQueue().poll();
					peqData.activeStage.prepare();
				} else {
					logger.d("LorvevelPeqMgr", "gMgrPeqData.mCurrentStage = " + peqData.activeStage.getSimpleName());
				}
			}
		} catch (Exception ex) {
			logger.e(ex);
		} finally {
			if (stageLock.isHeldByCurrentThread())
				stageLock.unlock();
		}
	}

	/**
	 * Matching is case-insensitive, and chipType must not be null. Any other name restores the
	 * defaults, so calling this again switches the keys back.
	 */
	public void setChipType(String chipType) {
		chipModel = chipType;

		if (chipModel.equalsIgnoreCase("AB158x") || chipModel.equalsIgnoreCase("AB1568_V3") || chipModel.equalsIgnoreCase("AB1565_DUAL_V3") || chipModel.equalsIgnoreCase("AB1568_DUAL_V3") || chipModel.equalsIgnoreCase("AB158x_DUAL")) {
			// These chips use other NV keys and NV base. nvOffsetStep is not changed here, so
			// the listed subset ids move along with the base.
			audioPathNvKey = 58369;
			audioGroupNvKey = 58370;
			nvBaseAddr = 58384;
		} else {
			audioPathNvKey = 62003;
			audioGroupNvKey = 62004;
			nvBaseAddr = 62048;
		}

	}

	public void setGroupNum(int groupNum) {
		logger.d("LorvevelPeqMgr", "setPEQGrpNum: " + groupNum);
		this.groupNum = groupNum;
	}

	/**
	 * grpIdx is passed unchanged to PeqModeSetCmd, the same way updateAndSave passes linkGroup.
	 * The module id is read afterwards.
	 */
	public void setPeqGroupIdx(byte grpIdx) {
		try {
			if (stageLock.tryLock() || stageLock.tryLock(stageLockTimeoutMs, TimeUnit.MILLISECONDS)) {
				currentStage = PeqStage.SetPEQGroupIdx;
				peqData.clearStages();
				getStageQueue().offer(new PeqModeSetCmd(this, grpIdx));
				getStageQueue().offer(new GetModuleIdStage(this));
				startPollStageQueue();
			}
		} catch (Exception ex) {
			logger.e(ex);
		} finally {
			if (stageLock.isHeldByCurrentThread())
				stageLock.unlock();
		}
	}

	public void setRetryOnError(boolean isRetry) {
		retryOnError = isRetry;
	}

	public void setRspTimeoutMs(int timeoutMs) {
		this.rspTimeoutMs = timeoutMs;
	}

	/**
	 * Keeps the caller's map itself, so later putSampleRateGain calls change that map.
	 */
	public void setSampleRateGains(Map<SampleRate, Double> gains) {
		sampleRateGains = gains;
	}

	/**
	 * Each call replaces any pending timer, so only the latest wait can time out. Each call also
	 * creates a new Timer with its own thread.
	 */
	public void startRspTimer() {
		logger.d("LorvevelPeqMgr", "startRspTimer()");
		try {
			if (timerLock.tryLock() || timerLock.tryLock(timerLockTimeoutMs, TimeUnit.MILLISECONDS)) {
				// stopRspTimer takes timerLock again, which the reentrant lock allows.
				stopRspTimer();
				
				rspTimer = new Timer();
				rspTask = new RspTimeoutTask();
				rspTimer.schedule(rspTask, rspTimeoutMs);
			}
		} catch (Exception ex) {
			logger.e(ex);
		} finally {
			if (timerLock.isHeldByCurrentThread())
				timerLock.unlock();
		}
	}

	/**
	 * Runs on the timer thread after rspTimeoutMs and gives the active stage one doRetry. If that
	 * declines, the task drops the active stage and the queue and reports a timeout under the
	 * stage's simple name.
	 */
	class RspTimeoutTask extends TimerTask {

		@Override
		public void run() {
			logger.d("LorvevelPeqMgr", "RspTimeoutTask()");

			try {
				if (stageLock.tryLock() || stageLock.tryLock(stageLockTimeoutMs, TimeUnit.MILLISECONDS)) {
					// A task that was replaced or stopped while waiting for the lock does nothing.
					if (rspTask != this)
						return;
					rspTimer = null;
					// With no active stage, only the host schedule is cancelled, and no notice is
					// sent.
					if (peqData.activeStage == null) {
						host.cancelSchedule("LorvevelPEQ");
						return;
					}

					// When doRetry returns true, nothing else changes here and the timer is not
					// restarted by this task.
					if (!peqData.activeStage.doRetry()) {
						String simpleName = peqData.activeStage.getSimpleName();
						logger.d("LorvevelPeqMgr", simpleName + ": RspTimeoutTask");
						currentStage = null;
						peqData.activeStage = null;
						peqData.clearStages();
						host.cancelSchedule("LorvevelPEQ");

						// Reported by the stage's name, since currentStage was cleared just above.
						flowController.notifyTimeout(simpleName);
					}
				}
			} catch (Exception e) {
				logger.e(e);
			} finally {
				if (stageLock.isHeldByCurrentThread())
					stageLock.unlock();
			}
		}
	}

	/**
	 * Queues saving of the coefficients and the paths
	 */
	void queueSaveAll(int index, PeqRole puaRole) {
		// Sets the coefficient index and builds the payload from coefByRate, so
		// generateCoefficients must have run first. Order: read the path and setting, relay then
		// direct coefficient save and query, relay then direct PEQ path and audio path saves, then
		// the save status checks, relay before direct.
		peqData.setCoefIndex(index);
		peqData.coefPayload = buildCoefPayload();
		
		getStageQueue().offer(new ReadAudioPathStage(this));
		getStageQueue().offer(new GetEqSettingStage(this));
		
		// For DUAL every block is queued, so the relay side of each save runs before the direct
		// side.
		if (puaRole != PeqRole.AGENT) {
			getStageQueue().offer(new GetAvaDstStage(this));
			getStageQueue().offer(new PeqRelayCoefCmd(this, PeqRelayBase.RelayKind.SaveCoef));
			getStageQueue().offer(new PeqCoefQueryRelayCmd(this));
		}

		if (puaRole != PeqRole.CLIENT) {
			getStageQueue().offer(new PeqRelayBase(this, PeqRelayBase.RelayKind.SaveCoef));
			getStageQueue().offer(new PeqCoefQueryCmd(this));
		}

		if (puaRole != PeqRole.AGENT) {
			getStageQueue().offer(new PeqRelayCoefCmd(this, PeqRelayBase.RelayKind.SavePeqPath));
			getStageQueue().offer(new PeqSimpleRelayCmd(this));
			getStageQueue().offer(new PeqRelayCoefCmd(this, PeqRelayBase.RelayKind.SaveAudioPath));
		}

		if (puaRole != PeqRole.CLIENT) {
			getStageQueue().offer(new PeqRelayBase(this, PeqRelayBase.RelayKind.SavePeqPath));
			getStageQueue().offer(new PeqSimpleCmd(this));
			getStageQueue().offer(new PeqRelayBase(this, PeqRelayBase.RelayKind.SaveAudioPath));
		}

		if (puaRole != PeqRole.AGENT) {
			getStageQueue().offer(new HostAudioSaveStatusRelayStage(this));
		}

		if (puaRole != PeqRole.CLIENT) {
			getStageQueue().offer(new HostAudioSaveStatusStage(this));
		}
	}

	/**
	 * Queues saving of the UI ext data of the selected group
	 */
	void queueSaveUiExt(int index, PeqUiExtData uiExt, PeqRole role) {
		// The payload and the index are stored in peqData before any stage is queued. For DUAL the
		// relay save runs first, after its own GetAvaDstStage.
		peqData.setUiExtDataIndex(index);
		byte[] body = this.buildUiExtPayload(uiExt);
		peqData.setUiExtDataPayload(body);

		if (role != PeqRole.AGENT) {
			getStageQueue().offer(new GetAvaDstStage(this));
			getStageQueue().offer(new PeqRelayCoefCmd(this, PeqRelayBase.RelayKind.SaveUiExtData));
			getStageQueue().offer(new PeqStageSaveRelayCmd(this));
		}
		if (role != PeqRole.CLIENT) {
			getStageQueue().offer(new PeqRelayBase(this, PeqRelayBase.RelayKind.SaveUiExtData));
			getStageQueue().offer(new PeqStageSaveCmd(this));
		}
	}

	/**
	 * Queues saving of the UI data of the selected group
	 */
	void queueSaveUi(int index, PeqBandList groupList, PeqRole role) {
		// Each relay block starts with its own GetAvaDstStage. A DUAL updateAndSave with ext data
		// therefore queues that stage three times: here, in queueSaveUiExt and in queueSaveAll.
		peqData.setUiDataIndex(index);
		byte[] body = this.buildUiDataPayload(groupList);
		peqData.setUiDataPayload(body);

		if (role != PeqRole.AGENT) {
			getStageQueue().offer(new GetAvaDstStage(this));
			getStageQueue().offer(new PeqRelayCoefCmd(this, PeqRelayBase.RelayKind.SaveUiData));
			getStageQueue().offer(new PeqPresetQueryRelayCmd(this));
		}
		if (role != PeqRole.CLIENT) {
			getStageQueue().offer(new PeqRelayBase(this, PeqRelayBase.RelayKind.SaveUiData));
			getStageQueue().offer(new PeqPresetQueryCmd(this));
		}
	}
}
