/*
 * Checks that a LorvevelLogger set to warning level passes warn and error entries to an added
 * printer and drops the debug one, and that a byte array logged at error level is printed as
 * space-separated hex. The printer records only tag and text. The test polls for the entries, so
 * printing may happen after the log call returns.
 */
package com.lorvevel.liblogger;

import static org.junit.Assert.assertEquals;

import com.lorvevel.liblogger.printer.IPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LorvevelLoggerTest {
    @Test
    public void logsAtOrAboveTheLevelReachThePrinterAndLowerOnesDoNot() throws Exception {
        // A copy-on-write list lets the polling loop read the list while the printer appends to
        // it, whatever thread the logger prints on.
        List<String> printed = new CopyOnWriteArrayList<>();
        IPrinter printer = new IPrinter() {
            @Override public String getPrinterName() { return "test"; }
            @Override public boolean init(String folderPath, HashMap<String, String> param) { return true; }
            @Override public boolean init(HashMap<String, String> param) { return true; }
            @Override public void print(LogInfo entry) { printed.add(entry.getTag() + ":" + entry.getText()); }
            @Override public void destroy() { }
        };
        // The logger comes from the manager's shared instance, so its level and printers outlast
        // this test.
        LorvevelLogger logger = LorvevelLoggerMgr.getInstance().getLogger("AA:BB:CC:DD:EE:FF");
        logger.setLogLevel(LorvevelLogger.LOG_LEVEL_W);
        logger.addPrinter(printer);
        try {
            logger.d("Host", "debug");
            logger.w("Host", "warn");
            logger.e("Host", new byte[]{0x05, 0x5B});
            long end = System.currentTimeMillis() + 2000;
            while (printed.size() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            // This extra wait comes after two entries have arrived, so a debug entry that is
            // delivered late still makes the list longer than two and fails the equality check.
            Thread.sleep(50);
            assertEquals(List.of("Host:warn", "Host:05 5B"), printed);
        } finally {
            // Removal is by the name getPrinterName returns, so the printer does not stay on the
            // shared logger for later tests.
            logger.removePrinter("test");
        }
    }
}
