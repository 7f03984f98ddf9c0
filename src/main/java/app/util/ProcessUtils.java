/*
 * Finds the current process name by reading the first line of its /proc cmdline entry. Both the
 * pid and the name are cached in static fields.
 */
package app.util;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class ProcessUtils {

    private static int cachedPid = 0;
    private static String processName;

    public static String getProcessName() {
        // A failed read leaves the name null, so the next call tries again. A cached pid of 0
        // counts as not yet looked up.
        if (processName == null) {
            int pid = cachedPid;
            if (pid == 0) {
                pid = android.os.Process.myPid();
                cachedPid = pid;
            }

            String result = null;
            if (pid > 0) {
                BufferedReader reader = null;

                try {
                    String cmdlineFile = "/proc/" + pid + "/cmdline";
                    // Disk reads are allowed under StrictMode only while the file is opened. The
                    // finally restores the previous policy even if opening throws.
                    StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();

                    try {
                        reader = new BufferedReader(new FileReader(cmdlineFile));
                    } finally {
                        StrictMode.setThreadPolicy(policy);
                    }

                    String line = reader.readLine();
                    j5.j_2.h(line);
                    result = line.trim();
                } catch (IOException ignored) {
                } finally {
                    IoUtils.closeQuietly(reader);
                }
            }
            processName = result;
        }
        return processName;
    }
}
