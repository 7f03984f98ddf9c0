package com.lorvevel.liblogger;

import android.os.SystemClock;
import android.util.Log;

import com.lorvevel.liblogger.printer.IPrinter;

import app.fota.util.HexUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 *  Lorvevel Logger
 *
 *  <p>
 *  <p>This is an universal logger API, it provides following utilities
 *  <p><ul>
 *      <li> Log level filters
 *      <li> Thread safe logging
 *      <li> Support registering log printer
 *      <li> Support exporting log to file
 *  </ul>
 *
 */
public class LorvevelLogger {
    static final String TAG = "LorvevelLogger";

    /** Set log level to off, forbid any log*/
    public static final int LOG_OFF = 6;
    /** Set log level to error, the library won't output any debug, info, warning, verbose log*/
    public static final int LOG_LEVEL_E = 5;
    /** Set log level to warning, the library won't output any debug, info, verbose, log*/
    public static final int LOG_LEVEL_W = 4;
    /** Set log level to info, the library won't output any debug, verbose, log*/
    public static final int LOG_LEVEL_I = 3;
    /** Set log level to debug, the library won't output any verbose, log*/
    public static final int LOG_LEVEL_D = 2;
    /** Set log level to verbose, most verbose logging*/
    public static final int LOG_LEVEL_V = 1;



    /*Singleton instance*/
    private static LorvevelLogger gSingletonInstance = new LorvevelLogger();

    private volatile boolean mIsRunning = false;
    /**
     * Levels are compared as "message level >= mLogLevel", so only messages at this level or above
     * pass; the default lets only error logs through, and LOG_OFF (6) is above every level so
     * nothing passes.
     */
    private int mLogLevel = LOG_LEVEL_E;
    private ArrayList<IPrinter> mPrinterList = new ArrayList<IPrinter>();
    /**
     * Producers add from any thread and only PrintThread removes, so a lock-free concurrent queue
     * is used instead of mPrinterList's lock.
     */
    private ConcurrentLinkedQueue<LogInfo> mLogQueue = new ConcurrentLinkedQueue<>();
    /**
     * When true, leveled logs are queued as STRUCTED_LOG entries, which FilePrinter writes with
     * time, level and tag fields; when false they are queued as TEXT.
     */
    private boolean mIsNewFormat = true;
    /**
     * Serialises addPrinter, removePrinter and destroy, so the duplicate-name check and the add or
     * remove happen as one step.
     */
    private Object mFlowLock = new Object();

    private PrintThread mPrintThread;

    /**
     * Log and append data to queue
     */
    public void addLogToQueue(int EventType, String tag, String Text){
        // With no printer registered, nothing is queued, so entries cannot pile up in the queue
        // with no thread draining them.
        if(mPrinterList.isEmpty()){
            return;
        }

        if(mIsNewFormat) {
            mLogQueue.add(new LogInfo(EventType, tag, Text, mIsNewFormat));
        }
        else {
            mLogQueue.add(new LogInfo(EventType, tag, Text));
        }
    }

    /**
     * Log and append data to queue
     */
    public void addLogToQueue(String PrinterName, String tag, String Text){
        if(mPrinterList.isEmpty()){
            return;
        }

        mLogQueue.add(new LogInfo(PrinterName, tag, Text));
    }

    /**
     * Log and append data to queue
     */
    public void addLogToQueue(String PrinterName, String tag, byte[] Data){
        if(mPrinterList.isEmpty()){
            return;
        }

        mLogQueue.add(new LogInfo(PrinterName, tag, Data));
    }

