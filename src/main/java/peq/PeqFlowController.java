/*
 * Keeps one process-wide set of PEQ listeners, keyed by tag, and passes each flow event to all of
 * them. Every dispatch method, as well as addListener and release, locks the controller's monitor,
 * so registration changes never interleave with a dispatch in progress. Each listener is called on
 * the thread that reports the event.
 */
package peq;

import com.lorvevel.liblogger.LorvevelLogger;

import peqdata.PeqBandList;
import peqdata.PeqUiExtData;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PeqFlowController {
    LorvevelLogger logger = LorvevelLogger.getInstance();

    private ConcurrentHashMap<String, PeqFlowListener> listeners;

    /**
     * Guards the lazy creation in getInstance, so concurrent first calls build only one
     * controller.
     */
    private static Object LOCK = new Object();

    private static PeqFlowController instance;

    private PeqFlowController(){
        listeners = new ConcurrentHashMap();
    }

    public static PeqFlowController getInstance() {
        synchronized (LOCK) {
            // Created on first use. Later calls still take LOCK but return the same object.
            if (instance == null) {
                instance = new PeqFlowController();
            }
        }
        return instance;
    }

    /**
     * *********************************************************************
     * Listener Manager
     * *********************************************************************
     **/
    public void notifyCompleted(PeqManager.PeqStage stage) {
        // Callbacks run while this monitor is held, so addListener and release on other
        // threads wait until dispatch ends, and a slow listener stalls them. Call order follows
        // map iteration, not registration order.
        synchronized (this) {
            Iterator iterator = listeners.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, PeqFlowListener> entry = (Map.Entry<String, PeqFlowListener>) iterator.next();
                PeqFlowListener listener = entry.getValue();
                listener.onActionCompleted(stage);
            }
        }
    }

    /**
     * Same dispatch as notifyCompleted, but calls onActionError for the stage.
     */
    public void notifyFailed(PeqManager.PeqStage stage) {
        synchronized (this) {
            Iterator iterator = listeners.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, PeqFlowListener> entry = (Map.Entry<String, PeqFlowListener>) iterator.next();
                PeqFlowListener listener = entry.getValue();
                listener.onActionError(stage);
            }
        }
    }

    /**
     * Calls onLoadBackupPeqSubContent on each listener; unlike the other loaders it passes no
     * data.
     */
    public void onBackupSubsetLoaded() {
        synchronized (this) {
            Iterator iterator = listeners.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, PeqFlowListener> entry = (Map.Entry<String, PeqFlowListener>) iterator.next();
                PeqFlowListener listener = entry.getValue();
                listener.onLoadBackupPeqSubContent();
            }
        }
    }

    /**
     * Passes the same PeqBandList object to every listener, so a listener that changes it affects
     * the listeners called after it.
     */
    public void onUiDataLoaded(PeqBandList data) {
        synchronized (this) {
            Iterator iterator = listeners.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, PeqFlowListener> entry = (Map.Entry<String, PeqFlowListener>) iterator.next();
                PeqFlowListener listener = entry.getValue();
                listener.onLoadPeqUiData(data);
            }
        }
    }

    /**
     * Hands one PeqUiExtData object to each listener in turn, as onUiDataLoaded does.
     */
    public void onUiExtDataLoaded(PeqUiExtData data) {
        synchronized (this) {
            Iterator iterator = listeners.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, PeqFlowListener> entry = (Map.Entry<String, PeqFlowListener>) iterator.next();
                PeqFlowListener listener = entry.getValue();
                listener.onLoadPeqUiExtData(data);
            }
        }
    }

    /**
     * Delivers the same message string to each listener's onResponseTimeout.
     */
    public void notifyTimeout(String msg) {
        synchronized (this) {
            Iterator iterator = listeners.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, PeqFlowListener> entry = (Map.Entry<String, PeqFlowListener>) iterator.next();
                if(entry != null)
                    entry.getValue().onResponseTimeout(msg);
            }
        }
    }

    /**
     * Ignores a null tag or a null listener; otherwise it logs the tag and stores the listener
     * under it.
     */
    public void addListener(String tag, PeqFlowListener listener) {
        synchronized (this) {
            if (tag != null && listener != null && !listeners.contains(tag)) {
                logger.d("LorvevelPeqListenerMgr", "addListener: tag = " + tag);
                listeners.put(tag, listener);
            }
        }
    }

    /**
     * Drops every listener, so events sent afterwards reach no one until addListener is called
     * again. The first log line is written before the monitor is taken, so it may appear while a
     * dispatch is still running.
     */
    public void release() {
        logger.d("LorvevelPeqListenerMgr","clearListener");
        synchronized (this) {
            listeners.clear();
            logger.d("LorvevelPeqListenerMgr","cleared");
        }
    }
}
