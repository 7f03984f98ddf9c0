/*
 * Runs command stages over an AbstractHost one at a time, for queries such as available
 * destination, device type, NVDM version and chip name. Each request method queues a stage and
 * calls startPollStageQueue, which starts the head stage only when no stage is current.
 * mHostDataListener hands a matching packet to the current stage and stops the response timer,
 * then retries, stops, or starts the next stage. RspTimeoutTask applies the same retry-or-stop
 * rules when no response arrives in time. mUnfairFlowLocker guards the stage fields, and
 * mUnfairTimerLocker guards the timer fields.
 */
package com.lorvevel.libcommon;

import com.lorvevel.libcommon.stage.CommonStageGetAvaDst;
import com.lorvevel.libcommon.stage.CommonStageGetDeviceType;
import com.lorvevel.libcommon.stage.CommonStageGetNvdmVersion;
import com.lorvevel.libcommon.stage.CommonStageReadChipName;
import com.lorvevel.libcommon.stage.ILorvevelCommonStage;
import com.lorvevel.libcommon.stage.ILorvevelStageMgr;
import com.lorvevel.liblogger.LorvevelLogger;

import app.fota.util.HexUtil;

import lorvevel.host.AbstractHost;
import lorvevel.host.HostDataListener;
import lorvevel.host.HostStateListener;
import lorvevel.host.TxScheduler;

import parser.ConfigKeys.MmiEventId;

import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import transport.Transport;

public class LorvevelCommonMgr implements ILorvevelStageMgr {
    /**
     * Must be set with setChipType before getDeviceType, which calls equalsIgnoreCase on it and
     * throws if it is still null.
     */
    private String mChipType;

    private static final String TAG = "LorvevelCommonMgr";
    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    LorvevelCommonListenerMgr gLorvevelCommonListenerMgr = LorvevelCommonListenerMgr.getInstance();

    private String mBdAddr;
    private Transport mLinkParam;
    AbstractHost mAbstractHost;
    /**
     * A concurrent queue, so the request methods can offer stages to it without holding the flow
     * lock.
     */
    protected Queue<ILorvevelCommonStage> mStagesQueue = new ConcurrentLinkedQueue<ILorvevelCommonStage>();
    /**
     * Null means idle, which is the only state in which startPollStageQueue starts the next stage.
     */
    private ILorvevelCommonStage mCurrentStage;
    /**
     * Response wait in milliseconds, read when startRspTimer schedules a task, so setRespTimeout
     * affects later timers only.
     */
    private int TIMEOUT_RACE_CMD_NOT_RSP = 1000;
    /**
     * Runs on the Timer thread when the wait passes before stopRspTimer cancels it.
     */
    class RspTimeoutTask extends TimerTask {

