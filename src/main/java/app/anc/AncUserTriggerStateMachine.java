/*
 * Runs a user-triggered ANC tuning flow on one earbud or on an agent–partner pair. The flow is a
 * chain of message-driven states: scenario check, Pz recording, Sz recording with Pz download, Sz
 * download, coefficient calculation, then a coefficient update or a restore, and a finish step
 * that clears the flow and turns ANC back on. receiveData turns raw device bytes into
 * ResponsePacket objects posted as message 16, a Timer posts 32 on timeout, and device or user
 * termination posts 33 or 34; device-facing states defer packets whose command id they are not
 * waiting for. Per-ear progress lives in two EarData records, and each device-facing state waits
 * until the agent and, when hasPartner is set, the partner have both reached a step before moving
 * on. Outcome flags set along the way are turned into one exitReason in FinishState and handed to
 * the FlowListener together with the collected coefficients and statuses.
 */
package app.anc;

import android.os.Message;

import anc.data.AncCalculator;
import app.frame.AncParamSet;
import lorvevel.anc.AncManager;
import app.fota.util.HexUtil;
import app.role.DeviceRole2;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves one run. Flags such as flowFinished and the EarData progress flags are never
 * cleared, so a new run needs a new instance.
 */
public class AncUserTriggerStateMachine extends BaseStateMachine {
	private static String TAG = "AncUserTriggerStateMachine";
	/**
	 * recordCmd and pollCmd are the action values buildPollCommand writes at byte 9. Replies are
	 * matched on payload[3] against them, which is how a state tells a record reply from a
	 * data-poll reply.
	 */
	private int recordCmd = 0;
	private int pollCmd = 1;
	/**
	 * pzTarget and szTarget are written at byte 10 of the poll command and compared with
	 * payload[4] of replies, which separates Pz traffic from Sz traffic.
	 */
	private int pzTarget = 0;
	private int szTarget = 1;
	/**
	 * The eight phases are separate state objects registered in the constructor. Every
	 * transitionTo call in this class targets one of these fields.
	 */
	private State checkScenarioState = new CheckScenarioState();
	private State recordPzState = new RecordPzState();
	private State recordSzGetPzState = new RecordSzGetPzDataState();
	private State getSzDataState = new GetSzDataState();
	private State calculateState = new CalculateState();
	private State restoreCoefState = new RestoreCoefState();
	private State updateCoefState = new UpdateCoefState();
	private State finishState = new FinishState();
	private LorvevelLogger logger = LorvevelLogger.getInstance();
	/**
	 * Source of the host object that sends every packet, and of the partner info that yields
	 * connHandle. deliverResult puts its response timeout back to the AncManager default.
	 */
	private AncManager deviceLink = null;
	/**
	 * Bytes taken from the partner info; wrapPacket copies the first two into every partner-bound
	 * packet. Left null without a partner, so remote builders are only called when hasPartner
	 * holds or in reply to a partner packet, and receiveData admits partner packets only when
	 * there is a partner.
	 */
	private byte[] connHandle = null;
	private boolean hasPartner = false;
	/**
	 * Only affects deliverResult. When true, partner values go into the "first" slots of
	 * AncParamSet and agent values into the "second" slots; otherwise the agent fills "first".
	 */
	private boolean partnerFirst = false;
	/**
	 * Outcome flags. Each is set where its condition is detected and read by FinishState's reason
	 * chain, where earlier checks win: scenarioCheckFailed outranks terminatedByUser, which
	 * outranks timedOut, and so on down to calculateFailed.
	 */
	private boolean scenarioCheckFailed = false;
	private boolean wrongDataError = false;
	private boolean terminatedByUser = false;
	private boolean silenceEnvironment = false;
	private boolean responseError = false;
	private boolean timedOut = false;
	private boolean terminatedByDevice = false;
	private boolean calculateFailed = false;
	/**
	 * Set on entering UpdateCoefState. Every success-type reason (0 to 4) in FinishState requires
	 * it, so a run that never reached the update cannot report any of them.
	 */
	private boolean updateCoefStarted = false;
	/**
	 * Set only when GetSzDataState loads default coefficients because of a pzFirStatus or szStatus
	 * value. The flow then enters UpdateCoefState, and FinishState reports reason 1 for it.
	 */
	private boolean restoreCoefStarted = false;
	/**
	 * defaultFilter, mismatchedEarTips and looseWearing record why default coefficients replaced
	 * the calculated ones. FinishState turns them into reasons 2, 3 and 4, checked in that order.
	 */
	private boolean defaultFilter = false;
	private boolean mismatchedEarTips = false;
	private boolean looseWearing = false;
	/**
	 * Set just before each deliverResult call, all of which are in FinishState. Once it is true,
	 * FinishState ignores re-entry and every further message, so the listener receives onResult at
	 * most once.
	 */
	private boolean flowFinished = false;
	/**
	 * Stays -1 if none of FinishState's reason checks match. 0 is the only value for which
	 * deliverResult copies coefficients and thresholds.
	 */
	private int exitReason = -1;
	/**
	 * partnerData is allocated even without a partner. Its status fields then stay at their -1
	 * defaults, so the either-ear status tests in GetSzDataState and CalculateState are decided by
	 * the agent alone.
	 */
	private EarData agentData = null;
	private EarData partnerData = null;
	/**
	 * There is at most one pending timeout. startTimeout cancels the previous Timer before
	 * scheduling, so each state's onEnter replaces the earlier deadline.
	 */
	private Timer timer;
	private TimerTask timerTask;
	private FlowListener listener;
	/**
	 * Label for the interval currently being timed. recordStateTime writes it with the elapsed
	 * time and then replaces it, so each report line is named after the step that just ended.
	 */
	private String lastStateName = "CheckScenario";
	private String timeReport = "Time Report\n";
	/**
	 * Millisecond clock values cut to int. The differences still come out right through
	 * two's-complement wrap as long as a span stays under about 24 days.
	 */
	private int lastTimeMs = 0;
	private int startTimeMs = 0;
	/**
	 * Fetched from AncCalculator on entering CalculateState. The value 1 combined with a
	 * mobileStatus of 2 on either ear sends the flow to default coefficients.
	 */
	private int restoreOnStatus = -1;
	/**
	 * currentAncIndex comes from the 0x0901 packet, defaultAncIndex from the UT status reply and
	 * targetAncIndex from the update reply. Whichever was last copied into ancFilterIndex becomes
	 * finalAncIndex when the ANC-on reply arrives.
	 */
	private int currentAncIndex = -1;
	private int targetAncIndex = -1;
	private int defaultAncIndex = -1;
	private int finalAncIndex = -1;
	/**
	 * Progress texts passed to listener.onProgress when the matching state is entered.
	 * CheckScenarioState and FinishState send no progress text.
	 */
	public static String MSG_RECORDING = "Recording...";
	public static String MSG_RECEIVING = "Receiving data...";
	public static String MSG_CALCULATING = "Calculating ANC coefficient...";
	public static String MSG_RESTORING = "Restoring ANC coefficient...";
	public static String MSG_UPDATING = "Updating ANC coefficient...";

	/**
	 * Registers all eight states as top-level states with no parent, makes CheckScenarioState
	 * initial and starts the machine. The listener is therefore used from the moment construction
	 * returns, and CheckScenarioState's 5 s timeout begins at once.
	 */
	public AncUserTriggerStateMachine(String name, 
                    									AncManager link, 
                    									boolean hasPartner,
                    									boolean isPartnerFirst, 
                    									FlowListener listener) {
		super(name);
		startTimeMs = (int) System.currentTimeMillis();
		lastTimeMs = (int) System.currentTimeMillis();
		this.deviceLink = link;
		this.hasPartner = hasPartner;
		// connHandle is read from the partner info only when there is a partner, and wrapPacket
		// depends on it.
		if (hasPartner) {
			this.connHandle = link.getPartnerInfo().toByteArray();
		}
		this.partnerFirst = isPartnerFirst;
		this.listener = listener;
		this.agentData = new EarData();
		this.partnerData = new EarData();
		addState(checkScenarioState, null);
		addState(recordPzState, null);
		addState(recordSzGetPzState, null);
		addState(getSzDataState, null);
		addState(calculateState, null);
		addState(restoreCoefState, null);
		addState(updateCoefState, null);
		addState(finishState, null);
		setInitialState(checkScenarioState);
		start();
	}
	
	/**
	 * Picks one of three templates from the agent's ancFilterIndex. Values 1 to 4 and 9 to 11 use
	 * 11-byte forms with the index written at byte 8; every other value, including the initial 0,
	 * gets the 9-byte form. For example, index 3 gives the first template with byte 8 set to 0x03.
	 * Only the agent's index is read, and FinishState sends the result to the local host only.
	 */
	private byte[] buildAncOnCommand() {
		int mode = this.agentData.ancFilterIndex;
		if (mode == 1 || mode == 2 || mode == 3 || mode == 4) {
			byte[] result = new byte[] {0x05, 0x5A, 0x07, 0x00, 0x06, 0x0E, 0x00, 0x0A, 0x00, 0x00, 0x01};
			result[8] = (byte) mode;
			return result;
		} else if (mode == 9 || mode == 10 || mode == 11) {
			byte[] result = new byte[] {0x05, 0x5A, 0x07, 0x00, 0x06, 0x0E, 0x00, 0x0A, 0x00, 0x04, 0x01};
			result[8] = (byte) mode;
			return result;
		}
		return new byte[] {0x05, 0x5A, 0x05, 0x00, 0x06, 0x0E, 0x00, 0x0B, 0x01};
	}
	
	/**
	 * A fixed request. In this class it is only called with remote set to false, right after the
	 * 0x0901 packet arrives in CheckScenarioState.
	 */
	private byte[] buildGetUtStatusCommand(boolean remote) {
		byte[] result = new byte[] {0x05, 0x5A, 0x08, 0x00, 0x16, 0x0E, 0x02, 0x03, 0x00, 0x02, 0x00, 0x01};
		if (remote) {
			result = wrapPacket(result);
		}
		return result;
	}
	
	/**
	 * Writes action, target and packet number into bytes 9, 10 and 11, each cast to a byte, so a
	 * packet number above 255 would wrap. Example: buildPollCommand(false, pollCmd, pzTarget, 2)
	 * ends with 0x01, 0x00, 0x02.
	 */
	private byte[] buildPollCommand(boolean remote, int action, int target, int offset) {
		byte[] result = new byte[] {0x05, 0x5A, 0x08, 0x00, 0x16, 0x0E, 0x02, 0x03, 0x00, 0x00, 0x00, 0x00};
		result[9] = (byte) action;
		result[10] = (byte) target;
		result[11] = (byte) offset;
		if (remote) {
			result = wrapPacket(result);
		}
		return result;
	}
	
	/**
	 * Prefixes an 8-byte header for partner-bound packets: bytes 2 and 3 hold data.length + 4, low
	 * byte first; bytes 6 and 7 hold the first two connHandle bytes; the original packet follows
	 * unchanged. Example: the 8-byte scenario command becomes 16 bytes with bytes 2 and 3 set to
	 * 0x0C, 0x00. connHandle must be set, which happens only with a partner.
	 */
	private byte[] wrapPacket(byte[] data) {
		byte[] newData = new byte[data.length + 8];
		newData[0] = 0x05;
		newData[1] = 0x5A;
		// data.length + 4 equals the new array length minus 4. The built commands keep the same
		// relation in their own byte 2, for example 0x08 in the 12-byte poll command and 0x04 in
		// the 8-byte scenario command.
		newData[2] = (byte) ((data.length + 4) & 0xFF);
		newData[3] = (byte) (((data.length + 4) >> 8) & 0xFF);
		newData[4] = 0x01;
		newData[5] = 0x0D;
		newData[6] = this.connHandle[0];
		newData[7] = this.connHandle[1];
		System.arraycopy(data, 0, newData, 8, data.length);
		return newData;
	}
	
	/**
	 * A fixed 16-byte command, wrapped for the partner. After sending it, RestoreCoefState waits
	 * for packets with id 0x0E14.
	 */
	private byte[] buildRestoreCoefCommand(boolean remote) {
		byte[] result = new byte[] {0x05, 0x5A, 0x0C, 0x00, 0x14, 0x0E, 0x00, 0x02, 0x13, 0x00, 0x00, 0x00, 0x00, 0x12, 0x00, 0x00};
		if (remote) {
			result = wrapPacket(result);
		}
		return result;
	}
	
	/**
	 * The action goes into byte 7. This class sends 0x00 to clear the flow (in CheckScenarioState
	 * and FinishState), and 0x01 to start the scenario check once every ear has reported the
	 * clear.
	 */
	private byte[] buildScenarioCommand(boolean remote, byte action) {
		byte[] result = new byte[] {0x05, 0x5A, 0x04, 0x00, 0x13, 0x0E, 0x02, 0x00};
		result[7] = action;
		if (remote) {
			result = wrapPacket(result);
		}
		return result;
	}
	
	/**
	 * Arrays.copyOf zero-pads the 16-byte header to 208 bytes before the threshold and coefficient
	 * are copied in. resultCoef must be non-null and hold at least 188 bytes, or arraycopy throws.
	 * Only its first 188 bytes are sent.
	 */
	private byte[] buildUpdateCoefCommand(boolean remote) {
		// 16-byte header followed by uuThrd (4 bytes) and the coefficient (188 bytes)
		byte[] result = Arrays.copyOf(new byte[] {0x05, 0x5A, (byte) 0xCC, 0x00, 0x14, 0x0E, 0x00, 0x02,
			 0x11, 0x02, 0x00, 0x00,
			 0x00, 0x12, (byte) 0xC0, 0x00}, 208);
		if (remote) {
			// The partner's threshold and coefficient are packed before wrapping, so the wrapped
			// packet is 216 bytes long and its length bytes hold 212.
			System.arraycopy(HexUtil.intToBytesLE(this.partnerData.uuThrd), 0, result, 16, 4);
			System.arraycopy(this.partnerData.resultCoef, 0, result, 20, 188);
			result = wrapPacket(result);
		} else {
			System.arraycopy(HexUtil.intToBytesLE(this.agentData.uuThrd), 0, result, 16, 4);
			System.arraycopy(this.agentData.resultCoef, 0, result, 20, 188);
		}
		return result;
	}
	
