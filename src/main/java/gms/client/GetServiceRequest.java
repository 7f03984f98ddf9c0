/*
 * Parcelable request that packs extras, a FeatureInfo array, a version number and a
 * ConnectionOptions into one framed parcel object under tags 1 to 4. The fields are
 * package-private and mutable. The public no-argument constructor leaves them null or zero, to be
 * assigned later from within the package.
 */
package gms.client;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.playservices.FeatureInfo;
import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public final class GetServiceRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<GetServiceRequest> CREATOR = new GetServiceRequestCreator();
    Bundle extras;
    FeatureInfo[] features;
    int version;
    /**
     * Holds a ConnectionOptions despite its name, and is written as a nested parcelable under tag
     * 4.
     */
    ConnectionOptions connectionInfo;

    public GetServiceRequest() {
    }

    GetServiceRequest(Bundle bundle, FeatureInfo[] featureInfoArr, int i, ConnectionOptions connectionOptions) {
        this.extras = bundle;
        this.features = featureInfoArr;
        this.version = i;
        this.connectionInfo = connectionOptions;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeBundle(parcel, 1, this.extras, false);
        SafeParcelWriter.writeTypedArray(parcel, 2, this.features, i, false);
        SafeParcelWriter.writeInt(parcel, 3, this.version);
        SafeParcelWriter.writeParcelable(parcel, 4, this.connectionInfo, i, false);
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }
}
