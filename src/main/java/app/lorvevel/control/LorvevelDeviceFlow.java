/*
 * Runs queued control flows for a single device or a pair of earbuds. executeFlow picks a handler
 * for device info, gesture get, set and reset, or a sealing check that plays music; other flow
 * types go to AncDeviceControl. Handlers queue stages on either the inherited mmiManager or the
 * session built here. The device answers through MmiListener callbacks such as onListChanged,
 * onFlagEvent and onNamed, which read LorvevelSdkManager's shared runningFlow, build a result and
 * call updateResult; that dispatches the result under the manager's lock and then starts the next
 * flow. Gesture changes wait in GestureStore.pendingGestures and become savedGestures only when
 * the device confirms the write.
 */
package app.lorvevel.control;

import android.media.MediaPlayer;

import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelAncSettings.UI_ANC_FILTER;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.DeviceType;

import app.lorvevel.control.LorvevelSdkManager.FlowType;
import app.gesture.GestureStore;
import app.gesture.GestureInfo;
import app.mmi.listener.MmiListener;
import app.mmi.listener.MmiManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static app.lorvevel.control.LorvevelSdkManager.getInstance;
import static app.lorvevel.control.LorvevelSdkManager.lock;
import static app.lorvevel.control.LorvevelSdkManager.runningFlow;
import static app.fota.util.HexUtil.toHexByte;
import static app.role.DeviceRole2.AGENT;
import static app.role.DeviceRole2.PARTNER;
import static com.lorvevel.sdk.api.utils.AudioChannel.STEREO_LEFT;
import static com.lorvevel.sdk.api.utils.AudioChannel.STEREO_RIGHT;

/**
 * Adds gesture, device-info and sealing-music flows on top of AncDeviceControl and listens to its
 * own MmiManager session; results for the running flow go out through updateResult.
 */
public class LorvevelDeviceFlow extends AncDeviceControl implements MmiListener {

    /**
     * Map key under which getSealingStatusWithMusic stores the music path in the flow params, and
     * under which doGetSealingStatusWithMusic reads it back.
     */
    final private String sealingMusicPathKey = "SEALING_MUSIC_PATH";
    /**
     * MmiManager owned by this object and separate from the inherited mmiManager. It carries the
     * gesture share and setup stages, the role stages and the share mode, and reports back to this
     * listener.
     */
    MmiManager session;

    /**
     * Player for the sealing music. It is created, stopped and released only on the worker threads
     * that playSealingMusic and stopSealingMusic start, and it is null when nothing is loaded.
     */
    MediaPlayer mediaPlayer = null;

    /**
     * The session is built from the targetAddress, deviceRecord and transport that
     * super(btManager) sets up, so it must come after the super call. The tag must be assigned
     * before addListener uses it.
     */
    public LorvevelDeviceFlow(Connector btManager) {
        super(btManager);
        tag = "AB158xDeviceControl";
        session = new MmiManager(targetAddress, deviceRecord, transport);
        session.addListener(tag, this);
        session.setStopOnFail(true);
    }