	/**
	 * Replaces resultCoef with element 0 of AncCalculator.getDefaultCoef for the agent and, with a
	 * partner, for the partner; uuThrd is left as it was. Returns false if either lookup gives
	 * null, and an agent coefficient that was already replaced stays replaced. Callers set
	 * calculateFailed on false and a reason flag on true.
	 */
	private boolean loadDefaultCoefs() {
	    Object[] returnValues = AncCalculator.getDefaultCoef(DeviceRole2.AGENT);
	    if (returnValues == null) {
	    	return false;
	    }
	    this.agentData.resultCoef = (byte[]) returnValues[0];

	    if (!hasPartner) {
	        return true;
	    }

	    returnValues = AncCalculator.getDefaultCoef(DeviceRole2.PARTNER);
	    if (returnValues == null) {
	    	return false;
	    }
	    this.partnerData.resultCoef = (byte[]) returnValues[0];

	    return true;
	}
	
	/**
	 * Maps payload byte 14 of a termination notification to a log label only. Values outside the
	 * listed cases, such as 0x04, give UNKNOWN. receiveData skips 0x06 and treats every other
	 * value as a device termination.
	 */
	private String describeTerminateReason(byte data) {
		String reason = "UNKNOWN";
		switch (data) {
		case 0x00:
			reason = "Partner Terminate";
            break;
        case 0x01:
        	reason = "A2DP";
            break;
        case 0x02:
        	reason = "ESCO";
            break;
        case 0x03:
        	reason = "RHO";
            break;
        case 0x05:
        	reason = "OTHER";
            break;
        case 0x06:
        	reason = "STOP";
            break;
        default:
            break;
		}
		return reason;
	}
	
	/**
	 * Closes the time report, resets the link's response timeout and builds one AncParamSet for
	 * the listener. Coefficients and thresholds are copied only for exitReason 0. The ANC index
	 * and all status fields are copied for every reason, so a failed run still reports wearing and
	 * Pz/Sz statuses; without a partner the partner statuses are -1.
	 */
	private void deliverResult() {
		// Closes the last timed interval under the name set by the previous recordStateTime call.
		recordStateTime("EndFlowdone");
		// Runs at the end of every run that delivers a result, including early termination and
		// response-error exits.
		this.deviceLink.setRspTimeoutMs(AncManager.DEFAULT_RSP_TIMEOUT_MS);
		logger.d(TAG, this.timeReport);
		int endTimeMs = (int) System.currentTimeMillis();
		logger.d(TAG, String.format("Total time: %d", (endTimeMs - startTimeMs)));
		AncParamSet coef = new AncParamSet();
		coef.setResult(this.exitReason); // return result
		// The two configs come from static fields of AncCalculator, not from this run's EarData.
		coef.setFirstConfig(AncCalculator.firstConfig);
		coef.setSecondConfig(AncCalculator.secondConfig);
		// Any other reason, including 1 to 4 where default coefficients were written to the
		// device, leaves the coefficient and threshold slots unset.
		if (this.exitReason == 0) {
			if (this.partnerFirst) {
				coef.setSecondUuThrd(this.agentData.uuThrd);
				coef.setSecondCoef(this.agentData.resultCoef);
				if (this.hasPartner) {
					coef.setFirstUuThrd(this.partnerData.uuThrd);
					coef.setFirstCoef(this.partnerData.resultCoef);
				}
			}
			else {
				coef.setFirstUuThrd(this.agentData.uuThrd);
				coef.setFirstCoef(this.agentData.resultCoef);
				if (this.hasPartner) {
					coef.setSecondUuThrd(this.partnerData.uuThrd);
					coef.setSecondCoef(this.partnerData.resultCoef);
				}
			}
		}
		// finalAncIndex is still -1 unless FinishState saw the ANC-on reply, which is not the case
		// for reasons 11 and 14 or a timeout during the finish step.
		coef.setAncIndex(this.finalAncIndex); // ANC index
		// The status slots follow the same partnerFirst ordering as the coefficients above.
		if (this.partnerFirst) {
			coef.setSecondWearingStatus(this.agentData.wearingStatus); // agent wearing status
			coef.setFirstWearingStatus(this.partnerData.wearingStatus); // partner wearing status
			coef.setSecondPzFirStatus(this.agentData.pzFirStatus); // agent Pz FIR status
			coef.setFirstPzFirStatus(this.partnerData.pzFirStatus); // partner Pz FIR status
			coef.setSecondPzStatus(this.agentData.pzStatus); // agent Pz status
			coef.setFirstPzStatus(this.partnerData.pzStatus); // partner Pz status
			coef.setSecondSzStatus(this.agentData.szStatus); // agent Sz status
			coef.setFirstSzStatus(this.partnerData.szStatus); // partner Sz status
			coef.setSecondMobileStatus(this.agentData.mobileStatus); // agent Mobile status
			coef.setFirstMobileStatus(this.partnerData.mobileStatus); // partner Mobile status
			coef.setSecondFfGainStatus(this.agentData.ffGainStatus); // agent FF Gain status
			coef.setFirstFfGainStatus(this.partnerData.ffGainStatus); // partner FF Gain status
		}
		else {
			coef.setFirstWearingStatus(this.agentData.wearingStatus); // agent wearing status
			coef.setSecondWearingStatus(this.partnerData.wearingStatus); // partner wearing status
			coef.setFirstPzFirStatus(this.agentData.pzFirStatus); // agent Pz FIR status
			coef.setSecondPzFirStatus(this.partnerData.pzFirStatus); // partner Pz FIR status
			coef.setFirstPzStatus(this.agentData.pzStatus); // agent Pz status
			coef.setSecondPzStatus(this.partnerData.pzStatus); // partner Pz status
			coef.setFirstSzStatus(this.agentData.szStatus); // agent Sz status
			coef.setSecondSzStatus(this.partnerData.szStatus); // partner Sz status
			coef.setFirstMobileStatus(this.agentData.mobileStatus); // agent Mobile status
			coef.setSecondMobileStatus(this.partnerData.mobileStatus); // partner Mobile status
			coef.setFirstFfGainStatus(this.agentData.ffGainStatus); // agent FF Gain status
			coef.setSecondFfGainStatus(this.partnerData.ffGainStatus); // partner FF Gain status
		}
		// Called on whatever thread runs FinishState's handler.
		this.listener.onResult(coef);
	}
	
	/**
	 * Walks the downloaded Pz buffer as records of a tag, two length bytes and a value. Tag 1
	 * gives uuThrd, tag 2 the ff and fb calibrate gains, tag 3 a chunk of Pz FIR bytes appended to
	 * a 3600-byte buffer, and tag 4 pzFirStatus. Returns false when no tag 3 data was found;
	 * otherwise AncCalculator builds the Pz FIR file and, if that works, pzStatus, genPzFileDone
	 * and wearingStatus are filled. The caller ignores the return value, so failure only shows as
	 * genPzFirDone or genPzFileDone staying false.
	 */
	private boolean parsePzData(boolean remote) {
		int parsedIdx = 0;
		byte[] pzData = null;
		byte[] pzFirData = new byte[3600];
		if (remote) {
			pzData = this.partnerData.pzData;
		}
		else {
			pzData = this.agentData.pzData;
		}
		// A record whose length runs past the buffer end, or tag 3 data totalling more than 3600
		// bytes, throws ArrayIndexOutOfBoundsException. The caller's try block turns that into
		// wrongDataError.
		int length = pzData.length;
		// i is moved by the loop body, not the header. Example: a tag 3 record of length 100
		// starting at i = 0 copies bytes 3 to 102 and moves i to 103, the next tag byte.
		for (int i = 0; i < length; ) {
			if (pzData[i] == 1) { // uuThr
				// The value length is taken from the two bytes right after the tag; the value
				// itself starts three bytes after the tag.
				int tmpLen = HexUtil.bytesToUnsignedShort(pzData[i + 2], pzData[i + 1]);
				byte[] tmpArray = new byte[tmpLen];
				System.arraycopy(pzData, i + 3, tmpArray, 0, tmpLen);
				if (remote) {
					this.partnerData.uuThrd = HexUtil.bytesToIntLE(tmpArray);
					this.logger.d(TAG, String.format("parsePzData: (%s) uuThrd=%d", 
						(remote ? "partner" : "agent"), this.partnerData.uuThrd));
				}
				else {
					this.agentData.uuThrd = HexUtil.bytesToIntLE(tmpArray);
					this.logger.d(TAG, String.format("parsePzData: (%s) uuThrd=%d", 
						(remote ? "partner" : "agent"), this.agentData.uuThrd));
				}
				i = i + tmpLen + 3;
			}
			else if (pzData[i] == 2) { // anc gain
				int tmpLen = HexUtil.bytesToUnsignedShort(pzData[i + 2], pzData[i + 1]);
				this.logger.d(TAG, String.format("parsePzData: length of CalibrateGain=%d", tmpLen));

				if (remote) {
					// The gains are read from value bytes 0–1 (ff) and 2–3 (fb) as signed shorts
					// and widened to float. The length field only serves to move i past the
					// record.
					this.partnerData.ffCalibrateGain = HexUtil.bytesToShort(pzData[i + 3 + 1], pzData[i + 3]);
					this.partnerData.fbCalibrateGain = HexUtil.bytesToShort(pzData[i + 5 + 1], pzData[i + 5]);
					this.logger.d(TAG, String.format("parsePzData: (%s) ffCalibrateGain=%f", 
						(remote ? "partner" : "agent"), this.partnerData.ffCalibrateGain));
					this.logger.d(TAG, String.format("parsePzData: (%s) fbCalibrateGain=%f", 
						(remote ? "partner" : "agent"), this.partnerData.fbCalibrateGain));
				}
				else {
					this.agentData.ffCalibrateGain = HexUtil.bytesToShort(pzData[i + 3 + 1], pzData[i + 3]);
					this.agentData.fbCalibrateGain = HexUtil.bytesToShort(pzData[i + 5 + 1], pzData[i + 5]);
					this.logger.d(TAG, String.format("parsePzData: (%s) ffCalibrateGain=%f", 
						(remote ? "partner" : "agent"), this.agentData.ffCalibrateGain));
					this.logger.d(TAG, String.format("parsePzData: (%s) fbCalibrateGain=%f", 
						(remote ? "partner" : "agent"), this.agentData.fbCalibrateGain));
				}
				i = i + tmpLen + 3;
			}
			else if (pzData[i] == 3) { // pz data
				int tmpLen = HexUtil.bytesToUnsignedShort(pzData[i + 2], pzData[i + 1]);
				// parsedIdx accumulates across all tag 3 records, so chunks are joined in the
				// order they appear. Its final value also tells whether any Pz data was present.
				System.arraycopy(pzData, i + 3, pzFirData, parsedIdx, tmpLen);
				parsedIdx += tmpLen;
				i = i + tmpLen + 3;
			}
			else if (pzData[i] == 4) { // pzFir status
				int tmpLen = HexUtil.bytesToUnsignedShort(pzData[i + 2], pzData[i + 1]);
				if (remote) {
					// Value bytes 0 and 1 are read as a signed short; the rest of the value, if
					// any, is skipped by the length.
					this.partnerData.pzFirStatus = HexUtil.bytesToShort(pzData[i + 4], pzData[i + 3]);
					this.logger.d(TAG, String.format("parsePzData: (%s) pzFirStatus=%d", 
						(remote ? "partner" : "agent"), this.partnerData.pzFirStatus));
				}
				else {
					this.agentData.pzFirStatus = HexUtil.bytesToShort(pzData[i + 4], pzData[i + 3]);
					this.logger.d(TAG, String.format("parsePzData: (%s) pzFirStatus=%d", 
						(remote ? "partner" : "agent"), this.agentData.pzFirStatus));
				}
				i = i + tmpLen + 3;
			}
			else {
				// Advances by one byte only, so the scan resumes at the next byte, whatever tag
				// value it happens to hold.
				i++;
				this.logger.d(TAG, String.format("parsePzData: (%s) unknown data type=%d", 
				    (remote ? "partner" : "agent"), pzData[i - 1]));
			}
		}

		// check result
		if (parsedIdx == 0) {
			// Without tag 3 data nothing is generated and the gen flags stay false.
			// RecordSzGetPzDataState then cannot complete and ends on its 10 s timeout.
			this.logger.d(TAG, String.format("parsePzData: not contain Pz FIR data"));
			return false;
		}
		
		if (remote) {
			// generatePzFirFile gates the rest: pzStatus and wearingStatus are only derived from
			// pzFirStatus when it succeeds, and a pzStatus of -1 counts as a failed Pz file.
			this.partnerData.genPzFirDone = AncCalculator.generatePzFirFile(DeviceRole2.PARTNER, pzFirData);
			if (this.partnerData.genPzFirDone) {
				this.partnerData.pzStatus = AncCalculator.getPzStatus(DeviceRole2.PARTNER, this.partnerData.pzFirStatus);
				this.partnerData.genPzFileDone = (this.partnerData.pzStatus == -1) ? false : true;
				this.partnerData.wearingStatus = AncCalculator.getWearingStatus(DeviceRole2.PARTNER, this.partnerData.pzFirStatus);
			}
		}
		else {
			this.agentData.genPzFirDone = AncCalculator.generatePzFirFile(DeviceRole2.AGENT, pzFirData);
			if (this.agentData.genPzFirDone) {
				this.agentData.pzStatus = AncCalculator.getPzStatus(DeviceRole2.AGENT, this.agentData.pzFirStatus);
				this.agentData.genPzFileDone = (this.agentData.pzStatus == -1) ? false : true;
				this.agentData.wearingStatus = AncCalculator.getWearingStatus(DeviceRole2.AGENT, this.agentData.pzFirStatus);
			}
		}

		logger.d(TAG, String.format("parsePzData: (%s) isGenPzFirFileDone=%s, pzStatus=%d, isGenPzFileDone=%s"
				+ ", wearingStatus=%d", (remote ? "partner" : "agent"), (remote ? this.partnerData.genPzFirDone : this.agentData.genPzFirDone), 
				(remote ? this.partnerData.pzStatus : this.agentData.pzStatus), 
				(remote ? this.partnerData.genPzFileDone : this.agentData.genPzFileDone),
				(remote ? this.partnerData.wearingStatus : this.agentData.wearingStatus)));
		return true;
	}
	