    /**
     * Add Printer to log library
     * User can add multiple printer to library to handle log out stream
     */
    public void addPrinter(IPrinter Printer){
        String printerName = Printer.getPrinterName();

        synchronized (mFlowLock) {
            for(IPrinter mPrinter:mPrinterList) {
                // Printer names are unique per logger; a second printer with the same name is
                // ignored, and the first one stays registered.
                if(Objects.equals(mPrinter.getPrinterName(), printerName)){
                    Log.d(TAG, "addPrinter: " + printerName + " is existed");
                    return;
                }
            }

            synchronized (mPrinterList){
                // The first printer starts the print thread, and startThread clears the queue, so
                // entries queued before this point are dropped.
                if(mPrinterList.isEmpty()){
                    startThread();
                }

                mPrinterList.add(Printer);
            }
        }
    }

    /**
     * Clear current unhandled log data
     */
    public void clearLog(){
        mLogQueue.clear();
    }

    /**
     * Add debug level log
     */
    public void d(String tag, String message){
        if(LOG_LEVEL_D>=mLogLevel){
            Log.d(tag, message);
            addLogToQueue(LOG_LEVEL_D, tag, message);
        }
    }

    /**
     * Add debug level log
     */
    public void d(String tag, byte[] bytes){
        if(LOG_LEVEL_D>=mLogLevel){
            d(tag,HexUtil.toHexString(bytes));
        }
    }


    /**
     * Destroy current logger
     * Release all resources allocated by this object
     *
     */
    void destroy() {
        synchronized (mFlowLock) {
            for(IPrinter mPrinter:new ArrayList<IPrinter>(mPrinterList)) {
                int retryCnt = 0;
                // Waits at most about 11 x 10 ms for the print thread to drain the queue; whatever
                // is left after that is discarded by clearLog below.
                while(false == mLogQueue.isEmpty()){
                    SystemClock.sleep(10);
                    retryCnt++;
                    if(retryCnt>10){
                        break;
                    }
                }

                synchronized (mPrinterList) {
                    mPrinter.destroy();
                    mPrinterList.remove(mPrinter);
                }
            }
        }

        clearLog();
        // The print thread checks mIsRunning only once per entry or per 1 ms idle wait, so it can
        // keep running briefly after this returns.
        stopThread();
    }

    /**
     * Add error log from Exception
     */
    public void e(Exception e){
        if(LOG_LEVEL_E>=mLogLevel){
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            // The full stack trace goes out as one error entry under the fixed tag
            // "Lorvevel-Exception".
            e("Lorvevel-Exception", sw.toString());
        }
    }

    /**
     * Add error level log
     */
    public void e(String tag, String message){
        if(LOG_LEVEL_E>=mLogLevel){
            Log.e(tag, message);
            addLogToQueue(LOG_LEVEL_E, tag, message);
        }
    }

    /**
     * Add error level log from hex data
     */
    public void e(String tag, byte[] bytes){
        if(LOG_LEVEL_E>=mLogLevel){
            e(tag,HexUtil.toHexString(bytes));
        }
    }

    /**
     * Add information level log
     */
    public void i(String tag, String message){
        if(LOG_LEVEL_I>=mLogLevel){
            Log.i(tag, message);
            addLogToQueue(LOG_LEVEL_I, tag, message);
        }
    }

    /**
     * Add information level log from hex data
     */
    public void i(String tag, byte[] bytes){
        if(LOG_LEVEL_I>=mLogLevel){
            i(tag,HexUtil.toHexString(bytes));
        }
    }

    /**
     * Add raw log directly
     */
    public void raw(String PrinterName, String tag, String Text) {
        addLogToQueue(PrinterName, tag, Text);
    }

    public void raw(String PrinterName, String tag, byte[] data) {
        addLogToQueue(PrinterName, tag, data);
    }

