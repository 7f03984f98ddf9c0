/*
 * Wraps a Context so that package details can be looked up by name through its PackageManager.
 */
package app.packages;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Reads package information through the context's PackageManager.
 */
public class PackageInfoProvider {
    private final Context context;

    private PackageInfoProvider(Context context) {
        this.context = context;
    }

    public static PackageInfoProvider get(Context context) {
        // Returns a new provider on every call; nothing is cached between lookups.
        return new PackageInfoProvider(context);
    }

    public PackageInfo getPackageInfo(String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException when no package of that name is installed.
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }
}