	/**
	 * Uses the same record walk as parsePzData with two tags: 5 appends Sz bytes to a 3040-byte
	 * buffer, and 6 gives szStatus from value bytes 0–1. Returns false without tag 5 data;
	 * otherwise genSzFileDone holds generateSzFile's result, which GetSzDataState needs to be true
	 * for every ear before it can leave. Overruns throw into the caller's try block, as with Pz.
	 */
	private boolean parseSzData(boolean remote) {
		int parsedIdx = 0;
		byte[] szData = null;
		byte[] szFirData = new byte[3040];
		if (remote) {
			szData = this.partnerData.szData;
		}
		else {
			szData = this.agentData.szData;
		}
		int length = szData.length;
		for (int i = 0; i < length; ) {
			if (szData[i] == 5) {
				int tmpLen = HexUtil.bytesToUnsignedShort(szData[i + 2], szData[i + 1]);
				System.arraycopy(szData, i + 3, szFirData, parsedIdx, tmpLen);
				parsedIdx += tmpLen;
				i = i + tmpLen + 3;
			}
			else if (szData[i] == 6) {
				int tmpLen = HexUtil.bytesToUnsignedShort(szData[i + 2], szData[i + 1]);
				if (remote) {
					this.partnerData.szStatus = HexUtil.bytesToShort(szData[i + 4], szData[i + 3]);
					this.logger.d(TAG, String.format("parseSzData: (%s) szStatus=%d", 
						(remote ? "partner" : "agent"), this.partnerData.szStatus));
				}
				else {
					this.agentData.szStatus = HexUtil.bytesToShort(szData[i + 4], szData[i + 3]);
					this.logger.d(TAG, String.format("parseSzData: (%s) szStatus=%d", 
						(remote ? "partner" : "agent"), this.agentData.szStatus));
				}
				i = i + tmpLen + 3;
			}
			else {
				i++;
				this.logger.d(TAG, String.format("parseSzData: (%s) unknown data type=%d", 
				    (remote ? "partner" : "agent"), szData[i - 1]));
			}
		}
		
		// check result
        if (parsedIdx == 0) {
            // GetSzDataState ignores the return value, so this case ends the run through the 5 s
            // timeout, reported as reason 16.
            this.logger.d(TAG, String.format("parseSzData: not contain Sz data"));
            return false;
        }

        if (remote) {
        	this.partnerData.genSzFileDone = AncCalculator.generateSzFile(DeviceRole2.PARTNER, szFirData);
        	this.logger.d(TAG, String.format("parseSzData: (%s) isGenSzFileDone=%s", 
        			(remote ? "partner" : "agent"), this.partnerData.genSzFileDone));
        }
        else {
        	this.agentData.genSzFileDone = AncCalculator.generateSzFile(DeviceRole2.AGENT, szFirData);
        	this.logger.d(TAG, String.format("parseSzData: (%s) isGenSzFileDone=%s", 
        			(remote ? "partner" : "agent"), this.agentData.genSzFileDone));
        }
        
        return true;
	}
	
	/**
	 * Example: lastStateName is CheckScenario and 300 ms have passed since the last mark;
	 * recordStateTime("RecordPz") appends "CheckScenario: 300", and the next line will be labelled
	 * RecordPz. Two calls in a row, such as PullAgentPzDataDone then PullPartnerPzData, produce an
	 * entry of about 0 ms for the first name.
	 */
	private void recordStateTime(String name) {
		int timeNow = (int) System.currentTimeMillis();
		int timeDiff = timeNow - this.lastTimeMs;
		this.lastTimeMs = (int) System.currentTimeMillis();
		this.timeReport = this.timeReport + String.format("%s: %d\n", this.lastStateName, timeDiff);
		this.lastStateName = name;
	}
	
	/**
	 * Replaces any pending timeout with a fresh Timer whose single TimeoutTask fires after the
	 * given delay on the Timer's own thread. Nothing else cancels it on a state change, so the
	 * deadline belongs to the most recent caller. Exceptions are only logged, which would leave
	 * the state without a deadline.
	 */
	private void startTimeout(int milliseconds) {
        try
        {
            cancelTimeout();
            this.timer = new Timer();
            this.timerTask = new TimeoutTask();
            this.timer.schedule(this.timerTask, milliseconds);
        }
        catch (Exception e)
        {
        	this.logger.e(e);
        }
    }
	
	/**
	 * Timer.cancel drops the scheduled task and lets its thread end. The field is cleared so the
	 * next call has nothing to cancel.
	 */
	private void cancelTimeout() {
        try {
            if (this.timer != null){
                this.timer.cancel();
                this.timer = null;
            }
        } catch (Exception e) {
        	this.logger.e(e);
        }
    }

	/**
	 * Entry point for raw bytes from either ear. It is synchronized, so packets become messages
	 * one at a time. Packets under 7 bytes, partner packets when there is no partner, and any type
	 * other than 0x5B or 0x5D are dropped. A 0x5D packet with id 0x0E13, at least 15 payload bytes
	 * and 0x0A at payload[12] is a termination notice: 0x06 at payload[14] is ignored, and every
	 * other value sets terminatedByDevice and posts message 33. Everything else is posted as
	 * message 16 carrying the ResponsePacket.
	 */
	public synchronized void receiveData(boolean remote, byte[] data) {
        this.logger.d(TAG, String.format("(%s) receiveData: %s", (remote ? "partner" : "agent"), HexUtil.toHexString(data)));
        // The 7-byte minimum covers the header that ResponsePacket reads: type at byte 1, id at
        // bytes 4 and 5, status at byte 6. A 7-byte packet yields an empty payload, which the
        // states' length checks reject.
        if (data == null || data.length < 7) {
        	return;
        }
        ResponsePacket packet = new ResponsePacket(remote, data);
        if (remote && !this.hasPartner) {
        	return;
        }
        if (packet.getType() == (byte) 0x5B || packet.getType() == (byte) 0x5D) {
        	if (packet.getType() == (byte) 0x5D && packet.getCommandId() == 0x0E13) {
        		this.logger.d(TAG, "getAncUserTriggerNotification: " + HexUtil.toHexString(data));
        		// terminated
        		byte[] payload = packet.getPayload();
        		if (payload.length >= 15 && payload[12] == 0x0A) {
        			if (payload[14] == 0x06) {
        				this.logger.d(TAG, String.format("skip device terminate notification: %s", describeTerminateReason(payload[14])));
        				return;
        			}
        			this.logger.d(TAG, String.format("device terminate notification: %s", describeTerminateReason(payload[14])));
        			// The flag is set before the message is posted, so FinishState.onEnter,
        			// reached through exit message 6, sees it and reports reason 11 without
        			// sending the clear command.
        			this.terminatedByDevice = true;
        			Message msg = new Message();
        			msg.what = 33;
        			sendMessage(msg);
        			return;
        		}
        	}
        	// Packets with id 0x0E13 that are not termination notices, such as scenario
        	// notifications, also go out as message 16.
        	Message msg = new Message();
			msg.what = 16;
			msg.obj = packet;
			sendMessage(msg);
        }
    }

	/**
	 * Can be called from any thread. The flag is set first, so FinishState's reason chain reports
	 * 10 unless scenarioCheckFailed is also set. Message 34 moves the current state to
	 * FinishState, which still sends the clear command and waits for ANC on before reporting.
	 */
	public void terminateManually() {
        this.logger.d(TAG, "Terminate manually");
        this.terminatedByUser = true;
        Message msg = new Message();
        msg.what = 34;
        sendMessage(msg);
    }
	
	@Override
	protected void onHalt() {
		this.logger.d(TAG, "halting");
		synchronized (this) {
            notifyAll();
        }
	}
	
	/**
	 * Progress flags and downloaded data for one ear. The Done flags only ever go from false to
	 * true within a run. The transfer fields follow a fixed order: the record notification sets
	 * the packet count and size and allocates the buffer, then the poll index starts at 1 and the
	 * byte index advances by each chunk.
	 */
	class EarData {
		public boolean clearFlowDone;
		public boolean checkScenarioDone;
		public boolean startRecordPzDone;
		public boolean recordPzDone;
		/**
		 * Next Pz packet number to request. For the agent, 0 means polling has not begun, which is
		 * how RecordSzGetPzDataState starts the agent download only once.
		 */
		public int pzPollByteIndex;
		public int pzPollPacketIndex;
		public int pzPacketCount;
		/**
		 * Buffer size announced in the record notification. A chunk that does not fit in the
		 * buffer makes arraycopy throw, which ends the run as wrong data.
		 */
		public int pzDataSize;
		public byte[] pzData;
		public boolean pzDataDone;
		public boolean startRecordSzDone;
		public boolean recordSzDone;
		public int szPollByteIndex;
		public int szPollPacketIndex;
		public int szPacketCount;
		public int szDataSize;
		public byte[] szData;
		public boolean szPollDone;
		public boolean genPzFirDone;
		public boolean genPzFileDone;
		public boolean genSzFileDone;
		public boolean restoreCoefDone;
		public boolean updateCoefDone;
		public boolean finishFlowDone;
		public boolean ancOnDone;
		public int ancFilterIndex;
		public int mobileStatus;
		public int uuThrd;
		public float ffCalibrateGain;
		public float fbCalibrateGain;
		public int pzFirStatus;
		public int pzStatus;
		public int szStatus;
		public int wearingStatus;
		public byte[] resultCoef;
		public double ffGain;
		public int ffGainStatus;
		
		EarData() {
			this.clearFlowDone = false;
			this.checkScenarioDone = false;
			this.startRecordPzDone = false;
			this.recordPzDone = false;
			this.pzPollByteIndex = 0;
			this.pzPollPacketIndex = 0;
			this.pzPacketCount = 0;
			this.pzDataSize = 0;
			this.pzData = null;
			this.pzDataDone = false;
			this.startRecordSzDone = false;
			this.recordSzDone = false;
			this.szPollByteIndex = 0;
			this.szPollPacketIndex = 0;
			this.szPacketCount = 0;
			this.szDataSize = 0;
			this.szData = null;
			this.szPollDone = false;
			this.genPzFirDone = false;
			this.genPzFileDone = false;
			this.genSzFileDone = false;
			this.restoreCoefDone = false;
			this.updateCoefDone = false;
			this.finishFlowDone = false;
			this.ancOnDone = false;
			// 0 selects the 9-byte ANC-on template until an index is copied in from the 0x0901
			// packet, the restore step or the update reply.
			this.ancFilterIndex = 0;
			// -1 marks a status that was never received. The state decisions react only to
			// specific values such as 2, 3 or 4, so -1 never triggers them.
			this.mobileStatus = -1;
			this.uuThrd = -1;
			this.ffCalibrateGain = 0;
			this.fbCalibrateGain = 0;
			this.pzFirStatus = -1;
			this.pzStatus = -1;
			this.szStatus = -1;
			this.wearingStatus = -1;
			this.resultCoef = null;
			this.ffGain = -1;
			this.ffGainStatus = -1;
		}
	}
	
	/**
	 * Shared enter and exit behaviour. exitMsgId is the message the state posts to the machine as
	 * it leaves. While it is above 0, the subclass handlers defer every incoming message, so
	 * nothing is acted on between choosing a transition and leaving.
	 */
	class BaseState extends State {
        protected volatile String stateName;
        protected volatile int stepIndex;
        protected volatile int exitMsgId;
        
        BaseState() {
        	this.stateName = "BaseState";
        	this.stepIndex = 0;
        	this.exitMsgId = -1;
        }
        
        @Override
        public void onEnter() {
            AncUserTriggerStateMachine.this.logger.d(TAG, "enter " + stateName);
            // Reset on entry so a new visit starts with no pending exit and no deferral.
            this.exitMsgId = -1;
            this.stepIndex = 0;
        }
        
        @Override
        public void onExit() {
        	AncUserTriggerStateMachine.this.logger.d(TAG, "exit " + stateName);
        	// Of the values used (1 to 6), only CalculateState handles the one it receives (4).
        	// Every other state, UpdateCoefState included, has no case for the exit message that
        	// reaches it.
        	if (this.exitMsgId >= 0) {
        		AncUserTriggerStateMachine.this.logger.d(TAG, "sendMessage " + this.exitMsgId);
        		AncUserTriggerStateMachine.this.sendMessage(obtainMessage(this.exitMsgId));
        	}
        }
	}
	
	/**
	 * First phase. It waits for the 0x0901 packet, asks the agent for its UT status, clears the
	 * flow on every ear, then starts the scenario check on every ear once all of them report the
	 * clear. It sends nothing on entry and only reacts to packets delivered through receiveData;
	 * if none complete the sequence, the 5 s timeout ends the run.
	 */
	class CheckScenarioState extends BaseState {
    	CheckScenarioState() {
    		this.stateName = "CheckScenarioState";
        }
        
        @Override
        public void onEnter() {
            super.onEnter();
            startTimeout(5000);
        }
        