        @Override
        public void run() {
            gLogger.d(TAG, "RspTimeoutTask()");

            LorvevelCommonMgr.this.setRespTimeout(TIMEOUT_RACE_CMD_NOT_RSP);

            try{
                // Takes the flow lock at once if it is free, or else waits up to
                // TIMEOUT_FLOW_LOCKER (5000 ms). If the lock is still not held, the timeout is
                // dropped.
                if((mUnfairFlowLocker.tryLock()) || (mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS))){	//Extend lock time

                    // A task that is no longer the scheduled one belongs to a finished stage.
                    if (this != mTimeoutTaskForRspTimeout) {
                        return;
                    }

                    // The timer has run its single task, so its reference is cleared before the
                    // stage is examined.
                    mTimerForRspTimeout = null;

                    // With no current stage there is nothing to retry, so the schedule is
                    // cancelled and nothing is reported.
                    if (mCurrentStage == null) {
                        mAbstractHost.cancelSchedule("LorvevelCommon");
                        return;
                    }

                    String stageName = mCurrentStage.getSimpleName();
                    gLogger.d(TAG, stageName + ": RspTimeoutTask");
                    // When doRetry() returns true, the stage stays current and nothing else
                    // changes here.
                    if(mCurrentStage.doRetry() == false) {
                        renewStageQueue();
                        // Read before mCurrentStage is cleared, because the stage's flag chooses
                        // which callback fires.
                        boolean isStopWhenFail = mCurrentStage.isStopWhenFail();
                        mCurrentStage = null;
                        mAbstractHost.cancelSchedule("LorvevelCommon");

                        // The timeout is reported only if neither the stage nor the manager stops
                        // on failure. Otherwise listeners get onStopped with the stage name. In
                        // both cases the pending queue has already been emptied.
                        if(isStopWhenFail == false && mIsMgrStopWhenFail == false) {
                            gLogger.d(TAG, "gLorvevelCommonListenerMgr.onResponseTimeout()");
                            gLorvevelCommonListenerMgr.onResponseTimeout();
                        } else {
                            gLogger.d(TAG, "doRetry() return false, stop");
                            gLogger.d(TAG, "gLorvevelCommonListenerMgr.onStopped()");
                            gLorvevelCommonListenerMgr.onStopped(stageName);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                gLogger.e(ex);

            }
            finally
            {
                // Unlocks only if a tryLock above succeeded, so a lock wait that timed out does
                // not throw here.
                if (mUnfairFlowLocker.isHeldByCurrentThread())
                    mUnfairFlowLocker.unlock();
            }
        }
    }

    /**
     * Manager-wide stop-on-failure switch, checked together with each stage's own isStopWhenFail.
     */
    private boolean mIsMgrStopWhenFail = false;

    private final int TIMEOUT_FLOW_LOCKER = 5000;
    private final int TIMEOUT_TIMER_LOCKER = 3000;
    /**
     * Uses the default non-fair ReentrantLock policy and serializes the packet, timeout, init and
     * poll paths over mCurrentStage.
     */
    ReentrantLock mUnfairFlowLocker = new ReentrantLock();
    /**
     * Reentrant, so startRspTimer can call stopRspTimer while it already holds this lock.
     */
    ReentrantLock mUnfairTimerLocker = new ReentrantLock();

    private HostDataListener mHostDataListener = new HostDataListener(){
        @Override
        public boolean onHostPacketReceived(byte[] data) {
            try{
                // If the flow lock can't be taken within 5000 ms, the packet is reported as
                // handled (true) without any stage seeing it.
                if((mUnfairFlowLocker.tryLock()) || (mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS))){

                    // The ID comes from bytes 5 and 4 and the type from byte 1, so data needs at
                    // least six bytes. A shorter array throws, and the catch below handles it.
                    int raceId = HexUtil.bytesToUnsignedShort(data[5], data[4]);
                    byte raceType = data[1];

                    // Returning false in these checks leaves the packet unclaimed by this
                    // listener.
                    if (mCurrentStage == null)
                        return false;
                    if (!mCurrentStage.isWaitingResp()) {
                        gLogger.d(TAG, "mIsWaitingResp == false");
                        return false;
                    }
                    gLogger.d(TAG, "packet: " + HexUtil.toHexString(data));
                    if(!mCurrentStage.isExpectedResp(raceId, raceType, data))
                    {
                        gLogger.d(TAG, "not the expected race ID or Type");
                        return false;
                    }
                    // Stopping the timer first also nulls mTimeoutTaskForRspTimeout. A timeout
                    // already blocked on the flow lock then exits at its identity check instead of
                    // retrying the stage.
                    stopRspTimer();

                    mCurrentStage.handleResp(raceId, data, raceType);

                    // Success notifies listeners and falls through to start the next stage.
                    if (mCurrentStage.isRespStatusSuccess()) {
                        gLorvevelCommonListenerMgr.notifyAppListenersSuccess(mCurrentStage.getSimpleName());
                    } else {
                        // A retrying stage stays current and the queue is not advanced.
                        if (mCurrentStage.doRetry()) {
                            return true;
                        }
                        // Stopping drops the current stage and the rest of the queue, then reports
                        // onStopped with the failed stage's name.
                        if (mIsMgrStopWhenFail || mCurrentStage.isStopWhenFail() ) {
                            gLogger.d(TAG, "stop when fail");
                            String stageName = mCurrentStage.getSimpleName();
                            mCurrentStage = null;
                            renewStageQueue();
                            gLorvevelCommonListenerMgr.onStopped(stageName);
                            mAbstractHost.cancelSchedule("LorvevelCommon");
                            return true;
                        }
                    }

                    // Reached on success, or on a failure without stop-on-fail. For example, with
                    // queue [A, B], if A fails, can't retry and no stop flag is set, B starts and
                    // no failure callback is sent for A.
                    mCurrentStage = mStagesQueue.poll(); // It might be null.
                    if (mCurrentStage != null) {
                        gLogger.d(TAG, "mCurrentStage = " + mCurrentStage.getSimpleName());
                        mCurrentStage.start();
                    }
                    else {
                        gLogger.d(TAG, "mCurrentStage == null");
                        // The queue is drained, so the host's "LorvevelCommon" schedule is
                        // cancelled.
                        mAbstractHost.cancelSchedule("LorvevelCommon");
                    }
                    return true;
                }
                else
                {
                    return true;
                }
            }catch (Exception ex) {
                // Catches any running exception
                gLogger.e(ex);
                // Any exception, including one from a short packet, is logged and the packet
                // counts as handled.
                return true;
            }
            finally
            {
                if (mUnfairFlowLocker.isHeldByCurrentThread())
                    mUnfairFlowLocker.unlock();
            }
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.TxData arg0) {

        }
    };

