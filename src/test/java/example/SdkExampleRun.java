/*
 * Drives the SDK from two text files under Robolectric. After the same permission and adapter
 * setup as the tests, it attaches an EarbudsDevice at a fixed address, initializes
 * LorvevelSdkManager, and connects with SPP preferred. It then waits until the connection listener
 * sees status 1012 and fetches the device control. Each input line is resolved by reflection to a
 * public method of the chosen control, its words are converted to the parameter types, and the
 * method is invoked on a new thread while the test thread keeps idling the main looper. A latch
 * per call, counted down by the invoking thread and by the shared listener, decides when the next
 * line runs.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import app.fota.util.HexUtil;
import app.lorvevel.control.LorvevelSdkManager;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.FotaStatus;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import earbuds.EarbudsDevice;
import earbuds.ReplyTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The SDK example: a caller of the SDK library. Under Robolectric it sets up the earbuds stand-in
 * from a reply-table file, connects through LorvevelSdkManager and its Connector, runs the
 * LorvevelDeviceControl, PEQControl ("peq.") and LorvevelFOTAControl ("fota.") calls named in an
 * input file, one a line with its arguments, and prints each listener callback. Not a test: the
 * README gives the command that runs it (-Dsdk.example.table, -Dsdk.example.input).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExampleRun {
    private final LorvevelSdkManager sdk = LorvevelSdkManager.getInstance();
    /**
     * Set from the connection listener and read by idleUntil's condition on the test thread, hence
     * volatile.
     */
    private volatile Object deviceControl;
    /**
     * Replaced for each call before the invoking thread starts. Both that thread and the listener
     * count it down.
     */
    private volatile CountDownLatch answered;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String address = "00:11:22:33:44:55";
        new EarbudsDevice(ReplyTable.load(Paths.get(System.getProperty("sdk.example.table")))).attach(address);

        sdk.init(app);
        sdk.getConnector().registerConnectionListener(status -> {
            System.out.println("connection status " + status);
            // Only this status takes the device control; every other status is just printed.
            if (status == 1012) {
                deviceControl = sdk.getDeviceControl();
            }
        });
        LorvevelDevice device = new LorvevelDevice();
        device.setTargetAddr(address);
        device.setPreferredProtocol(ConnectionProtocol.PROTOCOL_SPP);
        sdk.getConnector().connect(device);
        // idleUntil gives up after 15 s without failing, so the next line runs either way.
        idleUntil(() -> deviceControl != null, 15);
        System.out.println("chip " + sdk.getChipType() + ", " + sdk.getDeviceType() + ": " + deviceControl.getClass().getSimpleName());

        // Blank lines and lines starting with # are skipped. The rest are trimmed and split on
        // runs of whitespace: the first word names the call, the others are its arguments.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("sdk.example.input")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                call(line.trim().split("\\s+"));
            }
        }
        // Reached only after every line's call has returned or timed out.
        sdk.destroy();
    }

    /** Calls the named method with the line's arguments, and waits for its listener if it has one. */
    private void call(String[] words) throws Exception {
        // "peq.setX" splits into ["peq", "setX"] and selects the PEQ control. A word with no dot
        // selects the device control. Any other prefix selects the FOTA control, and each such
        // call registers a new status listener through fota().
        String[] name = words[0].split("\\.");
        Object target = name.length == 1 ? deviceControl : name[0].equals("peq") ? sdk.getPeqControl() : fota();
        String methodName = name[name.length - 1];
        for (Method method : target.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // A trailing LorvevelDeviceListener parameter is not taken from the line. For example,
            // "setX 3" matches (int, LorvevelDeviceListener), because 2 parameters equal 2 - 1 +
            // 1.
            boolean listens = types.length > 0 && types[types.length - 1] == LorvevelDeviceListener.class;
            // Methods are matched by name and parameter count only. The first match in getMethods
            // order is used, and that order is not specified for overloads of equal count.
            if (!method.getName().equals(methodName) || types.length != words.length - 1 + (listens ? 1 : 0)) {
                continue;
            }
            Object[] args = new Object[types.length];
            for (int i = 1; i < words.length; i++) {
                args[i - 1] = value(types[i - 1], words[i]);
            }
            System.out.println(String.join(" ", words));
            // Two counts when a listener is passed: one for the invoking thread finishing and one
            // for the first callback. Any later callbacks count down a latch that is already at
            // zero and have no effect.
            answered = new CountDownLatch(listens ? 2 : 1);
            if (listens) {
                args[types.length - 1] = listener;
            }
            // The call runs off the test thread, so idleUntil can keep running the main looper,
            // where SDK work may be posted, while the call waits for replies.
            new Thread(() -> {
                try {
                    Object result = method.invoke(target, args);
                    if (method.getReturnType() != void.class) {
                        System.out.println("  returned " + text(result));
                    }
                } catch (Exception e) {
                    // For an exception thrown by the method, getCause is that exception. For an
                    // argument mismatch it may be null.
                    System.out.println("  failed: " + e.getCause());
                }
                answered.countDown();
            }).start();
            // Waits up to 20 s for the latch. On timeout the next line is processed anyway.
            idleUntil(() -> answered.getCount() == 0, 20);
            return;
        }
        // Reached when no public method has that name together with the right parameter count.
        System.out.println(String.join(" ", words) + ": no such call");
    }

    private final LorvevelDeviceListener listener = new LorvevelDeviceListener() {
        @Override
        public void onRead(LorvevelStatusCode status, LorvevelBaseMsg msg) {
            print("onRead", status, msg);
        }

        @Override
        public void onChanged(LorvevelStatusCode status, LorvevelBaseMsg msg) {
            print("onChanged", status, msg);
        }
    };

    private void print(String callback, LorvevelStatusCode status, LorvevelBaseMsg msg) {
        // A null message prints the status alone; otherwise the ID and the content as JSON follow.
        System.out.println("  " + callback + " " + status + (msg == null ? "" : " " + msg.getMsgID() + " " + text(msg.getMsgContent())));
        answered.countDown();
    }

    /** The FOTA control, with a listener that prints its progress and status. */
    private LorvevelFOTAControl fota() {
        LorvevelFOTAControl fota = sdk.getFotaControl();
        fota.registerOTAStatusListener(new LorvevelFOTAControl.LorvevelFOTAStatusListener() {
            @Override
            public void onFotaProgressChanged(int progress) {
                System.out.println("  onFotaProgressChanged " + progress);
            }

            @Override
            public void onFotaStatusChanged(FotaStatus status) {
                System.out.println("  onFotaStatusChanged " + status);
            }
        });
        return fota;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object value(Class<?> type, String word) {
        if (type == int.class) {
            // Integer.decode accepts decimal, 0x or # hex, and a leading 0 for octal: "0x1F" is 31
            // and "010" is 8.
            return Integer.decode(word);
        } else if (type == byte.class) {
            // Truncates to the low 8 bits: "0xFF" becomes -1 and "300" becomes 44.
            return Integer.decode(word).byteValue();
        } else if (type == short.class) {
            return Integer.decode(word).shortValue();
        } else if (type == boolean.class) {
            // Any word other than "true", in any case, is false.
            return Boolean.parseBoolean(word);
        } else if (type.isEnum()) {
            // The word must be the exact constant name, or Enum.valueOf throws.
            return Enum.valueOf((Class<Enum>) type, word);
        } else if (type == byte[].class) {
            // Colons are dropped first, so "01:02" and "0102" reach hexToBytes alike.
            return HexUtil.hexToBytes(word.replace(":", ""));
        } else if (type != String.class) {
            // an SDK object: JSON of the fields that it sets, by their Java names
            JsonObject fields = JsonParser.parseString(word).getAsJsonObject();
            return new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes field) {
                    // Only fields the JSON names are bound; every other field of the class is
                    // excluded from Gson's view of it.
                    return !fields.has(field.getName());
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            }).create().fromJson(fields, type);
        }
        // Only String parameters reach here; every other type not handled above went to the JSON
        // branch.
        return word;
    }

    private static String text(Object value) {
        try {
            return new Gson().toJson(value);
        } catch (RuntimeException e) {
            // Gson refuses the class (two fields share one JSON name): its fields by their Java names
            JsonObject fields = new JsonObject();
            // getDeclaredFields covers only the value's own class, so inherited fields are left
            // out. Static fields are skipped.
            for (Field field : value.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    // Lets field.get read private fields.
                    field.setAccessible(true);
                    try {
                        fields.add(field.getName(), new Gson().toJsonTree(field.get(value)));
                    } catch (IllegalAccessException refused) {
                        throw new IllegalStateException(refused);
                    }
                }
            }
            return fields.toString();
        }
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    private static void idleUntil(java.util.function.BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
        // Unlike BudsLink.waitFor, this returns quietly at the deadline instead of failing.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
    }
}
