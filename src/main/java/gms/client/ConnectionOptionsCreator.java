/*
 * Rebuilds a ConnectionOptions from a parcel. It reads the object header to learn where the object
 * ends, takes tagged fields in whatever order they come until that position, and hands them to the
 * constructor.
 */
package gms.client;

import android.os.Parcel;
import android.os.Parcelable;

import parceling.ParcelReader;

/**
 * Reads the fields 1 to 6 that {@link ConnectionOptions#writeToParcel} writes.
 */
public final class ConnectionOptionsCreator implements Parcelable.Creator<ConnectionOptions> {
    @Override
    public ConnectionOptions createFromParcel(Parcel parcel) {
        int end = ParcelReader.readObjectHeader(parcel);
        // These defaults stay for any field the parcel lacks: null for the info and both scope
        // arrays, false for the two flags and 0 for the version.
        ConnectionInfo connectionInfo = null;
        boolean secured = false;
        boolean offline = false;
        int[] scopes = null;
        int version = 0;
        int[] extraScopes = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            // If an id appears twice, the later field overwrites the earlier value.
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    connectionInfo = ParcelReader.readParcelable(parcel, header, ConnectionInfo.CREATOR);
                    break;
                case 2:
                    secured = ParcelReader.readBoolean(parcel, header);
                    break;
                case 3:
                    offline = ParcelReader.readBoolean(parcel, header);
                    break;
                case 4:
                    scopes = ParcelReader.createIntArray(parcel, header);
                    break;
                case 5:
                    version = ParcelReader.readInt(parcel, header);
                    break;
                case 6:
                    extraScopes = ParcelReader.createIntArray(parcel, header);
                    break;
                default:
                    // An id outside 1 to 6 is skipped rather than read, so its bytes do not keep
                    // the loop from reaching end.
                    ParcelReader.skipField(parcel, header);
                    break;
            }
        }
        ParcelReader.checkEnd(parcel, end);
        return new ConnectionOptions(connectionInfo, secured, offline, scopes, version, extraScopes);
    }

    @Override
    public ConnectionOptions[] newArray(int size) {
        return new ConnectionOptions[size];
    }
}