    private HostStateListener mHostStateListener = new HostStateListener(){

        @Override
        public void onHostConnected() {

        }

        @Override
        public void onHostDisconnected() {
            gLogger.d(TAG, "onHostDisconnected reopen flag: " + mAbstractHost.isEnabled());
            // Cancels the pending timeout but keeps the current stage and queue. The host is
            // reopened only while it is still enabled.
            stopRspTimer();
            if(mAbstractHost.isEnabled()) {
                mAbstractHost.reopen2();
            }
        }

        @Override
        public void onHostError(int errorCode) {

        }

        @Override
        public void onHostInitialized() {
            // After the parser is set, any queued and current stages are dropped under the flow
            // lock, so work after initialization starts from an empty queue.
            mAbstractHost.setParser(MmiEventId.H4);

            //clear stage
            try{
                if((mUnfairFlowLocker.tryLock()) || (mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS))){
                    mStagesQueue.clear();
                    mCurrentStage = null;
                }
            }catch(Exception ex1)
            {
                //do nothing
            }
            finally
            {
                if (mUnfairFlowLocker.isHeldByCurrentThread())
                    mUnfairFlowLocker.unlock();
            }
        }

        @Override
        public void onHostWaitingConnectable() {

        }
    };

    /**
     * Registers the given listener under TAG and hooks both host listeners under TAG. abstractHost
     * must not be null.
     */
    public LorvevelCommonMgr(String bdAddr, AbstractHost abstractHost, LorvevelCommonListener listener, Transport linkParam)
    {
        mBdAddr = bdAddr;

        gLorvevelCommonListenerMgr.addListener(TAG, listener);

        mAbstractHost = abstractHost;
        abstractHost.registerCommandListener(TAG, mHostStateListener);
        mAbstractHost.registerHostListener(TAG, mHostDataListener);
        mLinkParam = linkParam;
    }
    /**
     * Same wiring without an app listener; one can be attached later with addListener.
     */
    public LorvevelCommonMgr(String bdAddr, AbstractHost abstractHost, Transport linkParam)
    {
        mBdAddr = bdAddr;

        mAbstractHost = abstractHost;
        abstractHost.registerCommandListener(TAG, mHostStateListener);
        mAbstractHost.registerHostListener(TAG, mHostDataListener);
        mLinkParam = linkParam;
    }
    public void addListener(String key, LorvevelCommonListener listener) {
        gLorvevelCommonListenerMgr.addListener(key, listener);
    }

    /**
     * Stops the timer before unhooking the host listeners, so no timeout fires against a detached
     * host. Then it clears the listener manager.
     */
    public void destroy() {
        gLogger.d(TAG, "destroy()");
        stopRspTimer();

        if (mAbstractHost != null) {
            mAbstractHost.cancelSchedule("LorvevelCommon");
            mAbstractHost.unregisterCommandListener(TAG);
            mAbstractHost.unregisterHostListener(TAG);
        }

        gLorvevelCommonListenerMgr.clearListener();

    }

    public void getAvailableDstID() {
        gLogger.d(TAG, "getAvailableDstID()");
        mStagesQueue.offer(new CommonStageGetAvaDst(this));
        startPollStageQueue();
    }

    public void getDeviceType() {
        gLogger.d(TAG, "getDeviceType()");
        // these chip families use a different command ID for the device type query
        if (mChipType.equalsIgnoreCase("AB158x") ||
                mChipType.equalsIgnoreCase("AB1568_V3") ||
                mChipType.equalsIgnoreCase("AB1565_DUAL_V3") ||
                mChipType.equalsIgnoreCase("AB1568_DUAL_V3") ||
                mChipType.equalsIgnoreCase("AB158x_DUAL")) {
            // Both branches pass a 16-bit command ID. (short) -3408 has the same bits as the
            // unsigned value 62128.
            mStagesQueue.offer(new CommonStageGetDeviceType(this, (short) 6205));
        }else{
            mStagesQueue.offer(new CommonStageGetDeviceType(this, (short) -3408));
        }
        startPollStageQueue();
    }

