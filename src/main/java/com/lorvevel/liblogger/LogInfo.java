/*
 * Holds one log entry that a logger queues and its printers read: a level, a tag, text or raw
 * bytes, an optional target printer name, and the time the entry was built. The constructor used
 * decides the entry type. The two level-based constructors make TEXT or STRUCTED_LOG entries. The
 * two printer-targeted constructors make TEXT or BINARY entries. All fields are set once in a
 * constructor and then only read through the getters.
 */
package com.lorvevel.liblogger;

import java.util.Calendar;
import java.util.Date;

public class LogInfo {
    public enum LOG_TYPE {
        TEXT,
        BINARY,
        STRUCTED_LOG
    }

    private int LogLevel;
    private String TargetPrinterName;
    private String Tag;
    private Date TimeStamp;
    private String Text;
    private byte[] Raw;
    private LOG_TYPE LogType;
    private boolean mIsNewFormat = false;

    /**
     * Level-based plain entry. TargetPrinterName stays null, so a FilePrinter given a fixed
     * "file_name" skips it.
     */
    public LogInfo(int LogLevel, String Tag, String Text){
        this.LogType = LOG_TYPE.TEXT;
        // The time is taken when the entry is built, which is the moment it is queued, not when a
        // printer writes it.
        this.TimeStamp = Calendar.getInstance().getTime();
        this.LogLevel = LogLevel;
        this.Tag = Tag;
        this.Text = Text;
    }

    /**
     * The entry type is STRUCTED_LOG whatever value isNewFormat has.
     */
    public LogInfo(int LogLevel, String Tag, String Text, boolean isNewFormat){
        this.LogType = LOG_TYPE.STRUCTED_LOG;
        this.TimeStamp = Calendar.getInstance().getTime();
        this.LogLevel = LogLevel;
        this.Tag = Tag;
        this.Text = Text;
        mIsNewFormat = isNewFormat;
    }

    /**
     * LogLevel stays 0 here, so getLogLevelText returns "Unknown" for these entries.
     */
    public LogInfo(String TargetPrinterName, String Tag, String Text){
        this.TargetPrinterName = TargetPrinterName;
        this.TimeStamp = Calendar.getInstance().getTime();
        this.LogType = LOG_TYPE.TEXT;
        this.Tag = Tag;
        this.Text = Text;
    }

    /**
     * Text stays null and LogLevel stays 0. Printers only use the bytes from getRaw.
     */
    public LogInfo(String TargetPrinterName, String Tag, byte[] Raw){
        this.TargetPrinterName = TargetPrinterName;
        this.TimeStamp = Calendar.getInstance().getTime();
        this.LogType = LOG_TYPE.BINARY;
        this.Tag = Tag;
        this.Raw = Raw;
    }

    public int getLogLevel() {
        return LogLevel;
    }

    /**
     * Maps the LorvevelLogger level constants 1 to 5 to V, D, I, W and E. Any other value, such as
     * 0 or LOG_OFF (6), gives "Unknown".
     */
    public String getLogLevelText(){
        String logLevelText;
        switch (LogLevel){
            case LorvevelLogger.LOG_LEVEL_V:
                logLevelText = "V";
                break;

            case LorvevelLogger.LOG_LEVEL_D:
                logLevelText = "D";
                break;

            case LorvevelLogger.LOG_LEVEL_I:
                logLevelText = "I";
                break;

            case LorvevelLogger.LOG_LEVEL_W:
                logLevelText = "W";
                break;

            case LorvevelLogger.LOG_LEVEL_E:
                logLevelText = "E";
                break;

            default:
                logLevelText = "Unknown";
                break;
        }

        return logLevelText;
    }

    public LOG_TYPE getLogType() {
        return LogType;
    }

    public byte[] getRaw() {
        return Raw;
    }

    public String getTag() {
        return Tag;
    }

    public String getTargetPrinterName() {
        return TargetPrinterName;
    }

    public String getText() {
        return Text;
    }

    public Date getTimeStamp() {
        return TimeStamp;
    }
}
