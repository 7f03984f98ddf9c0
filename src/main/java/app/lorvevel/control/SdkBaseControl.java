/*
 * Shared base for device controls. It keeps one static listener list for every subclass and fans
 * status events out to it, while subclasses implement executeFlow; when executeFlow returns false,
 * the manager moves on to the next queued request. Registration and notification all synchronize
 * on that list.
 */
package app.lorvevel.control;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelBaseControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.util.LinkedList;

public abstract class SdkBaseControl implements LorvevelBaseControl {
    String logTag = "SDKBaseControl";
    LorvevelLogger logger = LorvevelLogger.getInstance();

    abstract boolean executeFlow(FlowRequest flowRequest);

    /**
     * Static, so a listener registered through any control also receives events raised by every
     * other control.
     */
    protected static LinkedList<LorvevelDeviceListener> globalListeners = new LinkedList<>();

    public void notifyGlobalChanged(LorvevelStatusCode code, LorvevelBaseMsg msg) {
        logger.d(logTag, "function = onGlobalChanged");
        synchronized (globalListeners) {
            logger.d(logTag, "variable = code: " + code.getDescription());
            if (msg != null) {
                logger.d(logTag, "variable = msg: " + msg.getMsgID().getCmdName());
                logger.d(logTag, "variable = isPush: " + msg.isPush());
            }
            // Iterates over a copy, so a listener that registers or unregisters inside its
            // callback does not disturb the loop; other threads wait until all callbacks return.
            // code must be non-null because its description is logged first, while msg may be
            // null.
            for (LorvevelDeviceListener listener : new LinkedList<>(globalListeners)) {
                listener.onChanged(code, msg);
            }
        }
    }

    public void notifyGlobalRead(LorvevelStatusCode code, LorvevelBaseMsg msg) {
        logger.d(logTag, "function = onGlobalRead");
        synchronized (globalListeners) {
            logger.d(logTag, "variable = code: " + code.getDescription());
            if (msg != null) {
                logger.d(logTag, "variable = msg: " + msg.getMsgID().getCmdName());
            }
            for (LorvevelDeviceListener listener : new LinkedList<>(globalListeners)) {
                listener.onRead(code, msg);
            }
        }
    }

    @Override
    public void registerGlobalListener(LorvevelDeviceListener deviceListener) {
        logger.d(logTag, "function = registerGlobalListener");
        synchronized (globalListeners) {
            // Duplicates, judged by equals, are skipped, so a listener is notified once and one
            // unregister removes it.
            if (!globalListeners.contains(deviceListener)) {
                logger.d(logTag, "state = gDeviceListenerList.add()");
                globalListeners.add(deviceListener);
                logger.d(logTag, "variable = gDeviceListenerList size: " + globalListeners.size());
            }
        }
    }

    @Override
    public void unregisterGlobalListener(LorvevelDeviceListener deviceListener) {
        logger.d(logTag, "function = unregisterGlobalListener");
        synchronized (globalListeners) {
            if (globalListeners.contains(deviceListener)) {
                logger.d(logTag, "state = gDeviceListenerList.remove()");
                globalListeners.remove(deviceListener);
                logger.d(logTag, "variable = gDeviceListenerList size: " + globalListeners.size());
            }
        }
    }
}
