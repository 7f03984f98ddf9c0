/*
 * Rebuilds a GetServiceRequest the same way: the header gives the end position, then a loop reads
 * tagged fields, with a nested ConnectionOptions read through its own CREATOR.
 */
package gms.client;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.playservices.FeatureInfo;
import parceling.ParcelReader;

/**
 * Reads the fields 1 to 4 that {@link GetServiceRequest#writeToParcel} writes.
 */
public final class GetServiceRequestCreator implements Parcelable.Creator<GetServiceRequest> {
    @Override
    public GetServiceRequest createFromParcel(Parcel parcel) {
        int end = ParcelReader.readObjectHeader(parcel);
        // Missing fields leave extras, features and the options null and the version 0, and the
        // constructor receives them that way.
        Bundle extras = null;
        FeatureInfo[] features = null;
        int version = 0;
        ConnectionOptions connectionOptions = null;
        // The loop runs only while the position is below end, so an object with no fields goes
        // straight to the constructor with the defaults.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    extras = ParcelReader.readBundle(parcel, header);
                    break;
                case 2:
                    features = ParcelReader.createTypedArray(parcel, header, FeatureInfo.CREATOR);
                    break;
                case 3:
                    version = ParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    connectionOptions = ParcelReader.readParcelable(parcel, header, ConnectionOptions.CREATOR);
                    break;
                default:
                    ParcelReader.skipField(parcel, header);
                    break;
            }
        }
        // After the loop the final position is checked against end, the point the header gave.
        ParcelReader.checkEnd(parcel, end);
        return new GetServiceRequest(extras, features, version, connectionOptions);
    }

    @Override
    public GetServiceRequest[] newArray(int size) {
        // Every slot of the returned array starts as null.
        return new GetServiceRequest[size];
    }
}
