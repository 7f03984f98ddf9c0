/*
 * Rebuilds a ConnectionStatus from a parcel in the safe-parcel layout. It reads field headers
 * until the end position from the object header. Fields 1 and 2 are ints, 3 a PendingIntent and 4
 * a string, and unknown ids are skipped.
 */
package app.playservices;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import parceling.ParcelReader;

public final class StatusCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int i = ParcelReader.readObjectHeader(parcel);
        // Missing fields default to 0, 0, null and null.
        int j = 0;
        int k = 0;
        PendingIntent pendingIntent = null;
        String str = null;
        while (parcel.dataPosition() < i) {
            int m = ParcelReader.readFieldHeader(parcel);
            int n = ParcelReader.getFieldId(m);
            if (n != 1) {
                if (n != 2) {
                    if (n != 3) {
                        if (n != 4) {
                            ParcelReader.skipField(parcel, m);
                            continue;
                        }
                        str = ParcelReader.readString(parcel, m);
                        continue;
                    }
                    // The nested PendingIntent is built with its own CREATOR from the bytes of
                    // this field.
                    pendingIntent = ParcelReader.readParcelable(parcel, m, PendingIntent.CREATOR);
                    continue;
                }
                k = ParcelReader.readInt(parcel, m);
                continue;
            }
            j = ParcelReader.readInt(parcel, m);
        }
        // Checks that reading consumed exactly up to the declared end position.
        ParcelReader.checkEnd(parcel, i);
        // Constructor order is field 1, field 2, intent, string; this differs from the ids'
        // reading order, which the branches set.
        return new ConnectionStatus(j, k, pendingIntent, str);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ConnectionStatus[i];
    }
}
