/*
 * Rebuilds a SessionInfo from a parcel in the safe-parcel layout. It reads field headers until the
 * end position from the object header. Field 1 is a string, 2 a binder, and 3 and 4 are booleans.
 * Unread fields keep null or false.
 */
package app.playservices;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import parceling.ParcelReader;

public final class SessionInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readObjectHeader(parcel);
        IBinder iBinder = null;
        String str = null;
        boolean thirdFlag = false;
        boolean fourthFlag = false;
        // Fields can come in any order; each header's id chooses the variable to fill, and a
        // repeated id overwrites the earlier value.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            // Unknown ids are skipped by their recorded size, so extra fields from
                            // a writer do not break reading.
                            ParcelReader.skipField(parcel, header);
                            continue;
                        }
                        fourthFlag = ParcelReader.readBoolean(parcel, header);
                        continue;
                    }
                    thirdFlag = ParcelReader.readBoolean(parcel, header);
                    continue;
                }
                iBinder = ParcelReader.readBinder(parcel, header);
                continue;
            }
            str = ParcelReader.readString(parcel, header);
        }
        // Checks that the position ended exactly at the declared end, so the object did not
        // overrun its recorded size.
        ParcelReader.checkEnd(parcel, end);
        return new SessionInfo(str, iBinder, thirdFlag, fourthFlag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SessionInfo[size];
    }
}
