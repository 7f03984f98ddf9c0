/*
 * Replays a script of host steps against the app under Robolectric and prints every reply and
 * event. Each input line is split into a verb and its rest. The script verbs change the Bluetooth
 * shadows, run the looper or start periodic advertising. Any other verb becomes a method call, and
 * dart converts its JSON arguments to the value types Dart sends. Each address given to
 * connectDevice is attached on first use, so the EarbudsDevice answers there before the call goes
 * out. show prints replies back in the input's own bytes: notation.
 */
package plugin.status;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.fota.util.HexUtil;
import earbuds.EarbudsDevice;
import earbuds.ReplyTable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The host example: it does the Flutter host's part under Robolectric. It starts the app's
 * activity, sets up the earbuds stand-in from the reply table (-Dhost.example.table), sends the method calls
 * of the input file (-Dhost.example.input) as Dart would and prints each reply and each event. An input line
 * is "METHOD [JSON arguments]", "wait MS", "bond ADDRESS NAME" (a bonded device) or "advertise ADDRESS"
 * (from then on the stand-in advertises it, so each LE scan finds it); a string argument
 * "bytes:05 5A ..." is sent as bytes. The stand-in answers at the deviceId of each connectDevice. Run as
 * the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExampleRun {
    /**
     * Parses whole JSON numbers as Long and the rest as Double, so dart can turn the Longs into
     * ints: {"cmd": 1} yields Integer 1, while 1.5 stays a Double.
     */
    private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    @Test
    public void run() throws Exception {
        EarbudsDevice buds = new EarbudsDevice(ReplyTable.load(Paths.get(System.getProperty("host.example.table"))));
        DartSide dart = new DartSide(event -> System.out.println("event " + show(event)));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Collects every bond line and hands the whole set over each time, so earlier bonds stay
        // listed.
        Set<BluetoothDevice> bonded = new HashSet<>();
        // Holds the deviceIds already attached. add returns false for a repeat, so a second
        // connectDevice to the same address does not attach again.
        Set<Object> attached = new HashSet<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("host.example.input")))) {
            // Splits into at most two parts: "bond 00:11:22:33:44:55 My Buds" gives "bond" and the
            // rest. The bond branch splits the rest once more, so the name may hold spaces.
            String[] parts = line.trim().split("\\s+", 2);
            // A blank line trims and splits to a single empty part, so it is skipped like a #
            // comment.
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            if (parts[0].equals("wait")) {
                DartSide.idle(Long.parseLong(parts[1]));
                continue;
            }
            if (parts[0].equals("bond")) {
                String[] bond = parts[1].split("\\s+", 2);
                BluetoothDevice device = adapter.getRemoteDevice(bond[0]);
                shadowOf(device).setName(bond[1]);
                bonded.add(device);
                shadowOf(adapter).setBondedDevices(bonded);
                continue;
            }
            if (parts[0].equals("advertise")) {
                // Each advertise line starts its own executor. Its daemon thread does not keep the
                // JVM alive after the run, and advertising starts at once and repeats every 100
                // ms.
                Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "advertising");
                    thread.setDaemon(true);
                    return thread;
                }).scheduleWithFixedDelay(() -> buds.advertise(parts[1]), 0, 100, TimeUnit.MILLISECONDS);
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> args = parts.length > 1 ? (Map<String, Object>) dart(gson.fromJson(parts[1], Map.class)) : null;
            Object deviceId = args == null ? null : args.get("deviceId");
            // The stand-in serves each new connection to an address it is attached at.
            if (parts[0].equals("connectDevice") && deviceId != null && attached.add(deviceId)) {
                // Attached before the call goes out, so the earbuds are serving when the plugin
                // connects.
                buds.attach((String) deviceId);
            }
            // Waits up to 10 s. A late reply prints as no reply and the script goes on.
            System.out.println(parts[0] + " -> " + show(dart.call(10000, parts[0], args)));
        }
    }

    /** JSON values as Dart sends them: whole numbers as ints, "bytes:..." strings as bytes. */
    private static Object dart(Object value) {
        // Long to int truncates, so values outside the int range wrap.
        if (value instanceof Long) {
            return ((Long) value).intValue();
        } else if (value instanceof String && ((String) value).startsWith("bytes:")) {
            // "bytes:05 5A" loses its six-character prefix, and the hex after it becomes a byte
            // array.
            return HexUtil.hexToBytes(((String) value).substring(6).trim());
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(item -> list.add(dart(item)));
            return list;
        } else if (value instanceof Map) {
            // LinkedHashMap keeps the JSON key order. Nested lists and maps are converted item by
            // item.
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put((String) k, dart(v)));
            return map;
        }
        return value;
    }

    /**
     * Mirrors dart for output. Byte arrays print in the input's bytes: form, lists and maps are
     * handled recursively, and anything else goes through String.valueOf, so null prints as null.
     */
    private static String show(Object value) {
        if (value instanceof byte[]) {
            return "bytes:" + HexUtil.toHexString((byte[]) value);
        } else if (value instanceof List) {
            List<String> list = new ArrayList<>();
            ((List<?>) value).forEach(item -> list.add(show(item)));
            return list.toString();
        } else if (value instanceof Map) {
            Map<Object, String> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, show(v)));
            return map.toString();
        }
        return String.valueOf(value);
    }
}
