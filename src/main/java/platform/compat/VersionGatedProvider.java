package platform.compat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import provider.BaseProvider;
import strategy.Strategy;
import strategyimpl.Sdk34Strategy;

/**
 * Provider that uses {@link Sdk34Strategy} when the Android SDK level is unknown or at least 34.
 */
public class VersionGatedProvider extends BaseProvider {
    /**
     * Holds the Android SDK level read through reflection, or null when it is not available.
     */
    private static final class SdkVersion {
        @Nullable
        public static final Integer sdkInt = readSdkInt();

        @NotNull
        public static final SdkVersion instance = new SdkVersion();

        private static Integer readSdkInt() {
            Integer raw = null;
            try {
                // Reflection keeps this class loadable off Android; any failure, including a
                // missing class or field, leaves the level unknown.
                Object any = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                if (any instanceof Integer) {
                    raw = (Integer) any;
                }
            } catch (Throwable unused) {
                // Not running on Android.
            }
            // Zero, negative or non-Integer values count as unknown, the same as running off
            // Android.
            boolean positive = (raw != null && raw > 0) ? true : false;
            return positive ? raw : null;
        }
    }

    /**
     * @see #isSdkAtLeast(int)
     */
    @Override
    @NotNull
    public Strategy createProvider() {
        // An unknown level also picks Sdk34Strategy, so plain JVM runs get the newest strategy
        // rather than the base one.
        return isSdkAtLeast(34)
                ? new Sdk34Strategy()
                : super.createProvider();
    }

    /**
     * True when the SDK level is unknown or at least {@code level}.
     */
    private final boolean isSdkAtLeast(int level) {
        Integer sdkInt = SdkVersion.sdkInt;
        // Example: with level 34, a read of 33 gives false, while 34 or null gives true.
        return (sdkInt == null || sdkInt >= level);
    }
}
