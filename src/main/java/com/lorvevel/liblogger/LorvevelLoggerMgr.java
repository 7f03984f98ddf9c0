package com.lorvevel.liblogger;

import com.lorvevel.liblogger.printer.IPrinter;

import java.util.Collection;
import java.util.HashMap;

/**
 * Lorvevel Logger Manager
 * In order to support parallel log output function, manager can help you manage different instance of Logger
 */
public class LorvevelLoggerMgr {

    static final String TAG = "LorvevelLoggerMgr";

    /*Singleton instance*/
    private static LorvevelLoggerMgr gSingletonInstance = new LorvevelLoggerMgr();

    /**
     * Maps a caller-chosen key to its own logger, so each key writes through its own queue, thread
     * and printers.
     */
    HashMap<String, LorvevelLogger> mBdaLoggerMap = new HashMap<String, LorvevelLogger>();

    /**
     * Destroy all created logging instance
     * Releasing all resources allocated by this object
     */
    public void destroy() {
        synchronized (mBdaLoggerMap) {
            Collection<LorvevelLogger> loggers = mBdaLoggerMap.values();

            for(LorvevelLogger logger: loggers){
                logger.destroy();
            }

            mBdaLoggerMap.clear();
        }
    }


    /**
     * Get logging instance by specific name
     *
     * @return instance
     */
    public LorvevelLogger getLogger(String Key){
        synchronized (mBdaLoggerMap) {
            // An unknown key falls back to the shared LorvevelLogger singleton, not to a new logger.
            if(mBdaLoggerMap.containsKey(Key)) {
                return mBdaLoggerMap.get(Key);
            }
            else{
                return LorvevelLogger.getInstance();
            }
        }
    }

    /**
     * Get logging instance by specific name
     *
     * @return instance
     */
    public LorvevelLogger getLogger(String Key, IPrinter printer){
        LorvevelLogger logger;

        synchronized (mBdaLoggerMap) {
            if(mBdaLoggerMap.containsKey(Key)) {
                logger = mBdaLoggerMap.get(Key);
            }
            else{
                // Loggers are created lazily on first request with a printer, and later calls with
                // the same key add printers to the same logger.
                logger =new LorvevelLogger();
                mBdaLoggerMap.put(Key, logger);
            }
        }

        // Called outside the map lock; addPrinter has its own locking, and a printer whose name is
        // already there is ignored.
        logger.addPrinter(printer);

        return logger;
    }

    /**
     * Remove logger by key
     */
    public void removeLogger(String Key){

        synchronized (mBdaLoggerMap) {
            if(mBdaLoggerMap.containsKey(Key)) {
                // destroy may block for up to about 110 ms per printer while it waits for the
                // queue to drain, and the map lock is held for that whole time.
                mBdaLoggerMap.get(Key).destroy();
                mBdaLoggerMap.remove(Key);
            }
        }
    }

    /**
     * Use private constructor to prevent extra instance being created
     */
    private LorvevelLoggerMgr(){}

    /**
     * Get debugger instance (Singleton)
     *
     * @return instance
     */
    public static LorvevelLoggerMgr getInstance(){
        return gSingletonInstance;
    }

}