    /**
     * Remove Printer from log library
     */
    public void removePrinter(String PrinterName){
        synchronized (mFlowLock) {
            // Printers are matched by name; an unknown name is ignored. The loop exits right after
            // removing, so the list is never changed while it is still being iterated.
            for(IPrinter printer:mPrinterList) {
                if(!printer.getPrinterName().equals(PrinterName)){
                    continue;
                }

                int retryCnt = 0;
                // Gives the print thread up to about 110 ms to hand pending entries to this
                // printer before it is destroyed.
                while(false == mLogQueue.isEmpty()) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        e(e);
                    }

                    retryCnt++;
                    if(retryCnt>10){
                        break;
                    }
                }

                synchronized (mPrinterList) {
                    printer.destroy();
                    mPrinterList.remove(printer);

                    Log.d(TAG, "removePrinter: " + PrinterName);

                    //Stop thread if no printer left
                    if(mPrinterList.isEmpty()) {
                        stopThread();
                    }
                }
                break;
            }
        }
    }

    /**
     * Set log level
     * To change log level, please referring to following log const
     * 1. {@link #LOG_LEVEL_D, debug level}
     * 2. {@link #LOG_LEVEL_V, verbose level}
     * 3. {@link #LOG_LEVEL_I, info level}
     * 4. {@link #LOG_LEVEL_W, warning level}
     * 5. {@link #LOG_LEVEL_E, error level}
     * 6. {@link #LOG_OFF, disable all logging}
     */
    public void setLogLevel(int level){
        mLogLevel = level;
    }

    /**
     * Init logging thread
     *
     */
    void startThread(){
        // An old thread gets up to 1 s to exit before a new one starts, so two threads do not
        // drain the same queue at once.
        try{
            if(null != mPrintThread) {
                mIsRunning = false;
                mPrintThread.join(1000);
            }

            clearLog();

            mIsRunning = true;
            mPrintThread = new PrintThread();
            mPrintThread.start();
        }catch(Exception e){
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Log.e("Lorvevel-Exception", sw.toString());
        }
    }

    /**
     * Stop logging thread
     *
     */
    void stopThread(){
        mIsRunning = false;
    }

    /**
     * Append warning level log
     */
    public void w(String tag, String message){
        if(LOG_LEVEL_W>=mLogLevel){
            Log.w(tag, message);
            addLogToQueue(LOG_LEVEL_W, tag, message);
        }
    }

    /**
     * Append warning level log
     */
    public void w(String tag, byte[] bytes){
        if(LOG_LEVEL_W>=mLogLevel){
            w(tag,HexUtil.toHexString(bytes));
        }
    }

    /**
     * Support new log format including time stamp, log level, tag, message
     */
    public void switchTextLogFormat(boolean isNewFormat) {
        mIsNewFormat = isNewFormat;
    }

    /**
     * Append verbose level log
     */
    public void v(String tag,String message){
        if(LOG_LEVEL_V>=mLogLevel){
            Log.v(tag, message);
            addLogToQueue(LOG_LEVEL_V, tag, message);
        }
    }

    /**
     * Append verbose level log from hex data
     */
    public void v(String tag, byte[] bytes){
        if(LOG_LEVEL_V>=mLogLevel){
            v(tag,HexUtil.toHexString(bytes));
        }
    }

    /**
     * Package-private constructor, instances are created by the singleton and by LorvevelLoggerMgr
     */
    LorvevelLogger(){}

    /**
     * Get debugger instance (Singleton)
     *
     * @return instance
     */
    public static LorvevelLogger getInstance(){
        return gSingletonInstance;
    }

    /**
     * Polls the queue, waiting 1 ms at a time when it is empty, and hands each entry to every
     * printer in order while holding mPrinterList's lock, so printers cannot be added or removed
     * in the middle of a delivery.
     */
    class PrintThread extends Thread{
        @Override
        public void run() {
            while (mIsRunning == true){
                if(mLogQueue.isEmpty()){
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                        e(e);
                    }
                    continue;
                }

                while(mIsRunning == true && false == mLogQueue.isEmpty()) {
                    LogInfo entry = mLogQueue.poll();
                    // poll may still return null after the isEmpty check, since clearLog can run
                    // at the same time.
                    if(null == entry){
                        continue;
                    }

                    synchronized (mPrinterList){
                        for(IPrinter printer:mPrinterList) {
                            printer.print(entry);
                        }
                    }
                }


            }
        }
    }
}
