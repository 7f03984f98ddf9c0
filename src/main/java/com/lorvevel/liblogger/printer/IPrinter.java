package com.lorvevel.liblogger.printer;

import com.lorvevel.liblogger.LogInfo;

import java.util.HashMap;

/**
 * A log printer: LorvevelLogger's print thread hands it each queued entry.
 */
public interface IPrinter {
    /** The printer's name, unique among the printers of one logger */
    String getPrinterName();

    /** Prepares the printer to write under the given folder */
    boolean init(String folderPath, HashMap<String, String> param);

    /** Prepares the printer with its parameters */
    boolean init(HashMap<String, String> param);

    /** Prints one log entry */
    void print(LogInfo entry);

    /** Releases the printer's resources */
    void destroy();
}