    /**
     * Delivers a result for the running flow, then always moves the queue on. The lock is tried at
     * once, then waited on for up to 3000 ms. If the lock is still not held, or runningFlow is
     * null, nothing is dispatched, yet runNextFlow still runs. Exceptions, including an interrupt
     * during the wait, are only logged. The unlock is guarded because the lock may not be held.
     */
    @Override
    public void updateResult(LorvevelStatusCode code, LorvevelBaseMsg msg) {
        logger2.d(tag, "function = updateResult");
        try {
            if (lock.tryLock() || lock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                if (runningFlow != null) {
                    dispatchResult(runningFlow, code, msg);
                    if (runningFlow.getType() != null) {
                        // The sealing music started by doGetSealingStatusWithMusic is stopped once that
                        // flow gets its result.
                        if (runningFlow.getType() == FlowType.GET_SEALING_STATUS_WITH_MUSIC) {
                            stopSealingMusic();
                        }
                    }
                }
            }
        }catch (Exception e){
            logger2.e(e);
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        // Runs after the lock has been released, whether or not a result was dispatched.
        getInstance().runNextFlow();
    }

    /**
     * Returns true for the five types handled here; for any other type it returns whatever
     * AncDeviceControl answers.
     */
    @Override
    protected boolean executeFlow(FlowRequest flow) {
        logger2.d(tag, "function = execFlow");
        boolean parsed = true;
        switch (flow.getType()) {
            case GET_DEVICE_INFO:
                doGetDeviceInfo(flow);
                break;
            case GET_GESTURE_STATUS:
                doGetGestureStatus(flow);
                break;
            case SET_GESTURE_STATUS:
                doSetGestureStatus(flow);
                break;
            case RESET_GESTURE_STATUS:
                doResetGestureStatus(flow);
                break;
            case GET_SEALING_STATUS_WITH_MUSIC:
                doGetSealingStatusWithMusic(flow);
                break;
            default:
                parsed = super.executeFlow(flow);
                break;
        }
        return parsed;
    }

    /**
     * Roles are filled in locally before any reply arrives. With a partner, the agent becomes
     * TWS_MASTER and the partner TWS_SLAVE, which is not connectable, and the partner's MAC is
     * also set to the agent's target address. Alone, the agent is MASTER. Firmware versions come
     * back through onNamed.
     */
    @Override
    public void doGetDeviceInfo(FlowRequest flow) {
        logger2.d(tag, "function = doGetDeviceInfo-begin");
        mmiManager.queueCheckAgentSide();
        // Agent info and detail stages are queued before the partner's, and the agent's MAC is set
        // from its target address. Each name read goes before its version read, whose role stages
        // (onNamed) end the flow.
        mmiManager.queueGetDeviceName(AGENT);
        mmiManager.queueGetFwVersion(AGENT);
        agentDevice.setDeviceMAC(agentDevice.getTargetAddr());
        if (partnerExists) {
            mmiManager.queueGetDeviceName(PARTNER);
            mmiManager.queueGetFwVersion(PARTNER);

            agentDevice.setRole(DeviceRole.TWS_MASTER);
            agentDevice.setConnectable(true);
            partnerDevice.setDeviceMAC(agentDevice.getTargetAddr());
            partnerDevice.setRole(DeviceRole.TWS_SLAVE);
            partnerDevice.setConnectable(false);
        } else {
            agentDevice.setRole(DeviceRole.MASTER);
            agentDevice.setConnectable(true);
        }
        logger2.d(tag, "function = doGetDeviceInfo-end");
    }

    /**
     * Clears savedGestures and queues the session's share stages for the agent and, if present,
     * the partner. The reply comes through onListChanged, which answers from savedGestures.
     */
    @Override
    public void doGetGestureStatus(FlowRequest flow) {
        logger2.d(tag, "function = doGetGestureStatus-begin");

        GestureStore.savedGestures.clear();

        logger2.d(tag, "variable = mIsPartnerExisting: " + partnerExists);
        session.enqueueShareStages(true, partnerExists);
        logger2.d(tag, "function = doGetGestureStatus-end");

    }

    /**
     * Only adds a log line; all handling is the superclass's.
     */
    @Override
    public void onRequestInfo(byte role, String devName, String connState) {
        logger2.d(tag, "function = notifyFwInfo: role: " + role);
        super.onRequestInfo(role, devName, connState);
    }

    /**
     * Public entry point. It only queues a GET_SEALING_STATUS_WITH_MUSIC flow carrying the path;
     * nothing is checked or played until executeFlow reaches that flow.
     */
    @Override
    public void getSealingStatusWithMusic(String musicPath, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(sealingMusicPathKey,musicPath);
        FlowRequest r = new FlowRequest(
                FlowType.GET_SEALING_STATUS_WITH_MUSIC,
                LorvevelMessageID.SEALING_STATUS, params, listener);
        getInstance().addFlow(r);
    }

    /**
     * Plays the file on a new thread so the blocking prepare does not run on the caller's thread.
     * A player that is still playing is stopped and released first. Errors such as an unreadable
     * file are only logged, and the flow goes on without sound.
     */
    private void playSealingMusic(final String sealingMusicPath) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }

