/*
 * Parcelable pair of a feature name and a version. The version resolves to the deprecated int when
 * the long field is -1. equals, hashCode and toString all use the name and the resolved version.
 * writeToParcel writes fields 1 to 3, and FeatureInfoCreator reads them back.
 */
package app.playservices;

import android.os.Parcel;
import android.os.Parcelable;

import gms.client.ObjectUtil;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public class FeatureInfo extends AbstractSafeParcelable {
    /**
     * Rebuilds instances from the field ids that writeToParcel writes.
     */
    public static final Parcelable.Creator<FeatureInfo> CREATOR = new FeatureInfoCreator();
    private final String name;
    @Deprecated
    private final int oldVersion;
    private final long version;

    public FeatureInfo(String name, int oldVersion, long version) {
        this.name = name;
        this.oldVersion = oldVersion;
        this.version = version;
    }

    public String getName() {
        return this.name;
    }

    public long getVersionCode() {
        long version = this.version;
        // -1 means only the deprecated int version is set
        if (version == -1L)
            return this.oldVersion;
        return version;
    }

    public final boolean equals(Object other) {
        if (other instanceof FeatureInfo) {
            FeatureInfo featureInfo = (FeatureInfo)other;
            // Two null names count as equal. So ("x", 7, -1) equals ("x", 0, 7), because both
            // resolve to version 7.
            if ((getName() != null && getName().equals(featureInfo.getName())) || (getName() == null && featureInfo.getName() == null))
                if (getVersionCode() == featureInfo.getVersionCode())
                    return true;
        }
        return false;
    }

    public final int hashCode() {
        return ObjectUtil.hash(new Object[] { getName(), Long.valueOf(getVersionCode()) });
    }

    public final String toString() {
        ObjectUtil.DescriptionBuilder builder = ObjectUtil.describe(this);
        builder.add("name", getName());
        builder.add("version", Long.valueOf(getVersionCode()));
        return builder.toString();
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, getName(), false);
        SafeParcelWriter.writeInt(parcel, 2, this.oldVersion);
        // Field 3 holds the resolved version, so ("x", 7, -1) is written as 7 and reads back with
        // version 7, not -1.
        SafeParcelWriter.writeLong(parcel, 3, getVersionCode());
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
