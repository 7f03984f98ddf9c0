/*
 * Robolectric checks of Android-side helpers: ContrastColorAdjuster's distance scaling and its
 * no-theme behaviour, the provider picked for the test SDK, the notification side channel's binder
 * call format, and the Flutter system channel's memory-pressure message.
 */
package color.contrast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;

import app.notify.NotificationSideChannel;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.systemchannels.SystemChannel;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.compat.VersionGatedProvider;
import strategyimpl.Sdk34Strategy;

@RunWith(RobolectricTestRunner.class)
public class AndroidHelpersTest {

    @Test
    public void theOverlayGrowsWithTheLogOfTheDistanceAndKeepsTheColoursAlpha() {
        ContrastColorAdjuster adjuster = new ContrastColorAdjuster(RuntimeEnvironment.getApplication());
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;

        assertEquals(0f, adjuster.scaleFactor(0f), 0f);
        // One density unit of distance gives (2 + 4.5·ln 2)/100, about 0.0512, so the factor grows
        // with the log of the distance.
        assertEquals((2 + 4.5 * Math.log(2)) / 100, adjuster.scaleFactor(density), 1e-6);
        // Very large distances are capped at 1.
        assertEquals(1f, adjuster.scaleFactor(Float.MAX_VALUE), 0f);
        // the theme names no overlay colour here: the colour stays as it was, its alpha kept
        assertEquals(0x80123456, adjuster.blendColor(0x80123456, 10f));
        // the theme does not enable the adjustment
        assertFalse(adjuster.isEnabled());
        assertEquals(0xFF123456, adjuster.adjustColor(0xFF123456, 10f));
    }

    @Test
    public void fromAndroid14OnTheSdk34StrategyIsPicked() {
        assertTrue(new VersionGatedProvider().createProvider() instanceof Sdk34Strategy);
    }

    @Test
    public void theSideChannelSendsOneWayCallsWithTheirFieldsInOrder() throws Exception {
        // A null binder gives a null interface, not a proxy.
        assertNull(NotificationSideChannel.Stub.asInterface(null));
        Parcel[] sent = new Parcel[1];
        int[] call = new int[2];
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The code and flags are kept so that the one-way transaction type can be checked
                // after the call.
                call[0] = code;
                call[1] = flags;
                // enforceInterface checks that the proxy wrote the descriptor first; the three
                // fields follow in call order.
                data.enforceInterface(NotificationSideChannel.DESCRIPTOR);
                // The fields are copied into a Parcel of the test's own so they can be read after
                // onTransact returns.
                Parcel copy = Parcel.obtain();
                copy.writeString(data.readString());
                copy.writeInt(data.readInt());
                copy.writeString(data.readString());
                sent[0] = copy;
                return true;
            }
        };

        NotificationSideChannel.Stub.asInterface(remote).cancel("pkg", 7, "tag");

        assertEquals(2, call[0]);
        assertEquals(Binder.FLAG_ONEWAY, call[1]);
        // The copy is rewound, because writing left its position at the end.
        sent[0].setDataPosition(0);
        assertEquals("pkg", sent[0].readString());
        assertEquals(7, sent[0].readInt());
        assertEquals("tag", sent[0].readString());
    }

    @Test
    public void theSystemChannelsMemoryPressureWarningReachesDart() {
        DartExecutor executor = new DartExecutor();
        Object[] heard = new Object[1];
        // The handler keeps the decoded message for "flutter/system" so the assertion can see what
        // Dart would receive.
        executor.dart.setMessageHandler("flutter/system", (message, reply) -> heard[0] = message);

        new SystemChannel(executor).sendMemoryPressureWarning();

        // The warning is a map holding only the type key.
        assertEquals(Map.of("type", "memoryPressure"), heard[0]);
    }
}
