/*
 * Passes TEXT log entries to a callback supplied by the caller, as one "tag:text\n" string per
 * entry. Its name is the fixed TAG, so LorvevelLogger.addPrinter accepts only one CallbackPrinter
 * per logger. Both init methods do nothing and return true.
 */
package com.lorvevel.liblogger.printer;

import com.lorvevel.liblogger.LogInfo;

import java.util.HashMap;

public class CallbackPrinter implements IPrinter {
    static final String TAG = "CallbackPrinter";

    public interface ILogCallback{
        void outputLog(String Text);
    }

    private ILogCallback mLogCallback;

    public CallbackPrinter(ILogCallback callback) {
        mLogCallback = callback;
    }
    @Override
    public void destroy() {
    }

    @Override
    public String getPrinterName() {
        return TAG;
    }

    @Override
    public boolean init(String FolderPath, HashMap<String, String> patam) {
        return true;
    }

    @Override
    public boolean init(HashMap<String, String> patam) {
        return true;
    }

    @Override
    public void print(LogInfo entry) {
        // STRUCTED_LOG entries match no case, so they produce no output. These are the entries
        // LorvevelLogger builds while its new-format flag is set, which is its starting value.
        switch (entry.getLogType()) {
            case TEXT:
                // Example: tag "Net" and text "up" reach the callback as "Net:up\n".
                String text = entry.getTag() + ":" + entry.getText() + "\n";
                mLogCallback.outputLog(text);
                break;
            case BINARY:
                break;
        }
    }
}
