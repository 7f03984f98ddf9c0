/*
 * Fixes describeContents at 0 for all subclasses, which still implement writeToParcel themselves.
 */
package safeparcel;

import android.os.Parcelable;

/**
 * Base of the parcelables written with {@link SafeParcelWriter} and read back with
 * {@link parceling.ParcelReader}.
 */
public abstract class AbstractSafeParcelable implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
