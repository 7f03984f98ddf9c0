/*
 * Rebuilds a FeatureInfo by reading fields until the object header's end position. Field 1 is the
 * name, 2 the deprecated int version and 3 the long version, and other ids are skipped.
 */
package app.playservices;

import android.os.Parcel;
import android.os.Parcelable;

import parceling.ParcelReader;

public final class FeatureInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        String str = null;
        int i = ParcelReader.readObjectHeader(parcel);
        int j = 0;
        // The -1 default means a parcel without field 3 resolves its version from field 2 through
        // FeatureInfo.getVersionCode.
        long l = -1L;
        while (parcel.dataPosition() < i) {
            int k = ParcelReader.readFieldHeader(parcel);
            int m = ParcelReader.getFieldId(k);
            if (m != 1) {
                if (m != 2) {
                    if (m != 3) {
                        ParcelReader.skipField(parcel, k);
                        continue;
                    }
                    l = ParcelReader.readLong(parcel, k);
                    continue;
                }
                j = ParcelReader.readInt(parcel, k);
                continue;
            }
            str = ParcelReader.readString(parcel, k);
        }
        // Checks that reading stopped exactly at the end position recorded in the object header.
        ParcelReader.checkEnd(parcel, i);
        return new FeatureInfo(str, j, l);
    }

    @Override
    public final Object[] newArray(int size) {
        return new FeatureInfo[size];
    }
}