    public AbstractHost getHost() {
        return mAbstractHost;
    }

    public Transport getLinkParam() {
        return mLinkParam;
    }

    public void getNvdmVersion() {
        gLogger.d(TAG, "getNvdmVersion()");
        mStagesQueue.offer(new CommonStageGetNvdmVersion(this));
        startPollStageQueue();
    }

    public void readChipName() {
        gLogger.d(TAG, "readChipName()");
        mStagesQueue.offer(new CommonStageReadChipName(this));
        startPollStageQueue();
    }

    public void removeListener(String key) {
        gLorvevelCommonListenerMgr.removeListener(key);
    }

    /**
     * Empties only the pending stages. mCurrentStage is left for the caller to clear.
     */
    public synchronized void renewStageQueue() {
        if (mStagesQueue != null) {
            mStagesQueue.clear();
        }
    }

    public void setChipType(String chipType) {
        mChipType = chipType;
    }

    public void setMgrStopWhenFail(boolean isStopWhenFail) {
        mIsMgrStopWhenFail = isStopWhenFail;
    }

    public void setRespTimeout(int timeout) {
        TIMEOUT_RACE_CMD_NOT_RSP = timeout;
    }

    /**
     * Starts the head stage only when idle, so a call made while a stage is current just queues
     * behind it. After that, each matching response polls the next stage from the packet listener.
     */
    public synchronized void startPollStageQueue() {
        gLogger.d(TAG, "startPollStageQueue");
        try{
            if((mUnfairFlowLocker.tryLock()) || (mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS))){
                if (mCurrentStage == null) {
                    mCurrentStage = mStagesQueue.poll();
                    mCurrentStage.start();
                }
                else
                    gLogger.d(TAG, "mCurrentStage is " + mCurrentStage.getSimpleName());

            }
            else
            {
                // Do nothing.
            }
        }catch (Exception ex1)
        {
            gLogger.e(ex1);
        }finally
        {
            if (mUnfairFlowLocker.isHeldByCurrentThread())
                mUnfairFlowLocker.unlock();
        }
    }

    /**
     * Replaces any running timer with a new Timer and task scheduled TIMEOUT_RACE_CMD_NOT_RSP ms
     * ahead. This class never calls it, so no response timeout is armed unless some caller does.
     */
    public void startRspTimer() {
        try{
            if((mUnfairTimerLocker.tryLock()) || (mUnfairTimerLocker.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS))){
                stopRspTimer();	//Aviod duplicated "new Timer()"
                mTimerForRspTimeout = new Timer();
                mTimeoutTaskForRspTimeout = new RspTimeoutTask();
                mTimerForRspTimeout.schedule(mTimeoutTaskForRspTimeout, TIMEOUT_RACE_CMD_NOT_RSP);
            }
            else
            {
                //do nothing
            }
        }
        catch(Exception ex)
        {
            gLogger.e(ex);
        }
        finally
        {
            mUnfairTimerLocker.unlock();
        }
    }

    /**
     * Cancelling the Timer ends its thread, and nulling the task lets a task that already fired
     * see that it is stale.
     */
    public void stopRspTimer() {
        try{
            if((mUnfairTimerLocker.tryLock()) || (mUnfairTimerLocker.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS))){

                if (mTimerForRspTimeout != null) {
                    mTimerForRspTimeout.cancel();
                    mTimerForRspTimeout = null;
                }

                if(null != mTimeoutTaskForRspTimeout)
                {
                    mTimeoutTaskForRspTimeout.cancel();
                    mTimeoutTaskForRspTimeout = null;
                }
            }
            else
            {
                //do nothing
            }
        }
        catch(Exception ex)
        {
            gLogger.e(ex);
        }
        finally
        {
            mUnfairTimerLocker.unlock();
        }
    }

    /**
     * Changed under mUnfairTimerLocker, except where RspTimeoutTask nulls the timer while holding
     * the flow lock.
     */
    private Timer mTimerForRspTimeout;
    private TimerTask mTimeoutTaskForRspTimeout;
}
