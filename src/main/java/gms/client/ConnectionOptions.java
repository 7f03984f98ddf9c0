/*
 * Holds connection settings (a ConnectionInfo, two flags, a version and two int arrays) in final
 * fields so they can travel in a Parcel. The constructor stores each argument as given, and the
 * getters return those same references. A caller that later changes a passed-in array therefore
 * changes what writeToParcel writes. writeToParcel is the only serialising path: it frames all six
 * fields in one object header and writes each under a fixed numeric tag.
 */
package gms.client;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public class ConnectionOptions extends AbstractSafeParcelable {


    /**
     * Android's Parcelable contract requires this public static CREATOR field; rebuilding an
     * instance from a Parcel is left to ConnectionOptionsCreator.
     */
    public static final Parcelable.Creator<ConnectionOptions> CREATOR = new ConnectionOptionsCreator();
    private final boolean secured;
    private final boolean offline;
    private final int[] scopes;
    private final ConnectionInfo connectionInfo;
    private final int version;
    private final int[] extraScopes;

    public ConnectionOptions(final ConnectionInfo connectionInfo, final boolean secured, final boolean offline, final int[] scopes, final int version, final int[] extraScopes) {
        this.connectionInfo = connectionInfo;
        this.secured = secured;
        this.offline = offline;
        this.scopes = scopes;
        this.version = version;
        this.extraScopes = extraScopes;
    }

    public boolean isSecured() {
        return this.secured;
    }

    public boolean isOffline() {
        return this.offline;
    }

    public final ConnectionInfo getConnectionInfo() {
        return this.connectionInfo;
    }

    public int getVersion() {
        return this.version;
    }

    public int[] getScopes() {
        return this.scopes;
    }

    public int[] getExtraScopes() {
        return this.extraScopes;
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int n) {
        // finishObjectHeader needs the value beginObjectHeader returns to close this object's
        // frame, so every field write must stay between the two calls, each under its own tag from
        // 1 to 6.
        final int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeParcelable(parcel, 1, this.connectionInfo, n, false);
        SafeParcelWriter.writeBoolean(parcel, 2, this.isSecured());
        SafeParcelWriter.writeBoolean(parcel, 3, this.isOffline());
        SafeParcelWriter.writeIntArray(parcel, 4, this.getScopes(), false);
        SafeParcelWriter.writeInt(parcel, 5, this.getVersion());
        SafeParcelWriter.writeIntArray(parcel, 6, this.getExtraScopes(), false);
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }
}