                    // prepare is synchronous, so start can follow directly once the source is
                    // loaded.
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(sealingMusicPath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception e) {
                    logger2.e(e);
                }
            }
        });
        thread.start();
    }

    /**
     * Stops and releases the player on its own thread and clears the field; it does nothing if no
     * player exists.
     */
    private void stopSealingMusic(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(mediaPlayer!=null) {
                        logger2.d(tag, "state = " + "Music for sealing status is playing: " + mediaPlayer.isPlaying());
                        mediaPlayer.pause();
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        logger2.d(tag, "state = " + "stop music for sealing status");
                    }
                } catch (Exception e) {
                    logger2.e(e);
                }
            }
        });
        thread.start();
    }

    /**
     * The checks run in order, and each failing one cancels the flow before any music starts: a
     * partner must exist, the device type must not be HEADSET, and the file at the stored path
     * must exist. Only then does the music start and the leakage detection get queued. The result
     * arrives through updateResult, which stops the music.
     */
    public void doGetSealingStatusWithMusic(FlowRequest flow){
        logger2.d(tag, "function = doGetSealingStatus-begin");

            if (!partnerExists) {
                logger2.d(tag, "error = " + "doGetSealingStatusWithMusic: " + "Please check both of earbuds exist.");
                sendCancel(flow, "Please check both of earbuds exist.");
                return;
            }
            if (getInstance().getDeviceType() == DeviceType.HEADSET) {
                logger2.d(tag, "error = " + "doGetSealingStatusWithMusic: " + "Headset doesn't support getSealingStatusWithMusic. Please use Earbuds instead.");
                sendCancel(flow, "Headset doesn't support getSealingStatusWithMusic. Please use Earbuds instead.");
                return;
            }
            String sealingMusicPath = (String) flow.getParams().get(sealingMusicPathKey);
            File musicFile = new File(sealingMusicPath);
            if (!musicFile.exists()) {
                String s = "Music file is not found: " + sealingMusicPath;
                logger2.d(tag, "error = " + "doGetSealingStatusWithMusic: " + s);
                sendCancel(flow, s);
                return;
            }


            // Playback starts on its own thread, so the detection below is queued without waiting
            // for the sound to begin.
            playSealingMusic((String) flow.getParams().get(sealingMusicPathKey));
            logger2.d(tag, "state = " + "start music for sealing status: " + sealingMusicPath);

            mmiManager.queueLeakageDetection(true);

        logger2.d(tag, "function = doGetSealingStatus-end");
    }


    /**
     * Completes set and reset gesture flows, and SET_MULTI_AI_STATUS flows, when the device
     * reports a write; for any other flow type the event is ignored.
     */
    @Override
    public void onFlagEvent(byte role, boolean isSet) {
        logger2.d(tag, "function = notifyReloadNv");
        if (runningFlow == null) {
            logger2.d(tag, "state = " + "mRunningFlow is null");
            return;
        }
        LorvevelBaseMsg msg = null;
        if (runningFlow != null && (runningFlow.getType() == FlowType.SET_GESTURE_STATUS
                || runningFlow.getType() == FlowType.RESET_GESTURE_STATUS)) {
            logger2.d(tag, "function = notifyReloadNv: " + "SetGestureInfo status: " + isSet
                    + "; role: " + toHexByte(role));
            // The event counts only if it comes from the agent with no partner present, or from
            // the partner. With two earbuds, the agent's report is therefore ignored and the
            // partner's report decides the result.
            if (role == AGENT.getId() && !partnerExists ||
                    role != AGENT.getId() && role == PARTNER.getId()) {
                // do nothing
            } else {
                return;
            }
            if (isSet) {
                // Commits the staged list. Afterwards both GestureStore fields refer to the same
                // list object, so a later in-place change to either one shows in both.
                GestureStore.savedGestures = GestureStore.pendingGestures;

                LorvevelGestureMsg gestureInfo = new LorvevelGestureMsg(
                        toGestureSettings(GestureStore.pendingGestures));
                msg = gestureInfo;
            } else {
                String error = "SetGestureInfo has wrong status:" + isSet;
                logger2.d(tag, "error = " + "notifySetGestureInfo: " + error);
                sendFail(runningFlow, error);
                return;
            }

        } else if (runningFlow != null && runningFlow.getType() == FlowType.SET_MULTI_AI_STATUS) {
            // A partner success is only recorded here. An agent success then completes the flow if
            // there is no partner or the partner has already succeeded. Any other event fails the
            // flow, such as the agent reporting first in a pair, or any event with isSet false.
            if (role == PARTNER.getId() && isSet) {
                partnerAiPending = true;
                return;
            }
            if (role == AGENT.getId() && isSet && (!partnerExists || partnerAiPending)) {
                LorvevelBaseMsg gestureInfo = new LorvevelBaseMsg();
                gestureInfo.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                gestureInfo.setMsgContent(aiIndex);
                msg = gestureInfo;
            } else {
                String errString = "Set AI setting then reload Nv failed.";
                logger2.d(tag, "error = " + "notifyReloadNv: " + errString);
                sendFail(runningFlow, errString);
                return;
            }
        } else {
            return;
        }

        // Reached only once a message has been built; updateResult dispatches it and starts the
        // next flow.
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        return;
    }

    /**
     * Answers a GET_GESTURE_STATUS flow from GestureStore.savedGestures, using the GESTURE param.
     * It applies the same role rule as onFlagEvent. An event from an accepted role with isGet
     * false fails the flow, while events from other roles lead to no action in every branch.
     */
    @Override
    public void onListChanged(byte role, boolean isGet, List<GestureInfo> gestures) {
        logger2.d(tag, "function = notifyGetKeyMap");
        if (runningFlow == null) {
            logger2.d(tag, "state = " + "mRunningFlow is null");
            return;
        }
        if (!(runningFlow != null && runningFlow.getType() == FlowType.GET_GESTURE_STATUS)) {
            return;
        }
        boolean roleOK = false;
        if (role == AGENT.getId() && !partnerExists ||
                role != AGENT.getId() && role == PARTNER.getId()) {
            roleOK = true;
        }
        if (roleOK && isGet) {
            // do nothing
        } else if (roleOK) {
            String error = "GetGestureInfo has wrong status: " + isGet;
            logger2.d(tag, "error = " + "notifyGetGestureInfo: " + error);
            sendFail(runningFlow, error);
            return;
        }

        int getGestureId = (int) runningFlow.getParams().get("GESTURE");

        List<GestureInfo> getGestureInfos = new ArrayList<>();
        // ALL returns the whole saved list as it stands, even when that list is empty.
        if (getGestureId == LorvevelGestureSettings.ALL) {
            if (roleOK) {
                logger2.d(tag, "state = " + "GetGestureInfo: return all gesture info: " + gestureListToString(GestureStore.savedGestures));
                LorvevelGestureMsg gestureInfo = new LorvevelGestureMsg(
                        toGestureSettings(GestureStore.savedGestures));
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, gestureInfo);
            }

        } else if (getGestureId == LorvevelGestureSettings.RIGHT_ALL || getGestureId == LorvevelGestureSettings.LEFT_ALL) {
            if (!roleOK) return;
            // The side comes from the ID's parity: RIGHT_ALL picks even IDs and LEFT_ALL picks odd
            // ones, so saved IDs 0, 1, 2 and 3 give 0 and 2 for RIGHT_ALL. Each match is copied
            // into a new GestureInfo with its gesture and action ID, and no match fails the flow.
            boolean isRight = getGestureId == LorvevelGestureSettings.RIGHT_ALL;
            for (GestureInfo g : GestureStore.savedGestures) {
                if (g.getGestureId() % 2 == (isRight?0:1)) {
                    GestureInfo getGestureInfo = new GestureInfo();
                    getGestureInfo.setGestureId(g.getGestureId());
                    getGestureInfo.setActionId(g.getActionId());
                    getGestureInfos.add(getGestureInfo);
                }
            }
            if (getGestureInfos.size() > 0) {
                logger2.d(tag, "state = " + "GetGestureInfo: total gesture info: " + gestureListToString(GestureStore.savedGestures));
                logger2.d(tag, "state = " + "GetGestureInfo: returned gesture info: " + gestureListToString(getGestureInfos));
                LorvevelGestureMsg gestureInfo = new LorvevelGestureMsg(toGestureSettings(getGestureInfos));
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, gestureInfo);
                return;
            }
            logger2.d(tag, "error = " + "notifyGetGestureInfo: " + "It can't get corresponding gesture action id.");
            sendFail(runningFlow, "It can't get corresponding gesture action id.");
        } else {
            if (!roleOK) return;
            // A single gesture ID returns only its first match in the saved list, as a copy; an ID
            // that is not present fails the flow.
            boolean found = false;
            for (GestureInfo g : GestureStore.savedGestures) {
                if (g.getGestureId() == getGestureId) {
                    GestureInfo getGesture = new GestureInfo();
                    getGesture.setGestureId(g.getGestureId());
                    getGesture.setActionId(g.getActionId());
                    getGestureInfos.add(getGesture);
                    found = true;
                    break;
                }
            }
            if (found) {
                logger2.d(tag, "state = " + "GetGestureInfo: total gesture info: " + gestureListToString(GestureStore.savedGestures));
                logger2.d(tag, "state = " + "GetGestureInfo: returned gesture info: " + gestureListToString(getGestureInfos));
                LorvevelGestureMsg gestureInfo = new LorvevelGestureMsg(
                        toGestureSettings(getGestureInfos));
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, gestureInfo);
                return;
            }
            logger2.d(tag, "error = " + "notifyGetGestureInfo: " + "It can't get corresponding gesture action id.");
            sendFail(runningFlow, "It can't get corresponding gesture action id.");
        }
    }

    /**
     * Only logs; it notes a missing running flow, and nothing else happens either way.
     */
    @Override
    public void onByteFlag(byte role, boolean isSet) {
        logger2.d(tag, "function = notifySetKeyMap");
        if (runningFlow == null) {
            logger2.d(tag, "state = " + "mRunningFlow is null");
        }
    }

    /**
     * Builds pendingGestures and queues the session setup stages; onFlagEvent commits the list
     * when the device confirms. ALL empties the pending list in place. With no partner, a side
     * reset aimed at the partner's side is cancelled, for example LEFT_ALL while the agent is on
     * the right.
     */
    @Override
    public void doResetGestureStatus(FlowRequest flow) {
        logger2.d(tag, "function = doResetGestureStatus-begin");
        int resetGestureId = (int) flow.getParams().get("RESET_GESTURE");
        if (resetGestureId == LorvevelGestureSettings.ALL) {
            GestureStore.pendingGestures.clear();
        } else {
            logger2.d(tag, "variable = mIsAgentRight: " + agentIsRight);

            if (!partnerExists && agentIsRight && resetGestureId == LorvevelGestureSettings.LEFT_ALL ||
                    !partnerExists && !agentIsRight && resetGestureId == LorvevelGestureSettings.RIGHT_ALL) {
                logger2.d(tag, "error = " + "flowObj: "
                        + "ResetGestureInfo to partner; but partner does not exist.");
                sendCancel(flow, "ResetGestureInfo to partner; but partner does not exist.");
                return;
            }
            // remove settings from gesture list & restore the rest.

            boolean isRight = resetGestureId == LorvevelGestureSettings.RIGHT_ALL;
            logger2.d(tag, "variable = " + "Reset gesture ID: " + resetGestureId);
            logger2.d(tag, "variable = " + "Got Before: gesture info: " + gestureListToString(GestureStore.savedGestures));

            // Entries of the reset side are dropped by the same parity rule as in onListChanged.
            // They go into a new list, so savedGestures is untouched until the commit: saved IDs
            // 0, 1, 2 and 3 with RIGHT_ALL leave 1 and 3. Only RIGHT_ALL sets isRight, so any
            // other value drops the odd IDs.
            List<GestureInfo> Gesture_Lists = new ArrayList<>();
            for (int i = 0; i < GestureStore.savedGestures.size(); i++) {
                if (!(GestureStore.savedGestures.get(i).getGestureId() % 2 == (isRight ? 0 : 1)))
                    Gesture_Lists.add(GestureStore.savedGestures.get(i));
            }
            GestureStore.pendingGestures = Gesture_Lists;

        }
        logger2.d(tag, "variable = " + "To set after Combined: gesture info: " + gestureListToString(GestureStore.pendingGestures));

        logger2.d(tag, "variable = mIsPartnerExisting: " + partnerExists);
        session.enqueueSetupStages(true, partnerExists);
        logger2.d(tag, "function = doResetGestureStatus-end");
    }

    /**
     * Stages the requested gestures merged with the saved ones and queues the session setup
     * stages; onFlagEvent commits them once the device confirms.
     */
    @Override
    public void doSetGestureStatus(FlowRequest flow) {
        logger2.d(tag, "function = doSetGestureStatus-begin");

        @SuppressWarnings("unchecked")
        List<LorvevelGestureSettings> gestures = (List<LorvevelGestureSettings>) flow.getParams().get("GESTURELIST");

        logger2.d(tag, "variable = " + "From API: gesture info: " + gestureListToString(toGestureInfos(gestures)));
        logger2.d(tag, "variable = " + "Got Before: gesture info: " + gestureListToString(GestureStore.savedGestures));

        GestureStore.pendingGestures = toGestureInfos(gestures);

        // With no partner, the staged list goes to isGestureListValid, and the flow is cancelled
        // if it fails that check.
        if (!partnerExists && !isGestureListValid(GestureStore.pendingGestures)) {
            logger2.d(tag, "error = " + "SetGestureStatus: " + "SetGestureInfo to partner; but partner does not exist.");
            sendCancel(flow, "SetGestureInfo to partner; but partner does not exist.");
            return;
        }

        // Each saved gesture whose ID is absent from the request is appended after the requested
        // ones. Example: saved ID 0 with action a and ID 1 with action b, plus a request of ID 1
        // with action c, give pending ID 1 with c, then ID 0 with a.
        for (int i = 0; i < GestureStore.savedGestures.size(); i++) {
            boolean gestureOld = true;
            for (int j = 0; j < gestures.size(); j++) {
                if (gestures.get(j).getGestureId() == GestureStore.savedGestures.get(i).getGestureId()) {
                    gestureOld = false;
                    break;
                }
            }
            if (gestureOld)
                GestureStore.pendingGestures.add(GestureStore.savedGestures.get(i));
        }
        logger2.d(tag, "variable = " + "To set after Combined: gesture info: " + gestureListToString(GestureStore.pendingGestures));

        logger2.d(tag, "variable = mIsPartnerExisting: " + partnerExists);
        session.enqueueSetupStages(true, partnerExists);
        logger2.d(tag, "function = doSetGestureStatus-end");
    }

    @Override
    public void onBoolean(boolean isAgentRight) {
        logger2.d(tag, "function = notifyAgentIsRight: " + isAgentRight);
        agentIsRight = isAgentRight;
        // Share mode and the LorvevelSdkManager flag are updated even when no flow is running. The device
        // channels below are only set while a flow runs.
        session.setShareMode(isAgentRight);

        // Mirrors the value into the manager's agentIsRight field.
        if (isAgentRight) // is AgentRight
        {
            getInstance().agentIsRight = true;
        } else // is PartnerRight
        {
            getInstance().agentIsRight = false;
        }
        if (runningFlow == null) {
            logger2.d(tag, "state = " + "mRunningFlow is null");
            return;
        }
        // When the agent is on the right, the agent gets STEREO_RIGHT and the partner STEREO_LEFT;
        // otherwise the reverse.
        if (isAgentRight) {
            agentDevice.setChannel(STEREO_RIGHT);
            partnerDevice.setChannel(STEREO_LEFT);
        } else {
            agentDevice.setChannel(STEREO_LEFT);
            partnerDevice.setChannel(STEREO_RIGHT);
        }
        return;
    }

    /**
     * Stores a firmware version and decides when to queue the role stages. Alone, the agent's
     * version queues the agent stages. In a pair, the agent's version is only stored, and the
     * partner's version then queues the agent stages before the partner stages. A partner version
     * that arrives with no partner present is only stored.
     */
    @Override
    public void onNamed(byte role, String version) {
        logger2.d(tag, "function = notifyFwVersion: role: "
                + role + "; version: " + version);
        if (runningFlow == null) {
            logger2.d(tag, "state = " + "mRunningFlow is null");
            return;
        }
        if (role == AGENT.getId()) {
            agentDevice.setFirmwareVer(version);
            if (!partnerExists)
                session.enqueueRoleStages(AGENT);
        } else {
            partnerDevice.setFirmwareVer(version);
            if (partnerExists) {
                session.enqueueRoleStages(AGENT);
                session.enqueueRoleStages(PARTNER);
            }
        }
    }

    /**
     * Turns a UI filter ordinal into the firmware filter number and stores both in ancSettings.
     * ANC1 to ANC4 give 1 to 4 and set the ANC gain to the step. PassThrough1 to 3 give 9 to 11,
     * and the hybrid ones give 5 to 7; both groups set the passthrough gain. Anything else gives 0
     * and keeps both gains. Example: PassThrough2 with step 0.5 returns 10 and sets the
     * passthrough gain to 0.5. filterIndex must be a valid ordinal, or values() indexing throws.
     */
    @Override
    protected int applyAncFilter(final int filterIndex, double aigainStep){

        double aiGain;
        double ambInGain;
        aiGain = ancSettings.getAncGain();
        ambInGain = ancSettings.getPassthruGain();
        int filterIndexFw;

        switch (UI_ANC_FILTER.values()[filterIndex]) {
            case ANC1:
                filterIndexFw = 1;
                aiGain = aigainStep;
                break;
            case ANC2:
                filterIndexFw = 2;
                aiGain = aigainStep;
                break;
            case ANC3:
                filterIndexFw = 3;
                aiGain = aigainStep;
                break;
            case ANC4:
                filterIndexFw = 4;
                aiGain = aigainStep;
                break;
            case PassThrough1:
                filterIndexFw = 9;
                ambInGain = aigainStep;
                break;
            case PassThrough2:
                filterIndexFw = 10;
                ambInGain = aigainStep;
                break;
            case PassThrough3:
                filterIndexFw = 11;
                ambInGain = aigainStep;
                break;
            case HybridPassThrough1:
                filterIndexFw = 5;
                ambInGain = aigainStep;
                break;
            case HybridPassThrough2:
                filterIndexFw = 6;
                ambInGain = aigainStep;
                break;
            case HybridPassThrough3:
                filterIndexFw = 7;
                ambInGain = aigainStep;
                break;

            default:
                filterIndexFw = 0;
                break;

        }

        // Both gains are written back even when unchanged, and the raw step and the UI index are
        // stored as well.
        ancSettings.setAncGain(aiGain);
        ancSettings.setPassthruGain(ambInGain);
        ancSettings.setAncPassthruFilter(filterIndexFw);
        ancSettings.setGain(aigainStep);
        ancSettings.setFilter(filterIndex);

        return filterIndexFw;
    }

    /**
     * Reverses applyAncFilter: it reads the stored firmware number and returns the matching UI
     * ordinal, so 10 gives PassThrough2's ordinal. An unknown number returns 0 directly.
     */
    @Override
    protected int getFilterOrdinal() {

       UI_ANC_FILTER filter;

        switch (ancSettings.getAncPassthruFilter()) {
            case 0:

                filter = UI_ANC_FILTER.OFF;
                break;
            case 1:

                filter = UI_ANC_FILTER.ANC1;
                break;
            case 2:

                filter = UI_ANC_FILTER.ANC2;
                break;
            case 3:

                filter = UI_ANC_FILTER.ANC3;
                break;
            case 4:

                filter = UI_ANC_FILTER.ANC4;
                break;
            case 9:

                filter = UI_ANC_FILTER.PassThrough1;
                break;
            case 10:

                filter = UI_ANC_FILTER.PassThrough2;
                break;
            case 11:

                filter = UI_ANC_FILTER.PassThrough3;
                break;
            case 5:

                filter = UI_ANC_FILTER.HybridPassThrough1;
                break;
            case 6:

                filter = UI_ANC_FILTER.HybridPassThrough2;
                break;
            case 7:

                filter = UI_ANC_FILTER.HybridPassThrough3;
                break;
            default:

                return 0;

        }

        return filter.ordinal();
    }


}
