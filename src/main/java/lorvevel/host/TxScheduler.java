/*
 * Sends byte payloads through a TxSender one at a time, choosing among high, middle and low
 * priority queues by weighted counters. submit queues an item and calls dispatchNext, which sends
 * at most one item. A high or middle item then stays in flight until cancelByLocker drops it, a
 * same-key high submit drops it, or a 20-second timer reports it to onTxTimeout. Low items are not
 * waited on. currentData, the counters and the timer are guarded by lock.
 */
package lorvevel.host;

import android.content.Context;

import com.lorvevel.liblogger.LorvevelLogger;

import tx.Priority;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TxScheduler {
    private final String tag = "LorvevelTxScheduler";

    // Debug
    protected LorvevelLogger logger = LorvevelLogger.getInstance();

    public interface TxData {
        String getLockerKey();

        Priority getPriority();

        byte[] getData();
    }

    public interface TxSender {
        void sendBytes(byte[] aData);

        void onTxTimeout(TxData aTxData);
    }

    private ConcurrentLinkedQueue<TxData> highQueue = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<TxData> middleQueue = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<TxData> lowQueue = new ConcurrentLinkedQueue<>();

    /**
     * In milliseconds, so an unanswered high or middle item holds up every queue for 20 seconds.
     */
    private final int timeoutMillis = 20 * 1000;
    /**
     * The item sent and still awaited; while it is non-null, dispatchNext sends nothing.
     */
    TxData currentData;
    Timer timeoutTimer;
    TxSender sender;

    /**
     * A counter restarts at its weight when its own queue is picked. When another queue is picked,
     * high gains 5 and middle or low gain 1, but only if that queue is non-empty.
     */
    final int highWeight = 10;
    final int middleWeight = 5;
    final int lowWeight = 1;

    private int highCounter = highWeight;
    private int middleCounter = middleWeight;
    private int lowCounter = lowWeight;

    Object lock = new Object();

    protected Context context;

    /**
     * Worked example with all three queues full, starting at 10/5/1: each high pick adds 1 to
     * middle and low, so six high items go out while middle climbs to 11. On the seventh pick 11
     * beats 10, so a middle item goes out, middle resets to 5 and high rises to 15.
     */
    private void dispatchNext() {
        synchronized (lock) {
            if (currentData != null) {
                logger.d(tag, "state = mCurrentTxData is not null");
                return;
            }

            // Try get one
            if ((!highQueue.isEmpty()) &&
                    (highCounter >= middleCounter) &&
                    (highCounter >= lowCounter)) {

                // High
                currentData = highQueue.poll();

                // <Do> adjust counters
                highCounter = highWeight;
                adjustMiddleCounter();
                adjustLowCounter();
            } else if ((!middleQueue.isEmpty()) &&
                    ((lowQueue.isEmpty()) || ((middleCounter >= highCounter) && (middleCounter >= lowCounter)))) {

                // Middle
                currentData = middleQueue.poll();

                // <Do> adjust counters
                adjustHighCounter();
                // Middle is also taken whenever the low queue is empty and high was not chosen,
                // even if middle's counter is the smallest.
                middleCounter = middleWeight;
                adjustLowCounter();
            } else if (!lowQueue.isEmpty()) {

                // Low
                currentData = lowQueue.poll();

                // <Do> adjust counters
                adjustHighCounter();
                adjustMiddleCounter();
                lowCounter = lowWeight;
            }

            // Dispatch
            if (currentData != null) {
                byte[] txData = currentData.getData();
                if (txData != null) {
                    sender.sendBytes(txData);

                    // High and middle items keep the slot until released or timed out; a low item
                    // is forgotten as soon as it is sent.
                    if (currentData.getPriority() != Priority.Low) {
                        startTimeout(timeoutMillis);
                    } else {
                        // Don't wait on low priority data
                        currentData = null;
                    }

                } else {
                    logger.d(tag, "state = txData is null");
                    currentData = null;
                }
            }

            // Still wait more data
            if (currentData == null) {
                // A new thread carries on instead of a direct call, so a run of low items does not
                // nest dispatchNext calls on one stack.
                if (!(highQueue.isEmpty() && middleQueue.isEmpty() && lowQueue.isEmpty())) {
                    new SchedulerThread().start();
                }
            }
        }
    }

    private void startTimeout(int aTimeoutMillis) {
        cancelTimeout();
        // A fresh Timer is made each time, because a cancelled Timer cannot schedule again.
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimeoutTask(), aTimeoutMillis);
    }

    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }

    void adjustHighCounter() {
        if (!highQueue.isEmpty()) {
            // Weight
            highCounter += 5;
        }
    }

    void adjustLowCounter() {
        if (!lowQueue.isEmpty()) {
            lowCounter++;
        }
    }

    void adjustMiddleCounter() {
        if (!middleQueue.isEmpty()) {
            middleCounter++;
        }
    }

    public TxScheduler(Context aContext, TxSender aSender) {
        this.context = aContext;
        this.sender = aSender;
    }

    /**
     * Returns the scheduler to its constructed state; queued and in-flight items are discarded
     * with no sender callback.
     */
    public void clear() {
        logger.d(tag, "function = clear()");

        synchronized (lock) {
            try {
                cancelTimeout();
                currentData = null;
                highQueue.clear();
                middleQueue.clear();
                lowQueue.clear();
                highCounter = highWeight;
                middleCounter = middleWeight;
                lowCounter = lowWeight;

            } catch (Exception e) {
                logger.e(e);
            }
        }
    }

    /**
     * Drops the data in flight if it belongs to the given locker key and goes on with the next.
     * 
     * @param aLockKey
     * @return true when the data in flight was dropped
     */
    public boolean cancelByLocker(String aLockKey) {
        synchronized (lock) {
            if (currentData == null) {
                logger.d(tag, "state = mCurrentTxData is null");
            } else {
                // Only the in-flight item is matched; queued items with the same locker key stay
                // queued.
                if (currentData.getLockerKey().equals(aLockKey)) {
                    cancelTimeout();
                    currentData = null;

                    // Continue the rest
                    dispatchNext();
                    return true;
                }
            }
        }
        return false;
    }

    public void submit(TxData aTxData) {

        switch (aTxData.getPriority()) {
            case High:
                highQueue.add(aTxData);

                // The new high item is already queued. Dropping a same-key item in flight skips
                // its timeout report and frees the slot, but the counters still decide whether
                // this new item goes next.
                synchronized (lock) {
                    // Drop the data in flight held by the same locker
                    if (currentData != null) {
                        if (currentData.getLockerKey().equals(aTxData.getLockerKey())) {
                            cancelTimeout();
                            currentData = null;
                        }
                    }
                }
                break;

            case Middle:
                middleQueue.add(aTxData);
                break;

            case Low:
                lowQueue.add(aTxData);
                break;
        }

        dispatchNext();
    }

    class SchedulerThread extends Thread {
        @Override
        public void run() {
            try {
                sleep(1);
            } catch (Exception e) {
                logger.e(e);
            }
            dispatchNext();
        }
    }

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            logger.d(tag, "state = TimeoutTask()");

            // The sender sees the timed-out item before the slot is cleared and the next item is
            // dispatched.
            sender.onTxTimeout(currentData);

            synchronized (lock) {
                currentData = null;
            }

            // Continue the rest
            dispatchNext();
        }
    }

    public void setLogger(LorvevelLogger logger) {
        this.logger = logger;
    }
}