        @Override
        public synchronized boolean handleMessage(final Message msg) {
            AncUserTriggerStateMachine.this.logger.d(TAG, "CheckScenarioState message: " + msg.what);
            ResponsePacket packet = null;
            // A transition is already chosen, so the message is kept for a later state instead of
            // being acted on here.
            if (this.exitMsgId > 0) {
	            deferMessage(msg);
	            AncUserTriggerStateMachine.this.logger.d(TAG, "CheckScenarioState _exitMsgID:" + this.exitMsgId); 
	            return true;
            }
            switch (msg.what) {
                case 16:
                	packet = (ResponsePacket) msg.obj;
                	// Only ids 0x0E13, 0x0901 and 0x0E16 belong to this phase; other packets are
                	// deferred.
                	if (packet.getCommandId() != 0x0E13 && packet.getCommandId() != 0x0901 && packet.getCommandId() != 0x0E16) {
                    	deferMessage(msg);
                    	AncUserTriggerStateMachine.this.logger.d(TAG, "Not Response for CheckScenarioState _exitMsgID:" + this.exitMsgId); 
        	            return true;
                	}
                	// 0x0901 carries its result in raw byte 8 (payload[1]); the other ids use the
                	// status byte. Any non-zero value sets scenarioCheckFailed, which FinishState
                	// reports as reason 12 after clearing the flow.
                	if ((packet.getCommandId() == 0x0901 && packet.getRawData().length >= 9 && packet.getRawData()[8] != 0) ||
                			(packet.getCommandId() != 0x0901 && packet.getStatus() != 0)) {
                		AncUserTriggerStateMachine.this.scenarioCheckFailed = true;
                		this.exitMsgId = 6;
                		transitionTo(AncUserTriggerStateMachine.this.finishState);
                		return true;
                	}
                	// Both ears start with the 0x0901 index as ancFilterIndex, so the ANC-on
                	// command can use it if nothing later replaces it.
                	if (packet.getCommandId() == 0x0901 && packet.getRawData().length >= 10) {
                		AncUserTriggerStateMachine.this.currentAncIndex = packet.getRawData()[9];
                		logger.d(TAG, String.format("CheckScenarioState: mCurrentAncIndex=%d", AncUserTriggerStateMachine.this.currentAncIndex));
                		AncUserTriggerStateMachine.this.agentData.ancFilterIndex = AncUserTriggerStateMachine.this.currentAncIndex;
                		AncUserTriggerStateMachine.this.partnerData.ancFilterIndex = AncUserTriggerStateMachine.this.currentAncIndex;
                		AncUserTriggerStateMachine.this.logger.d(TAG, String.format("CheckScenarioState: get UT status"));
                		// The status request goes to the agent only. Its reply, id 0x0E16 with
                		// 0x02 at payload[3], drives the next step.
                		AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildGetUtStatusCommand(false));
                	}
                	else if (packet.getCommandId() == 0x0E16 && packet.getPayload().length >= 11 && packet.getPayload()[3] == 0x02) {
                		AncUserTriggerStateMachine.this.recordStateTime("GetUTStatusDone");
                		// RestoreCoefState later writes defaultAncIndex back into ancFilterIndex.
                		AncUserTriggerStateMachine.this.defaultAncIndex = packet.getPayload()[10];
                		logger.d(TAG, String.format("CheckScenarioState: mDefaultAncIndex=%d", AncUserTriggerStateMachine.this.defaultAncIndex));
                		logger.d(TAG, String.format("CheckScenarioState: (both) clear UT flow"));
                		AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildScenarioCommand(false, (byte) 0x00));
                		if (AncUserTriggerStateMachine.this.hasPartner) {
                			AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildScenarioCommand(true, (byte) 0x00));
                		}
                	}
                	else if (packet.getCommandId() == 0x0E13 && packet.getType() == (byte) 0x5D && 
                    		packet.getPayload().length >= 14 && packet.getPayload()[12] == 0x0F && packet.getPayload()[13] == 0x00) {
                		(packet.isPartner() ? AncUserTriggerStateMachine.this.partnerData : AncUserTriggerStateMachine.this.agentData).clearFlowDone = true;
                    	logger.d(TAG, String.format("CheckScenarioState: (%s) isClearFlowDone=%s", 
                    			(packet.isPartner() ? "partner" : "agent"), 
                    			(packet.isPartner() ? AncUserTriggerStateMachine.this.partnerData.clearFlowDone : AncUserTriggerStateMachine.this.agentData.clearFlowDone)));
                    	// With a partner, the scenario check starts only after both ears have
                    	// cleared, so the first clear notification waits for the second.
                    	if ((AncUserTriggerStateMachine.this.hasPartner == false && AncUserTriggerStateMachine.this.agentData.clearFlowDone == true) ||
                    			(AncUserTriggerStateMachine.this.hasPartner == true && AncUserTriggerStateMachine.this.agentData.clearFlowDone == true && 
                    			 AncUserTriggerStateMachine.this.partnerData.clearFlowDone == true)) {
                    		AncUserTriggerStateMachine.this.logger.d(TAG, String.format("CheckScenarioState: (both) start check scenario"));
                    		AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildScenarioCommand(false, (byte) 0x01));
                    		if (AncUserTriggerStateMachine.this.hasPartner) {
                    			AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildScenarioCommand(true, (byte) 0x01));
                    		}
                    	}
                	}
                	else if (packet.getCommandId() == 0x0E13 && packet.getType() == (byte) 0x5D && 
                    		packet.getPayload().length >= 14 && packet.getPayload()[12] == 0x0F && packet.getPayload()[13] == 0x01) {
                		(packet.isPartner() ? AncUserTriggerStateMachine.this.partnerData : AncUserTriggerStateMachine.this.agentData).checkScenarioDone = true;
                    	logger.d(TAG, String.format("CheckScenarioState: (%s) isCheckScenario=%s", 
                    			(packet.isPartner() ? "partner" : "agent"), 
                    			(packet.isPartner() ? AncUserTriggerStateMachine.this.partnerData.checkScenarioDone : AncUserTriggerStateMachine.this.agentData.checkScenarioDone)));
                	}
                	// Checked after every handled packet. It needs both flags for each present
                	// ear, then leaves with exit message 1 for RecordPzState.
                	if ((AncUserTriggerStateMachine.this.hasPartner == false && AncUserTriggerStateMachine.this.agentData.checkScenarioDone == true && AncUserTriggerStateMachine.this.agentData.clearFlowDone == true) ||
                			(AncUserTriggerStateMachine.this.hasPartner == true && AncUserTriggerStateMachine.this.agentData.checkScenarioDone == true && AncUserTriggerStateMachine.this.agentData.clearFlowDone == true && 
                			 AncUserTriggerStateMachine.this.partnerData.checkScenarioDone == true && AncUserTriggerStateMachine.this.partnerData.clearFlowDone == true)) {
                		this.exitMsgId = 1;
                		transitionTo(AncUserTriggerStateMachine.this.recordPzState);
                		AncUserTriggerStateMachine.this.recordStateTime("CheckScenarioDone");
                    	break;
                    }
                	break;
                // Timeout (32), user stop (34) and device stop (33) all lead to FinishState. The
                // flags set by their senders decide the reason reported there.
                case 32:
                case 34:
                case 33:
                	this.exitMsgId = 6;
                	transitionTo(AncUserTriggerStateMachine.this.finishState);
                	break;
            }
            AncUserTriggerStateMachine.this.logger.d(TAG, "CheckScenarioState msg HANDLED");
            return true;
        }
    }
    
	/**
	 * Starts Pz recording on every ear on entry and waits up to 5 s. A 0x0E16 reply with non-zero
	 * status sets silenceEnvironment (reason 13). A matching 0x5B reply marks the start as
	 * acknowledged; a matching 0x5D reply carries the packet count and data size and allocates the
	 * Pz buffer for that ear.
	 */
	class RecordPzState extends BaseState {
		RecordPzState() {
    		this.stateName = "RecordPzState";
        }
		
	    @Override
	    public void onEnter() {
	        super.onEnter();
	        AncUserTriggerStateMachine.this.listener.onProgress(MSG_RECORDING);
            startTimeout(5000);
            AncUserTriggerStateMachine.this.recordStateTime("RecordPz");
	        logger.d(TAG, String.format("RecordPzState: (both) start record Pz"));
            // The agent is sent first, then the partner. Replies may come in any order, since each
            // one sets only its own ear's flags.
            AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildPollCommand(false, recordCmd, pzTarget, 0));
        	if (AncUserTriggerStateMachine.this.hasPartner) {
        		AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildPollCommand(true, recordCmd, pzTarget, 0));
        	}
	    }
	    
	    @Override
        public synchronized boolean handleMessage(final Message msg) {
            AncUserTriggerStateMachine.this.logger.d(TAG, "RecordPzState message: " + msg.what);
            ResponsePacket packet = null;
            if (this.exitMsgId > 0) {
	            deferMessage(msg);
	            AncUserTriggerStateMachine.this.logger.d(TAG, "RecordPzState _exitMsgID:" + this.exitMsgId); 
	            return true;
            }
            switch (msg.what) {
            	case 16:
            		packet = (ResponsePacket) msg.obj;
                	// Only 0x0E16 is expected here; late scenario packets are deferred.
                	if (packet.getCommandId() != 0x0E16) {
                    	deferMessage(msg);
                    	AncUserTriggerStateMachine.this.logger.d(TAG, "Not Response for RecordPzState _exitMsgID:" + this.exitMsgId); 
        	            return true;
                	}
                	if (packet.getStatus() != 0) {
                		AncUserTriggerStateMachine.this.silenceEnvironment = true;
                		this.exitMsgId = 6;
                		transitionTo(AncUserTriggerStateMachine.this.finishState);
                		return true;
                	}
                	// The reply counts only when payload[3] and payload[4] equal the action and
                	// target sent on entry.
                	if (packet.getType() == 0x5B && packet.getStatus() == 0x00 &&
                    		packet.getPayload().length >= 11 && packet.getPayload()[3] == recordCmd && packet.getPayload()[4] == pzTarget) {
                    	(packet.isPartner() ? AncUserTriggerStateMachine.this.partnerData : AncUserTriggerStateMachine.this.agentData).startRecordPzDone = true;
                    	logger.d(TAG, String.format("RecordPzState: (%s) isStartRecordPz=%s", 
                    			(packet.isPartner() ? "partner" : "agent"), 
                    			(packet.isPartner() ? AncUserTriggerStateMachine.this.partnerData.startRecordPzDone : AncUserTriggerStateMachine.this.agentData.startRecordPzDone)));
                	}
                	else if (packet.getType() == 0x5D && packet.getStatus() == 0x00 &&
                			packet.getPayload().length >= 11 && packet.getPayload()[3] == recordCmd && packet.getPayload()[4] == pzTarget) {
                		if (packet.isPartner()) {
                			AncUserTriggerStateMachine.this.partnerData.recordPzDone = true;
                			// payload[8] gives the number of data packets and payload[9..10] the
                			// byte size. The buffer is sized exactly to that size, so the later
                			// chunks must fit it.
                			AncUserTriggerStateMachine.this.partnerData.pzPacketCount = packet.getPayload()[8];
                			AncUserTriggerStateMachine.this.partnerData.pzDataSize = HexUtil.bytesToUnsignedShort(packet.getPayload()[10], packet.getPayload()[9]);
                			AncUserTriggerStateMachine.this.partnerData.pzData = new byte[AncUserTriggerStateMachine.this.partnerData.pzDataSize];
                		}
                		else {
                			AncUserTriggerStateMachine.this.agentData.recordPzDone = true;
                			AncUserTriggerStateMachine.this.agentData.pzPacketCount = packet.getPayload()[8];
                			AncUserTriggerStateMachine.this.agentData.pzDataSize = HexUtil.bytesToUnsignedShort(packet.getPayload()[10], packet.getPayload()[9]);
                			AncUserTriggerStateMachine.this.agentData.pzData = new byte[AncUserTriggerStateMachine.this.agentData.pzDataSize];
                		}
                		logger.d(TAG, String.format("RecordPzState: (%s) isRecordPzDone=%s, pzDataPacketCnt=%d, pzDataSize=%d", 
                    			(packet.isPartner() ? "partner" : "agent"), 
                    			(packet.isPartner() ? AncUserTriggerStateMachine.this.partnerData.recordPzDone : AncUserTriggerStateMachine.this.agentData.recordPzDone), 
                    			(packet.isPartner() ? AncUserTriggerStateMachine.this.partnerData.pzPacketCount : AncUserTriggerStateMachine.this.agentData.pzPacketCount), 
                    			(packet.isPartner() ? AncUserTriggerStateMachine.this.partnerData.pzDataSize : AncUserTriggerStateMachine.this.agentData.pzDataSize)));
                	}
                	// Only recordPzDone counts here. The start acknowledgement is logged but not
                	// required to move on.
                	if ((AncUserTriggerStateMachine.this.hasPartner == false && AncUserTriggerStateMachine.this.agentData.recordPzDone == true) ||
                			(AncUserTriggerStateMachine.this.hasPartner == true && AncUserTriggerStateMachine.this.agentData.recordPzDone == true && 
                			 AncUserTriggerStateMachine.this.partnerData.recordPzDone == true)) {
                		this.exitMsgId = 2;
                		transitionTo(AncUserTriggerStateMachine.this.recordSzGetPzState);
                		AncUserTriggerStateMachine.this.recordStateTime("RecordPzDone");
                	}
                	break;
            	case 32:
                case 34:
                case 33:
                	this.exitMsgId = 6;
                	transitionTo(AncUserTriggerStateMachine.this.finishState);
                	break;
            }
            AncUserTriggerStateMachine.this.logger.d(TAG, "RecordPzState msg HANDLED");
            return true;
        }
	}
	
	/**
	 * Does two jobs within a 10 s deadline. It starts Sz recording on every ear and, once every
	 * ear has acknowledged that start, downloads the agent's Pz data packet by packet and then the
	 * partner's, parsing each download as soon as it is complete. It leaves for GetSzDataState
	 * only when every ear has both the Sz record notification and a parsed, file-generated Pz
	 * download.
	 */
	class RecordSzGetPzDataState extends BaseState {
		RecordSzGetPzDataState() {
    		this.stateName = "RecordSzGetPzDataState";
        }
		
		@Override
	    public void onEnter() {
	        super.onEnter();
            startTimeout(10000);
            AncUserTriggerStateMachine.this.recordStateTime("RecordSz");
	        logger.d(TAG, String.format("RecordSzGetPzDataState: (both) start record Sz"));
            AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildPollCommand(false, recordCmd, szTarget, 0));
        	if (AncUserTriggerStateMachine.this.hasPartner) {
        		AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildPollCommand(true, recordCmd, szTarget, 0));
        	}
	    }
		
		@Override
        public synchronized boolean handleMessage(final Message msg) {
            AncUserTriggerStateMachine.this.logger.d(TAG, "RecordSzGetPzDataState message: " + msg.what);
            ResponsePacket packet = null;
            if (this.exitMsgId > 0) {
	            deferMessage(msg);
	            AncUserTriggerStateMachine.this.logger.d(TAG, "RecordSzGetPzDataState _exitMsgID:" + this.exitMsgId); 
	            return true;
            }
            switch (msg.what) {
            	case 16:
            		packet = (ResponsePacket) msg.obj;
                	if (packet.getCommandId() != 0x0E16) {
                    	deferMessage(msg);
                    	AncUserTriggerStateMachine.this.logger.d(TAG, "Not Response for RecordSzGetPzDataState _exitMsgID:" + this.exitMsgId); 
        	            return true;
                	}
                	// Any non-zero 0x0E16 status in this phase is reported as a response error
                	// (reason 14).
                	if (packet.getStatus() != 0) {
                		AncUserTriggerStateMachine.this.responseError = true;
                		this.exitMsgId = 6;
                		transitionTo(AncUserTriggerStateMachine.this.finishState);
                		return true;
                	}
                	// A matching 0x5B reply marks that ear's Sz start. The Pz download begins from
                	// the check further down, once all ears have done so.
                	if (packet.getType() == 0x5B && packet.getStatus() == 0x00 &&
                    		packet.getPayload().length >= 5 && packet.getPayload()[3] == recordCmd && packet.getPayload()[4] == szTarget) {
                    	(packet.isPartner() ? AncUserTriggerStateMachine.this.partnerData : AncUserTriggerStateMachine.this.agentData).startRecordSzDone = true;
                    	logger.d(TAG, String.format("RecordSzGetPzDataState: (%s) isStartRecordSz=%s", 
                    			(packet.isPartner() ? "partner" : "agent"), 
                    			(packet.isPartner() ? AncUserTriggerStateMachine.this.partnerData.startRecordSzDone : AncUserTriggerStateMachine.this.agentData.startRecordSzDone)));
                	}
                	else if (packet.getType() == 0x5D && packet.getStatus() == 0x00 &&
                			packet.getPayload().length >= 11 && packet.getPayload()[3] == recordCmd && packet.getPayload()[4] == szTarget) {
                		// The Sz record notification only sizes the Sz buffer here; the Sz data
                		// itself is fetched in GetSzDataState.
                		if (packet.isPartner()) {
                			AncUserTriggerStateMachine.this.recordStateTime("RecordPartnerSzDone");
                			AncUserTriggerStateMachine.this.partnerData.recordSzDone = true;
                			AncUserTriggerStateMachine.this.partnerData.szPacketCount = packet.getPayload()[8];
                			AncUserTriggerStateMachine.this.partnerData.szDataSize = HexUtil.bytesToUnsignedShort(packet.getPayload()[10], packet.getPayload()[9]);
                			AncUserTriggerStateMachine.this.partnerData.szData = new byte[AncUserTriggerStateMachine.this.partnerData.szDataSize];
                		}
                		else {
                			AncUserTriggerStateMachine.this.recordStateTime("RecordAgentSzDone");
                			AncUserTriggerStateMachine.this.agentData.recordSzDone = true;
                			AncUserTriggerStateMachine.this.agentData.szPacketCount = packet.getPayload()[8];
                			AncUserTriggerStateMachine.this.agentData.szDataSize = HexUtil.bytesToUnsignedShort(packet.getPayload()[10], packet.getPayload()[9]);
                			AncUserTriggerStateMachine.this.agentData.szData = new byte[AncUserTriggerStateMachine.this.agentData.szDataSize];
                		}
                		logger.d(TAG, String.format("RecordSzGetPzDataState: (%s) szDataPacketCnt=%d, szDataSize=%d", 
                    			(packet.isPartner() ? "partner" : "agent"), 
                    			(packet.isPartner() ? AncUserTriggerStateMachine.this.partnerData.szPacketCount : AncUserTriggerStateMachine.this.agentData.szPacketCount), 
                    			(packet.isPartner() ? AncUserTriggerStateMachine.this.partnerData.szDataSize : AncUserTriggerStateMachine.this.agentData.szDataSize)));
                	}
                	else if (packet.getType() == 0x5D && packet.getStatus() == 0x00 &&
                			packet.getPayload().length >= 9 && packet.getPayload()[3] == pollCmd && packet.getPayload()[4] == pzTarget) {
                		// Any exception during the copy or the parse, such as a chunk overrunning
                		// pzData, ends the run as wrongDataError (reason 15).
                		try {
                			// A chunk is accepted only when payload[5] equals the expected packet
                			// number. Duplicates and out-of-order packets match neither branch and
                			// are dropped without a new request, which leaves recovery to the
                			// timeout.
                			if (packet.isPartner() == false && packet.getPayload()[5] == AncUserTriggerStateMachine.this.agentData.pzPollPacketIndex) {
                				logger.d(TAG, String.format("RecordSzGetPzDataState: (agent) pzPollPacketIndex=%d, payload_length=%d", 
                						AncUserTriggerStateMachine.this.agentData.pzPollPacketIndex, packet.getPayload().length - 8));
                				// Chunk data starts at payload offset 8, and its length is the
                				// payload length minus 8. Example: a 108-byte payload adds 100
                				// bytes at pzPollByteIndex and moves the index on by 100.
                				System.arraycopy(packet.getPayload(), 8, AncUserTriggerStateMachine.this.agentData.pzData, AncUserTriggerStateMachine.this.agentData.pzPollByteIndex, packet.getPayload().length - 8);
                				AncUserTriggerStateMachine.this.agentData.pzPollPacketIndex++;
                				AncUserTriggerStateMachine.this.agentData.pzPollByteIndex += packet.getPayload().length - 8;
                				logger.d(TAG, String.format("RecordSzGetPzDataState: (agent) pzPollByteIndex=%d", AncUserTriggerStateMachine.this.agentData.pzPollByteIndex));
                				// Packets are numbered from 1, so the download ends after packet
                				// pzPacketCount. With a count of 3, packets 1, 2 and 3 are
                				// requested and the index reaches 4, which is greater than 3.
                				if (AncUserTriggerStateMachine.this.agentData.pzPollPacketIndex > AncUserTriggerStateMachine.this.agentData.pzPacketCount) {
                					AncUserTriggerStateMachine.this.agentData.pzDataDone = true;
                					// agent pz data received, parse data now.
                					parsePzData(false);
                				}
                				else {
                					logger.d(TAG, String.format("RecordSzGetPzDataState: (agent) start request Pz data, pzPollPacketIndex=%d", 
                							AncUserTriggerStateMachine.this.agentData.pzPollPacketIndex));
                					AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildPollCommand(false, pollCmd, pzTarget, AncUserTriggerStateMachine.this.agentData.pzPollPacketIndex));
                				}
                				// if agent's done, then start pull pz data from partner
                				if (AncUserTriggerStateMachine.this.hasPartner && AncUserTriggerStateMachine.this.agentData.pzDataDone == true) {
                					AncUserTriggerStateMachine.this.recordStateTime("PullAgentPzDataDone");
                					AncUserTriggerStateMachine.this.recordStateTime("PullPartnerPzData");
                					AncUserTriggerStateMachine.this.partnerData.pzPollPacketIndex = 1;
                					AncUserTriggerStateMachine.this.partnerData.pzPollByteIndex = 0;
                					logger.d(TAG, String.format("RecordSzGetPzDataState: (partner) start request Pz data, pzPollPacketIndex=%d", 
                							AncUserTriggerStateMachine.this.partnerData.pzPollPacketIndex));
                					AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildPollCommand(true, pollCmd, pzTarget, AncUserTriggerStateMachine.this.partnerData.pzPollPacketIndex));
                				}
                			}
                			else if (packet.isPartner() == true && packet.getPayload()[5] == AncUserTriggerStateMachine.this.partnerData.pzPollPacketIndex) {
                				logger.d(TAG, String.format("RecordSzGetPzDataState: (partner) pzPollPacketIndex=%d, payload_length=%d", 
                						AncUserTriggerStateMachine.this.partnerData.pzPollPacketIndex, packet.getPayload().length - 8));
                				System.arraycopy(packet.getPayload(), 8, AncUserTriggerStateMachine.this.partnerData.pzData, AncUserTriggerStateMachine.this.partnerData.pzPollByteIndex, packet.getPayload().length - 8);
                				AncUserTriggerStateMachine.this.partnerData.pzPollPacketIndex++;
                				AncUserTriggerStateMachine.this.partnerData.pzPollByteIndex += packet.getPayload().length - 8;
                				logger.d(TAG, String.format("RecordSzGetPzDataState: (partner) pzPollByteIndex=%d", AncUserTriggerStateMachine.this.partnerData.pzPollByteIndex));
                				if (AncUserTriggerStateMachine.this.partnerData.pzPollPacketIndex > AncUserTriggerStateMachine.this.partnerData.pzPacketCount) {
                					AncUserTriggerStateMachine.this.recordStateTime("PullPartnerPzDataDone");
                					AncUserTriggerStateMachine.this.partnerData.pzDataDone = true;
                					// partner pz data received, parse data now.
                					parsePzData(true);
                				}
                				else {
                					logger.d(TAG, String.format("RecordSzGetPzDataState: (partner) start request partner Pz data, pzPollPacketIndex=%d", 
                							AncUserTriggerStateMachine.this.partnerData.pzPollPacketIndex));
                					AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildPollCommand(true, pollCmd, pzTarget, AncUserTriggerStateMachine.this.partnerData.pzPollPacketIndex));
                				}
                			}
                		} catch (Exception ex) {
                			logger.d(TAG, String.format("RecordSzGetPzDataState: ERROR_WRONG_DATA"));
                			AncUserTriggerStateMachine.this.wrongDataError = true;
                			this.exitMsgId = 6;
                			transitionTo(AncUserTriggerStateMachine.this.finishState);
                		}
                	}
                	if ((AncUserTriggerStateMachine.this.hasPartner == false && AncUserTriggerStateMachine.this.agentData.startRecordSzDone == true) ||
                			(AncUserTriggerStateMachine.this.hasPartner == true && AncUserTriggerStateMachine.this.agentData.startRecordSzDone == true && 
                			 AncUserTriggerStateMachine.this.partnerData.startRecordSzDone == true)) {
                		// Starts the agent Pz download once every ear has acknowledged the Sz
                		// start. Because pzPollPacketIndex must still be 0, this runs only once.
                		if (AncUserTriggerStateMachine.this.agentData.pzPollPacketIndex == 0) {
                			AncUserTriggerStateMachine.this.recordStateTime("RecordSzStartNotify");
	                		AncUserTriggerStateMachine.this.recordStateTime("PullAgentPzData");
	                		// Should get agent pz firstly
	                		AncUserTriggerStateMachine.this.agentData.pzPollPacketIndex = 1;
	                		AncUserTriggerStateMachine.this.partnerData.pzPollByteIndex = 0;
	                		logger.d(TAG, String.format("RecordSzGetPzDataState: (agent) start request partner Pz data, pzPollPacketIndex=%d", 
	                				AncUserTriggerStateMachine.this.agentData.pzPollPacketIndex));
	                		AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildPollCommand(false, pollCmd, pzTarget, AncUserTriggerStateMachine.this.agentData.pzPollPacketIndex));
                		}
                	}
                	// Leaves only when every present ear has both the Sz record notification and a
                	// fully parsed Pz download. If parsing fails this never holds, and the 10 s
                	// timeout ends the run.
                	if ((AncUserTriggerStateMachine.this.hasPartner == false && AncUserTriggerStateMachine.this.agentData.recordSzDone == true && AncUserTriggerStateMachine.this.agentData.pzDataDone == true &&
                			AncUserTriggerStateMachine.this.agentData.genPzFirDone == true && AncUserTriggerStateMachine.this.agentData.genPzFileDone == true) ||
                			(AncUserTriggerStateMachine.this.hasPartner == true && AncUserTriggerStateMachine.this.agentData.recordSzDone == true && AncUserTriggerStateMachine.this.agentData.pzDataDone == true &&
                			 AncUserTriggerStateMachine.this.agentData.genPzFirDone == true && AncUserTriggerStateMachine.this.agentData.genPzFileDone == true && 
                			 AncUserTriggerStateMachine.this.partnerData.recordSzDone == true && AncUserTriggerStateMachine.this.partnerData.pzDataDone == true &&
                			 AncUserTriggerStateMachine.this.partnerData.genPzFirDone == true && AncUserTriggerStateMachine.this.partnerData.genPzFileDone == true)) {
                		this.exitMsgId = 3;
                		transitionTo(AncUserTriggerStateMachine.this.getSzDataState);
                	}
                	break;
            	case 32:
                case 34:
                case 33:
                	this.exitMsgId = 6;
                	transitionTo(AncUserTriggerStateMachine.this.finishState);
                	break;
            }
            AncUserTriggerStateMachine.this.logger.d(TAG, "RecordSzGetPzDataState msg HANDLED");
            return true;
		}
	}
	
	/**
	 * Downloads the Sz data from the agent, then from the partner, within 5 s, using the same
	 * numbered-packet scheme as the Pz download and parsing each ear when its last packet arrives.
	 * When every ear has its Sz file, it picks the next step: default coefficients for certain
	 * status values, otherwise CalculateState.
	 */
	class GetSzDataState extends BaseState {
		GetSzDataState() {
    		this.stateName = "GetSzDataState";
        }
		
		@Override
	    public void onEnter() {
	        super.onEnter();
	        AncUserTriggerStateMachine.this.listener.onProgress(MSG_RECEIVING);
            startTimeout(5000);
            AncUserTriggerStateMachine.this.recordStateTime("PullAgentSz");
            // Should get agent Sz firstly
            AncUserTriggerStateMachine.this.agentData.szPollPacketIndex = 1;
            AncUserTriggerStateMachine.this.partnerData.szPollByteIndex = 0;
            logger.d(TAG, String.format("GetSzDataState: (agent) start request Sz data, szPollPacketIndex=%d", 
            		AncUserTriggerStateMachine.this.agentData.szPollPacketIndex));
            AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildPollCommand(false, pollCmd, szTarget, AncUserTriggerStateMachine.this.agentData.szPollPacketIndex));
		}
		
		@Override
        public synchronized boolean handleMessage(final Message msg) {
            AncUserTriggerStateMachine.this.logger.d(TAG, "GetSzDataState message: " + msg.what);
            ResponsePacket packet = null;
            if (this.exitMsgId > 0) {
	            deferMessage(msg);
	            AncUserTriggerStateMachine.this.logger.d(TAG, "GetSzDataState _exitMsgID:" + this.exitMsgId); 
	            return true;
            }
            switch (msg.what) {
            	case 16:
            		packet = (ResponsePacket) msg.obj;
                	if (packet.getCommandId() != 0x0E16) {
                    	deferMessage(msg);
                    	AncUserTriggerStateMachine.this.logger.d(TAG, "Not Response for GetSzDataState _exitMsgID:" + this.exitMsgId); 
        	            return true;
                	}
                	if (packet.getStatus() != 0) {
                		AncUserTriggerStateMachine.this.responseError = true;
                		this.exitMsgId = 6;
                		transitionTo(AncUserTriggerStateMachine.this.finishState);
                		return true;
                	}
                	if (packet.getType() == 0x5D && packet.getStatus() == 0x00 && 
                			packet.getPayload().length >= 9 && packet.getPayload()[3] == pollCmd && packet.getPayload()[4] == szTarget) {
                		try {
	                		// Same matching rule as the Pz download: a packet number other than
	                		// the expected one is ignored without a new request.
	                		if (packet.isPartner() == false && packet.getPayload()[5] == AncUserTriggerStateMachine.this.agentData.szPollPacketIndex) {
	                			logger.d(TAG, String.format("GetSzDataState: (agent) szPollPacketIndex=%d, payload_length=%d", 
	                					AncUserTriggerStateMachine.this.agentData.szPollPacketIndex, packet.getPayload().length - 8));
	                			System.arraycopy(packet.getPayload(), 8, AncUserTriggerStateMachine.this.agentData.szData, AncUserTriggerStateMachine.this.agentData.szPollByteIndex, packet.getPayload().length - 8);
	                			AncUserTriggerStateMachine.this.agentData.szPollPacketIndex++;
	                			AncUserTriggerStateMachine.this.agentData.szPollByteIndex += packet.getPayload().length - 8;
	                			logger.d(TAG, String.format("GetSzDataState: (agent) szPollByteIndex=%d", AncUserTriggerStateMachine.this.agentData.szPollByteIndex));
	                			if (AncUserTriggerStateMachine.this.agentData.szPollPacketIndex > AncUserTriggerStateMachine.this.agentData.szPacketCount) {
	                				AncUserTriggerStateMachine.this.recordStateTime("PullAgentSzDone");
	                				AncUserTriggerStateMachine.this.agentData.szPollDone = true;
	                				logger.d(TAG, String.format("GetSzDataState: (agent) isPollSzDone=%s", AncUserTriggerStateMachine.this.agentData.szPollDone));
	                				// agent sz data received, parse data now.
	                				parseSzData(false);
	                			}
	                			else {
	                				logger.d(TAG, String.format("GetSzDataState: (agent) start request Sz data, szPollPacketIndex=%d", 
	        		                		AncUserTriggerStateMachine.this.agentData.szPollPacketIndex));
	                				AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildPollCommand(false, pollCmd, szTarget, AncUserTriggerStateMachine.this.agentData.szPollPacketIndex));
	                			}
	                			// if agent's done, then start pull sz data from partner
	                			if (AncUserTriggerStateMachine.this.hasPartner && AncUserTriggerStateMachine.this.agentData.szPollDone == true) {
	                				AncUserTriggerStateMachine.this.recordStateTime("PullPartnerSz");
	                				// Should get partner Sz secondly
	                        		AncUserTriggerStateMachine.this.partnerData.szPollPacketIndex = 1;
	                        		AncUserTriggerStateMachine.this.partnerData.szPollByteIndex = 0;
	                        		logger.d(TAG, String.format("GetSzDataState: (partner) start request Sz data, szPollPacketIndex=%d", 
	                        				AncUserTriggerStateMachine.this.partnerData.szPollPacketIndex));
	                        		AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildPollCommand(true, pollCmd, szTarget, AncUserTriggerStateMachine.this.partnerData.szPollPacketIndex));
	                			}
	                		}
	                		else if (packet.isPartner() == true && packet.getPayload()[5] == AncUserTriggerStateMachine.this.partnerData.szPollPacketIndex) {
	                			logger.d(TAG, String.format("GetSzDataState: (partner) szPollPacketIndex=%d, payload_length=%d", 
	                					AncUserTriggerStateMachine.this.partnerData.szPollPacketIndex, packet.getPayload().length - 8));
	                			System.arraycopy(packet.getPayload(), 8, AncUserTriggerStateMachine.this.partnerData.szData, AncUserTriggerStateMachine.this.partnerData.szPollByteIndex, packet.getPayload().length - 8);
	                			AncUserTriggerStateMachine.this.partnerData.szPollPacketIndex++;
	                			AncUserTriggerStateMachine.this.partnerData.szPollByteIndex += packet.getPayload().length - 8;
	                			logger.d(TAG, String.format("GetSzDataState: (partner) szPollByteIndex=%d", AncUserTriggerStateMachine.this.partnerData.szPollByteIndex));
	                			if (AncUserTriggerStateMachine.this.partnerData.szPollPacketIndex > AncUserTriggerStateMachine.this.partnerData.szPacketCount) {
	                				AncUserTriggerStateMachine.this.recordStateTime("PullPartnerSzDone");
	                				AncUserTriggerStateMachine.this.partnerData.szPollDone = true;
	                				logger.d(TAG, String.format("GetSzDataState: (partner) isPollSzDone=%s", AncUserTriggerStateMachine.this.partnerData.szPollDone));
	                				// partner sz data received, parse data now.
	                				parseSzData(true);
	                			}
	                			else {
	                				logger.d(TAG, String.format("GetSzDataState: (partner) start request Sz data, szPollPacketIndex=%d", 
	        		                		AncUserTriggerStateMachine.this.partnerData.szPollPacketIndex));
	                				AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildPollCommand(true, pollCmd, szTarget, AncUserTriggerStateMachine.this.partnerData.szPollPacketIndex));
	                			}
	                		}
                		} catch (Exception ex) {
                			//no matter which pollPacketIndex occur exception, all need terminate flow directly.
                			logger.d(TAG, String.format("GetSzDataState: ERROR_WRONG_DATA"));
                			AncUserTriggerStateMachine.this.wrongDataError = true;
	        				this.exitMsgId = 6;
	        				transitionTo(AncUserTriggerStateMachine.this.finishState);
                		}
                	}
                	// Both conditions hold for an ear only after parseSzData has found tag 5 data
                	// and generateSzFile succeeded; otherwise this state ends on its timeout.
                	if ((AncUserTriggerStateMachine.this.hasPartner == false && AncUserTriggerStateMachine.this.agentData.szPollDone == true && AncUserTriggerStateMachine.this.agentData.genSzFileDone == true) ||
                			(AncUserTriggerStateMachine.this.hasPartner == true && AncUserTriggerStateMachine.this.agentData.szPollDone == true && AncUserTriggerStateMachine.this.agentData.genSzFileDone == true &&
                			 AncUserTriggerStateMachine.this.partnerData.szPollDone == true && AncUserTriggerStateMachine.this.partnerData.genSzFileDone == true)) {
                		// getSzData + genSzFile done, then calculate sz
                		if (AncUserTriggerStateMachine.this.agentData.pzFirStatus == 2 || AncUserTriggerStateMachine.this.agentData.pzFirStatus == 4 ||
                				AncUserTriggerStateMachine.this.agentData.szStatus == 2 ||
                				AncUserTriggerStateMachine.this.partnerData.pzFirStatus == 2 || AncUserTriggerStateMachine.this.partnerData.pzFirStatus == 4 ||
                				AncUserTriggerStateMachine.this.partnerData.szStatus == 2) {
                			// A pzFirStatus of 2 or 4, or an szStatus of 2, on either ear skips
                			// the calculation. If the default coefficients load,
                			// restoreCoefStarted is set and the update follows (reason 1); if they
                			// fail, the flow goes to RestoreCoefState as calculateFailed (reason
                			// 17).
                			boolean status = loadDefaultCoefs();
                			if (status == false) {
            					AncUserTriggerStateMachine.this.calculateFailed = true;
            					logger.d(TAG, String.format("GetSzDataState: getDefaultCoef fail"));
            					this.exitMsgId = 5;
					            transitionTo(AncUserTriggerStateMachine.this.restoreCoefState);
            				}
                			else {
	                			AncUserTriggerStateMachine.this.restoreCoefStarted = true;
				            	this.exitMsgId = 4;
				            	transitionTo(AncUserTriggerStateMachine.this.updateCoefState);
                			}
	                		break;
                		}
                		// Otherwise, a pzStatus of 2 on either ear does the same, but flags
                		// defaultFilter, which is reported as reason 2.
                		if (AncUserTriggerStateMachine.this.agentData.pzStatus == 2 || AncUserTriggerStateMachine.this.partnerData.pzStatus == 2) {
                			boolean status = loadDefaultCoefs();
                			if (status == false) {
            					AncUserTriggerStateMachine.this.calculateFailed = true;
            					logger.d(TAG, String.format("GetSzDataState: getDefaultCoef fail"));
            					this.exitMsgId = 5;
					            transitionTo(AncUserTriggerStateMachine.this.restoreCoefState);
            				}
                			else {
                				AncUserTriggerStateMachine.this.defaultFilter = true;
				            	this.exitMsgId = 4;
				            	transitionTo(AncUserTriggerStateMachine.this.updateCoefState);
                			}
	                		break;
                		}
                		// Normal path: move to CalculateState and post message 4, whose case there
                		// runs the calculation. The exit message is also 4.
                		this.exitMsgId = 4;
		            	transitionTo(AncUserTriggerStateMachine.this.calculateState);
		            	Message message = new Message();
	                    message.what = 4;
	                    sendMessage(message);
                	}
            		break;
                case 32:
                case 34:
                case 33:
                	this.exitMsgId = 6;
                	transitionTo(AncUserTriggerStateMachine.this.finishState);
                	break;
            }
            AncUserTriggerStateMachine.this.logger.d(TAG, "GetSzDataState msg HANDLED");
            return true;
		}
	}
	
	/**
	 * Runs the coefficient calculation when message 4 arrives, within a 20 s deadline, then
	 * chooses between the calculated coefficients, defaults and a restore. It sends nothing to the
	 * device; packets (message 16) have no case here and are not deferred.
	 */
	class CalculateState extends BaseState {
		CalculateState() {
    		this.stateName = "CalculateState";
        }
		
		@Override
	    public void onEnter() {
	        super.onEnter();
	        // Read once on entry, before any message is handled, so the decision below uses the
	        // value current at that moment.
	        AncUserTriggerStateMachine.this.restoreOnStatus = AncCalculator.getRestoreOnStatus();
	        logger.d(TAG, String.format("CalculateState: mRestoreOnStatus=%d", AncUserTriggerStateMachine.this.restoreOnStatus));
	        AncUserTriggerStateMachine.this.listener.onProgress(MSG_CALCULATING);
	        // The longest deadline in the flow, since the calculation runs inside the handler
	        // itself.
	        startTimeout(20000);
		}
		
		@Override
        public synchronized boolean handleMessage(final Message msg) {
            AncUserTriggerStateMachine.this.logger.d(TAG, "CalculateState message: " + msg.what);
            Object[] returnValues = null;
            Object[] partnerReturnValues = null;
            if (this.exitMsgId > 0) {
	            deferMessage(msg);
	            AncUserTriggerStateMachine.this.logger.d(TAG, "CalculateState _exitMsgID:" + this.exitMsgId); 
	            return true;
            }
            switch (msg.what) {
            	case 4:
            		AncUserTriggerStateMachine.this.recordStateTime("CalculateAgent");
            		returnValues = AncCalculator.calculateCoef(DeviceRole2.AGENT, 
            				AncUserTriggerStateMachine.this.agentData.pzStatus, 
            				AncUserTriggerStateMachine.this.agentData.pzFirStatus, 
            				AncUserTriggerStateMachine.this.agentData.ffCalibrateGain, 
            				AncUserTriggerStateMachine.this.agentData.fbCalibrateGain, 
            				AncUserTriggerStateMachine.this.agentData.uuThrd);
            		AncUserTriggerStateMachine.this.recordStateTime("CalculateAgentDone");
            		// The partner is calculated only if the agent succeeded. A null result for any
            		// present ear means calculateFailed and a move to RestoreCoefState.
            		if (AncUserTriggerStateMachine.this.hasPartner && returnValues != null) {
            			AncUserTriggerStateMachine.this.recordStateTime("CalculatePartner");
            			partnerReturnValues = AncCalculator.calculateCoef(DeviceRole2.PARTNER, 
            					AncUserTriggerStateMachine.this.partnerData.pzStatus, 
	            				AncUserTriggerStateMachine.this.partnerData.pzFirStatus, 
	            				AncUserTriggerStateMachine.this.partnerData.ffCalibrateGain, 
	            				AncUserTriggerStateMachine.this.partnerData.fbCalibrateGain,
	            				AncUserTriggerStateMachine.this.partnerData.uuThrd);
            			AncUserTriggerStateMachine.this.recordStateTime("CalculatePartnerDone");
            		}
            		if (returnValues == null || (AncUserTriggerStateMachine.this.hasPartner && partnerReturnValues == null)) {
            			AncUserTriggerStateMachine.this.calculateFailed = true;
            			logger.d(TAG, String.format("CalculateState: Calculate fail"));
            			this.exitMsgId = 5;
					    transitionTo(AncUserTriggerStateMachine.this.restoreCoefState);
            			return true;
            		}
            		// Result layout used here: [0] mobileStatus, [1] uuThrd, [2] coefficient
            		// bytes, [3] ffGain as a Double, [4] ffGainStatus. A different type in any
            		// slot throws ClassCastException.
            		AncUserTriggerStateMachine.this.agentData.mobileStatus = ((Integer) returnValues[0]).intValue();
                	AncUserTriggerStateMachine.this.agentData.uuThrd = ((Integer) returnValues[1]).intValue();
                	AncUserTriggerStateMachine.this.agentData.resultCoef = (byte[]) returnValues[2];
                	AncUserTriggerStateMachine.this.agentData.ffGain = ((Double) returnValues[3]).doubleValue();
                	AncUserTriggerStateMachine.this.agentData.ffGainStatus = ((Integer) returnValues[4]).intValue();
                	logger.d(TAG, String.format("CalculateState: (%s) mobileStatus=%d, uuThrd=%d, resultCoef=%s, ffGain=%f, ffGainStatus=%d", 
            				"agent", 
            				AncUserTriggerStateMachine.this.agentData.mobileStatus, 
            				AncUserTriggerStateMachine.this.agentData.uuThrd, 
            				HexUtil.toHexLower(AncUserTriggerStateMachine.this.agentData.resultCoef), 
            				AncUserTriggerStateMachine.this.agentData.ffGain, 
            				AncUserTriggerStateMachine.this.agentData.ffGainStatus));
                	if (AncUserTriggerStateMachine.this.hasPartner) {
                		AncUserTriggerStateMachine.this.partnerData.mobileStatus = ((Integer) partnerReturnValues[0]).intValue();
                    	AncUserTriggerStateMachine.this.partnerData.uuThrd = ((Integer) partnerReturnValues[1]).intValue();
                    	AncUserTriggerStateMachine.this.partnerData.resultCoef = (byte[]) partnerReturnValues[2];
                    	AncUserTriggerStateMachine.this.partnerData.ffGain = ((Double) partnerReturnValues[3]).doubleValue();
                    	AncUserTriggerStateMachine.this.partnerData.ffGainStatus = ((Integer) partnerReturnValues[4]).intValue();
                    	logger.d(TAG, String.format("CalculateState: (%s) mobileStatus=%d, uuThrd=%d, resultCoef=%s, ffGain=%f, ffGainStatus=%d", 
                				"partner", 
                				AncUserTriggerStateMachine.this.partnerData.mobileStatus, 
                				AncUserTriggerStateMachine.this.partnerData.uuThrd, 
                				HexUtil.toHexLower(AncUserTriggerStateMachine.this.partnerData.resultCoef),
                				AncUserTriggerStateMachine.this.partnerData.ffGain, 
                				AncUserTriggerStateMachine.this.partnerData.ffGainStatus));
                	}
                	// check restoreOnStatus
                	if (AncUserTriggerStateMachine.this.restoreOnStatus != 1 || (AncUserTriggerStateMachine.this.agentData.mobileStatus != 2 && AncUserTriggerStateMachine.this.partnerData.mobileStatus != 2)) {
                		// calculateCoef already return ff status, need parse this value and determine update coef or restore coef
                		if (AncUserTriggerStateMachine.this.agentData.ffGainStatus == 2 || AncUserTriggerStateMachine.this.partnerData.ffGainStatus == 2) {
                			// Reached when restoreOnStatus is not 1, or no ear reports
                			// mobileStatus 2. Here ffGainStatus 2 on either ear picks defaults
                			// with mismatchedEarTips (reason 3), checked before 3. Example: agent
                			// ffGainStatus 3 and partner 1 gives looseWearing. A partner left at
                			// -1 never matches.
                			boolean status = loadDefaultCoefs();
                			if (status == false) {
                				AncUserTriggerStateMachine.this.calculateFailed = true;
                			}
                			else {
                				AncUserTriggerStateMachine.this.mismatchedEarTips = true;
                			}
                		}
                		else if (AncUserTriggerStateMachine.this.agentData.ffGainStatus == 3 || AncUserTriggerStateMachine.this.partnerData.ffGainStatus == 3) {
                			// Checked only when no ear has ffGainStatus 2. Both default branches
                			// replace the calculated coefficients but keep the calculated uuThrd.
                			boolean status = loadDefaultCoefs();
                			if (status == false) {
                				AncUserTriggerStateMachine.this.calculateFailed = true;
                			}
                			else {
                				AncUserTriggerStateMachine.this.looseWearing = true;
                			}
                		}
                	}
                	else {
                		// restoreOnStatus 1 together with mobileStatus 2 on either ear picks
                		// default coefficients, reported as reason 2.
                		boolean status = loadDefaultCoefs();
                		if (status == false) {
                			AncUserTriggerStateMachine.this.calculateFailed = true;
                		}
                		else {
                			AncUserTriggerStateMachine.this.defaultFilter = true;
                		}
                	}
                	
                	// choose next state after determine coef
                	if (AncUserTriggerStateMachine.this.calculateFailed) {
                		logger.d(TAG, String.format("CalculateState: getDefaultCoef fail"));
                		this.exitMsgId = 5;
					    transitionTo(AncUserTriggerStateMachine.this.restoreCoefState);
					    break;
                	}
                	// Every branch without a failure, including the three default cases, ends in
                	// UpdateCoefState, so some coefficient is written to the device.
                	this.exitMsgId = 4;
        			transitionTo(AncUserTriggerStateMachine.this.updateCoefState);
        			break;
            	case 32:
                case 34:
                case 33:
                	this.exitMsgId = 6;
                	transitionTo(AncUserTriggerStateMachine.this.finishState);
                	break;
            }
            AncUserTriggerStateMachine.this.logger.d(TAG, "CalculateState msg HANDLED");
            return true;
		}
	}
	
	/**
	 * Entered only when the coefficients could not be computed or the defaults could not be
	 * loaded. It sends the restore command to every ear, waits 4 s for 0x0E14 replies, and points
	 * both ears' ancFilterIndex at defaultAncIndex before finishing.
	 */
	class RestoreCoefState extends BaseState {
		RestoreCoefState() {
    		this.stateName = "RestoreCoefState";
        }
		
		@Override
	    public void onEnter() {
	        super.onEnter();
	        AncUserTriggerStateMachine.this.listener.onProgress(MSG_RESTORING);
            // Restore and update both allow 4 s, the shortest deadline in the flow.
            startTimeout(4000);
            AncUserTriggerStateMachine.this.recordStateTime("RestoreCoef");
	        logger.d(TAG, String.format("RestoreCoefState: (both) start restore coef"));
            AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildRestoreCoefCommand(false));
        	if (AncUserTriggerStateMachine.this.hasPartner) {
        		AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildRestoreCoefCommand(true));
        	}
		}
		
		@Override
        public synchronized boolean handleMessage(final Message msg) {
            AncUserTriggerStateMachine.this.logger.d(TAG, "RestoreCoefState message: " + msg.what);
            ResponsePacket packet = null;
            if (this.exitMsgId > 0) {
	            deferMessage(msg);
	            AncUserTriggerStateMachine.this.logger.d(TAG, "RestoreCoefState _exitMsgID:" + this.exitMsgId); 
	            return true;
            }
            switch (msg.what) {
            	case 16:
            		packet = (ResponsePacket) msg.obj;
                	if (packet.getCommandId() != 0x0E14) {
                    	deferMessage(msg);
                    	AncUserTriggerStateMachine.this.logger.d(TAG, "Not Response for RestoreCoefState _exitMsgID:" + this.exitMsgId); 
        	            return true;
                	}
                	// A non-zero status sets responseError. Since calculateFailed is already set,
                	// and responseError ranks above it in FinishState's chain, the reported reason
                	// becomes 14.
                	if (packet.getStatus() != 0) {
                		AncUserTriggerStateMachine.this.responseError = true;
                		this.exitMsgId = 6;
                		transitionTo(AncUserTriggerStateMachine.this.finishState);
                		return true;
                	}
                	if (packet.getCommandId() == 0x0E14) {
                		(packet.isPartner() ? AncUserTriggerStateMachine.this.partnerData : AncUserTriggerStateMachine.this.agentData).restoreCoefDone = true;
                		// Set for both ears on any ear's reply, since the ANC-on command reads
                		// only the agent's index.
                		AncUserTriggerStateMachine.this.agentData.ancFilterIndex = AncUserTriggerStateMachine.this.defaultAncIndex;
                		AncUserTriggerStateMachine.this.partnerData.ancFilterIndex = AncUserTriggerStateMachine.this.defaultAncIndex;
                    	logger.d(TAG, String.format("RestoreCoefState: (%s) isRestoreCoefDone=%s, ancFilterIndex=%d", 
                			(packet.isPartner() ? "partner" : "agent"), 
                			(packet.isPartner() ? AncUserTriggerStateMachine.this.partnerData.restoreCoefDone : AncUserTriggerStateMachine.this.agentData.restoreCoefDone), 
                			(packet.isPartner() ? AncUserTriggerStateMachine.this.partnerData.ancFilterIndex : AncUserTriggerStateMachine.this.agentData.ancFilterIndex)));
                	}
                	// Leaves with exit message 6 once every present ear has replied. The reported
                	// reason then comes from calculateFailed (17).
                	if ((AncUserTriggerStateMachine.this.hasPartner == false && AncUserTriggerStateMachine.this.agentData.restoreCoefDone == true) ||
            				(AncUserTriggerStateMachine.this.hasPartner == true && AncUserTriggerStateMachine.this.agentData.restoreCoefDone == true && 
            				 AncUserTriggerStateMachine.this.partnerData.restoreCoefDone == true)) {
                		AncUserTriggerStateMachine.this.recordStateTime("RestoreCoefDone");
            			this.exitMsgId = 6;
                		transitionTo(AncUserTriggerStateMachine.this.finishState);
            		}
                	break;
            	case 32:
                case 34:
                case 33:
                	this.exitMsgId = 6;
                	transitionTo(AncUserTriggerStateMachine.this.finishState);
                	break;
            }
            AncUserTriggerStateMachine.this.logger.d(TAG, "RestoreCoefState msg HANDLED");
            return true;
		}
	}
	
	/**
	 * Writes the chosen coefficients and thresholds, calculated or default, to every ear within 4
	 * s and waits for 0x0E14 replies with zero status.
	 */
	class UpdateCoefState extends BaseState {
		UpdateCoefState() {
    		this.stateName = "UpdateCoefState";
        }
		
		@Override
	    public void onEnter() {
	        super.onEnter();
	        AncUserTriggerStateMachine.this.listener.onProgress(MSG_UPDATING);
            startTimeout(4000);
            // Set before anything is sent, so even a timeout here leaves it true. FinishState only
            // acts on it once all the failure flags ahead of it are clear.
            AncUserTriggerStateMachine.this.updateCoefStarted = true;
            AncUserTriggerStateMachine.this.recordStateTime("UpdateCoef");
	        logger.d(TAG, String.format("UpdateCoefState: (both) start update coef"));
            AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildUpdateCoefCommand(false));
        	if (AncUserTriggerStateMachine.this.hasPartner) {
        		AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildUpdateCoefCommand(true));
        	}
		}
		
		@Override
        public synchronized boolean handleMessage(final Message msg) {
            AncUserTriggerStateMachine.this.logger.d(TAG, "UpdateCoefState message: " + msg.what);
            ResponsePacket packet = null;
            if (this.exitMsgId > 0) {
	            deferMessage(msg);
	            AncUserTriggerStateMachine.this.logger.d(TAG, "UpdateCoefState _exitMsgID:" + this.exitMsgId); 
	            return true;
            }
            switch (msg.what) {
            	case 16:
            		packet = (ResponsePacket) msg.obj;
                	if (packet.getCommandId() != 0x0E14) {
                    	deferMessage(msg);
                    	AncUserTriggerStateMachine.this.logger.d(TAG, "Not Response for UpdateCoefState _exitMsgID:" + this.exitMsgId); 
        	            return true;
                	}
                	// A non-zero status sets responseError, which outranks every updateCoefStarted
                	// reason.
                	if (packet.getStatus() != 0) {
                		AncUserTriggerStateMachine.this.responseError = true;
                		this.exitMsgId = 6;
                		transitionTo(AncUserTriggerStateMachine.this.finishState);
                		return true;
                	}
                	if (packet.getCommandId() == 0x0E14 && packet.getPayload().length >= 2) {
                		(packet.isPartner() ? AncUserTriggerStateMachine.this.partnerData : AncUserTriggerStateMachine.this.agentData).updateCoefDone = true;
                		// payload[1] of each reply becomes the target index for both ears; with a
                		// partner, the later reply wins.
                		AncUserTriggerStateMachine.this.targetAncIndex = packet.getPayload()[1];
                		logger.d(TAG, String.format("UpdateCoefState: (%s) isUpdateCoefDone=%s, mTargetAncIndex = %d", 
                			(packet.isPartner() ? "partner" : "agent"), 
                			(packet.isPartner() ? AncUserTriggerStateMachine.this.partnerData.updateCoefDone : AncUserTriggerStateMachine.this.agentData.updateCoefDone),
                			AncUserTriggerStateMachine.this.targetAncIndex));
                		AncUserTriggerStateMachine.this.agentData.ancFilterIndex = AncUserTriggerStateMachine.this.targetAncIndex;
                		AncUserTriggerStateMachine.this.partnerData.ancFilterIndex = AncUserTriggerStateMachine.this.targetAncIndex;
                	}
                	// Leaves for FinishState once every present ear has acknowledged the update.
                	if ((AncUserTriggerStateMachine.this.hasPartner == false && AncUserTriggerStateMachine.this.agentData.updateCoefDone == true) ||
            				(AncUserTriggerStateMachine.this.hasPartner == true && AncUserTriggerStateMachine.this.agentData.updateCoefDone == true && 
            				 AncUserTriggerStateMachine.this.partnerData.updateCoefDone == true)) {
                		AncUserTriggerStateMachine.this.recordStateTime("UpdateCoefDone");
            			this.exitMsgId = 6;
                		transitionTo(AncUserTriggerStateMachine.this.finishState);
            		}
                	break;
            	case 32:
                case 34:
                case 33:
                	this.exitMsgId = 6;
                	transitionTo(AncUserTriggerStateMachine.this.finishState);
                	break;
            }
            AncUserTriggerStateMachine.this.logger.d(TAG, "UpdateCoefState msg HANDLED");
            return true;
		}
	}
	
	/**
	 * Last phase, entered with exit message 6 from every other state. Unless the device terminated
	 * the run, it clears the flow on every ear and turns ANC on through the agent once every ear
	 * has reported the clear. After the ANC-on reply it picks exitReason from the outcome flags
	 * and calls deliverResult.
	 */
	class FinishState extends BaseState {
        FinishState() {
            this.stateName = "FinishState";
        }

        @Override
        public void onEnter() {
            super.onEnter();
            // Guards against a second entry after the result was delivered.
            if (AncUserTriggerStateMachine.this.flowFinished) {
            	logger.d(TAG, String.format("FinishState mIsFlowFinished=%s",
            			AncUserTriggerStateMachine.this.flowFinished));
            	return;
            }
            // Device termination skips the clear and ANC-on exchange and reports reason 11 at
            // once. The previous state's timer is not replaced here; if it fires, its message is
            // swallowed because flowFinished is set.
            if (AncUserTriggerStateMachine.this.terminatedByDevice) {
            	AncUserTriggerStateMachine.this.flowFinished = true;
            	AncUserTriggerStateMachine.this.exitReason = 11;
            	deliverResult();
            	logger.d(TAG, String.format("ANC USER TRIGGER FLOW TERMINATED BY DEVICE!!!!"));
            	return;
            }
            // A fresh 5 s deadline for the whole finish exchange. Running out of it takes the case
            // 32 path below.
            startTimeout(5000);
            AncUserTriggerStateMachine.this.recordStateTime("EndFlow");
            logger.d(TAG, String.format("FinishState: (both) start finish UT flow"));
            AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildScenarioCommand(false, (byte) 0x00));
            if (AncUserTriggerStateMachine.this.hasPartner) { // with a partner, clear it too
            	AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildScenarioCommand(true, (byte) 0x00));
            }
        }

        @Override
        public synchronized boolean handleMessage(final Message msg) {
            AncUserTriggerStateMachine.this.logger.d(TAG, "FinishState message: " + msg.what);
            ResponsePacket packet = null;
            // After the result, every message, including a late timeout, is swallowed.
            if (AncUserTriggerStateMachine.this.flowFinished) {
            	logger.d(TAG, String.format("FinishState mIsFlowFinished=%s", AncUserTriggerStateMachine.this.flowFinished));
            	return true;
            }
            if (exitMsgId > 0) {
	            deferMessage(msg);
	            AncUserTriggerStateMachine.this.logger.d(TAG, "FinishState _exitMsgID:" + this.exitMsgId); 
	            return true;
            }
            switch (msg.what) {
            	case 16:
            		packet = (ResponsePacket) msg.obj;
                	// Only 0x0E13 and 0x0E06 matter here. 0x0E13 packets of type 0x5B whose
                	// payload starts 0x02, 0x01 are deferred as well, so they never reach the
                	// status check below.
                	if (packet.getCommandId() != 0x0E13 && packet.getCommandId() != 0x0E06) {
                    	deferMessage(msg);
                    	AncUserTriggerStateMachine.this.logger.d(TAG, "Not Response for FinishState _exitMsgID:" + this.exitMsgId); 
        	            return true;
                	}
                	if ((packet.getCommandId() == 0x0E13
                			&& packet.getType() == (byte) 0x5B 
                			&& packet.getPayload().length >= 2 
                			&& packet.getPayload()[0] == (byte) 0x02 
                			&& packet.getPayload()[1] == (byte) 0x01)){
	                	deferMessage(msg);
	                	AncUserTriggerStateMachine.this.logger.d(TAG, "Not Response for FinishState _exitMsgID:" + this.exitMsgId); 
	    	            return true;
                	}
                	// Any other non-zero status ends the run at once with reason 14, without
                	// waiting for ANC on.
                	if (packet.getStatus() != 0) {
                		AncUserTriggerStateMachine.this.responseError = true;
                		AncUserTriggerStateMachine.this.exitReason = 14;
                        logger.d(TAG, String.format("ANC USER TRIGGER FLOW STOPPED BY RESPONSE ERROR!!!!"));
                        AncUserTriggerStateMachine.this.flowFinished = true;
                		deliverResult();
                		return true;
                	}
                	if (packet.getCommandId() == 0x0E13 && packet.getType() == (byte) 0x5D && 
                			packet.getPayload().length >= 14 && packet.getPayload()[12] == 0x0F && packet.getPayload()[13] == 0x00) {
                		(packet.isPartner() ? AncUserTriggerStateMachine.this.partnerData : AncUserTriggerStateMachine.this.agentData).finishFlowDone = true;
                		logger.d(TAG, String.format("FinishState: (%s) isFinishFlowDone=%s", 
                			(packet.isPartner() ? "partner" : "agent"), 
                			(packet.isPartner() ? AncUserTriggerStateMachine.this.partnerData.finishFlowDone : AncUserTriggerStateMachine.this.agentData.finishFlowDone)));
                		// The ANC-on command goes out only when every present ear has reported the
                		// clear.
                		if ((AncUserTriggerStateMachine.this.hasPartner == false && AncUserTriggerStateMachine.this.agentData.finishFlowDone == true) ||
                    			(AncUserTriggerStateMachine.this.hasPartner == true && AncUserTriggerStateMachine.this.agentData.finishFlowDone == true && 
                    			 AncUserTriggerStateMachine.this.partnerData.finishFlowDone == true)) {
                			AncUserTriggerStateMachine.this.recordStateTime("AncOn");
                			AncUserTriggerStateMachine.this.logger.d(TAG, String.format("FinishState: (both sync) start ANC on"));
                			AncUserTriggerStateMachine.this.deviceLink.getHost().sendPacket(buildAncOnCommand());
                    	} 
                	}
                	else if ((packet.getCommandId() == 0x0E06 && packet.getPayload().length >= 1 && packet.getPayload()[0] == (byte) 0x0A) ||
                			(packet.getCommandId() == 0x0E06 && packet.getPayload().length >= 1 && packet.getPayload()[0] == (byte) 0x0B)) { // ANC ON
                		// Either 0x0A or 0x0B in payload[0] of a 0x0E06 reply counts as ANC on for
                		// both ears. The agent's current ancFilterIndex becomes the reported
                		// index.
                		AncUserTriggerStateMachine.this.recordStateTime("AncOnDone");
                		AncUserTriggerStateMachine.this.agentData.ancOnDone = true;
                    	AncUserTriggerStateMachine.this.partnerData.ancOnDone = true;
                    	AncUserTriggerStateMachine.this.finalAncIndex = AncUserTriggerStateMachine.this.agentData.ancFilterIndex;
                	}
                	// Waits while an ear that completed the scenario check has not reported the
                	// clear, or while ANC on is unconfirmed. Example: if the partner checked but
                	// has not cleared, the flow stays open even when the agent is done, and a
                	// timeout then gives reason 16 through case 32.
                	if ((AncUserTriggerStateMachine.this.agentData.checkScenarioDone == true && AncUserTriggerStateMachine.this.agentData.finishFlowDone != true) || 
                			(AncUserTriggerStateMachine.this.hasPartner == true && AncUserTriggerStateMachine.this.partnerData.checkScenarioDone == true && 
                					AncUserTriggerStateMachine.this.partnerData.finishFlowDone != true) ||
                			(AncUserTriggerStateMachine.this.agentData.ancOnDone != true)) {
                		return true;
                	}
                	// The first matching flag wins. Example: a run that timed out in RecordPzState
                	// gives 16, because timedOut is checked before everything but scenario failure
                	// and user stop. A run with no failure flags that reached the update gives 0.
                	if (AncUserTriggerStateMachine.this.scenarioCheckFailed) {
                		AncUserTriggerStateMachine.this.exitReason = 12;
                		logger.d(TAG, String.format("ANC USER TRIGGER FLOW TERMINATED BY CHECK SCENARIO FAIL!!!!"));
    	        	}
    	        	else if (AncUserTriggerStateMachine.this.terminatedByUser) {
    	        		AncUserTriggerStateMachine.this.exitReason = 10;
    	        		logger.d(TAG, String.format("ANC USER TRIGGER FLOW TERMINATED BY USER!!!!"));
    	        	}
    	        	else if (AncUserTriggerStateMachine.this.timedOut) {
    	        		AncUserTriggerStateMachine.this.exitReason = 16;
    	        		logger.d(TAG, String.format("ANC USER TRIGGER FLOW STOPPED BY TIMEOUT!!!!"));
    	        	}
    	        	else if (AncUserTriggerStateMachine.this.silenceEnvironment) {
    	        		AncUserTriggerStateMachine.this.exitReason = 13;
    	        		logger.d(TAG, String.format("ANC USER TRIGGER FLOW STOPPED BY SILENCE ENVIRONMENT!!!!"));
    	        	}
    	        	else if (AncUserTriggerStateMachine.this.responseError) {
    	        		AncUserTriggerStateMachine.this.exitReason = 14;
    	        		logger.d(TAG, String.format("ANC USER TRIGGER FLOW STOPPED BY RESPONSE ERROR!!!!"));
    	        	}
    	        	else if (AncUserTriggerStateMachine.this.wrongDataError) {
    	        		AncUserTriggerStateMachine.this.exitReason = 15;
    	        		logger.d(TAG, String.format("ANC USER TRIGGER FLOW STOPPED BY WRONG DATA!!!!"));
    	        	}
    	        	else if (AncUserTriggerStateMachine.this.calculateFailed) {
    	        		AncUserTriggerStateMachine.this.exitReason = 17;
    	        		logger.d(TAG, String.format("ANC USER TRIGGER FLOW FINISHED (CALCULATE FAIL)!!!!"));
    	        	}
    	        	else if (AncUserTriggerStateMachine.this.updateCoefStarted && AncUserTriggerStateMachine.this.defaultFilter) {
    	        		AncUserTriggerStateMachine.this.exitReason = 2;
    	        		logger.d(TAG, String.format("ANC USER TRIGGER FLOW FINISHED (CHOOSE TO DEFAULT FILTER)!!!!"));
    	        	}
    	        	else if (AncUserTriggerStateMachine.this.updateCoefStarted && AncUserTriggerStateMachine.this.mismatchedEarTips) {
    	        		AncUserTriggerStateMachine.this.exitReason = 3;
    	        		logger.d(TAG, String.format("ANC USER TRIGGER FLOW FINISHED (MISMATCHED EAR TIPS)!!!!"));
    	        	}
    	        	else if (AncUserTriggerStateMachine.this.updateCoefStarted && AncUserTriggerStateMachine.this.restoreCoefStarted) {
    	        		AncUserTriggerStateMachine.this.exitReason = 1;
    	        		logger.d(TAG, String.format("ANC USER TRIGGER FLOW FINISHED (RESTORE COEF)!!!!"));
    	        	}
    	        	else if (AncUserTriggerStateMachine.this.updateCoefStarted && AncUserTriggerStateMachine.this.looseWearing) {
    	        		AncUserTriggerStateMachine.this.exitReason = 4;
    	        		logger.d(TAG, String.format("ANC USER TRIGGER FLOW FINISHED (LOOSE_WEARING)!!!!"));
    	        	}
    	        	else if (AncUserTriggerStateMachine.this.updateCoefStarted) {
    	        		AncUserTriggerStateMachine.this.exitReason = 0;
    	        		logger.d(TAG, String.format("ANC USER TRIGGER FLOW FINISHED (UPDATE COEF)!!!!"));
    	        	}
                	AncUserTriggerStateMachine.this.flowFinished = true;
            		deliverResult();
                	break;
                // A timeout during the finish exchange delivers reason 16 directly. There is no
                // case for 33 or 34, but terminatedByUser, set before message 34 is posted, is
                // still read by the chain above if the exchange completes.
                case 32:
                	AncUserTriggerStateMachine.this.flowFinished = true;
                	AncUserTriggerStateMachine.this.exitReason = 16;
                    logger.d(TAG, String.format("ANC USER TRIGGER FLOW STOPPED FORCIBLY BY NO RESPONSE!!!!"));
                	deliverResult();
                	break;
            }
            AncUserTriggerStateMachine.this.logger.d(TAG, "FinishState msg HANDLED");
            return true;
        }
	}
	
	/**
	 * Read-only view of one received packet: type from byte 1, command id from bytes 4 and 5
	 * (where the builders place their 0x13/0x16/0x14, 0x0E pairs), status from byte 6, and payload
	 * from byte 7 on. It keeps its own copies of the payload and raw bytes, so later changes to
	 * the caller's array do not affect it.
	 */
	class ResponsePacket {
		boolean fromPartner;
		byte type;
        int commandId;
        byte status;
        byte[] payload;
        byte[] rawData;

        ResponsePacket(boolean remote, byte[] data) {
        	this.fromPartner = remote;
        	this.type = data[1];
            this.commandId = HexUtil.bytesToUnsignedShort(data[5], data[4]);
            this.status = data[6];
            // Payload indices in the states count from raw byte 7, so payload[12] is raw byte 19.
            this.payload = new byte[data.length - 7];
            System.arraycopy(data, 7, this.payload, 0, this.payload.length);
            this.rawData = new byte[data.length];
            System.arraycopy(data, 0, this.rawData, 0, this.rawData.length);
        }
        
        byte[] getPayload() {
            return this.payload;
        }

        int getCommandId() {
            return this.commandId;
        }
        
        byte[] getRawData() {
            return this.rawData;
        }
        
        byte getType() {
            return this.type;
        }
        
        byte getStatus() {
            return this.status;
        }

        boolean isPartner() {
            return this.fromPartner;
        }
	}
	
	/**
	 * Runs on the Timer thread. It sets timedOut, clears the timer field and posts message 32.
	 * Every state handles 32 by moving to FinishState, and FinishState itself handles it by
	 * delivering reason 16 unless a result was already delivered.
	 */
	class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            AncUserTriggerStateMachine.this.logger.d(TAG, String.format("%s: ERROR_TIMEOUT", getCurrentState().getName()));
            try
            {
                // Clearing the field means a later startTimeout finds nothing to cancel for this
                // one-shot Timer.
                timer = null;
                // timedOut stays set, so even if the finish exchange later completes, reason 16 is
                // reported unless scenarioCheckFailed or terminatedByUser came first.
                timedOut = true;
                Message msg = new Message();
                msg.what = 32;
                sendMessage(msg);
            }
            catch (Exception e)
            {
            	logger.e(e);
            }
        }
    }
}
