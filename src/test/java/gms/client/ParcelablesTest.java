/*
 * Round-trips GetServiceRequest and FeatureInfo through an Android Parcel under Robolectric,
 * writing with writeToParcel or SafeParcelWriter and reading back with each CREATOR. rewound()
 * must be applied between writing and reading, because reading starts at the current data
 * position. The tests check the field values, a fallback from the long version to the int one, the
 * skipping of unknown fields, and the refusal of a parcel that has no object header.
 */
package gms.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import app.playservices.FeatureInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import parceling.ParcelReader;
import safeparcel.SafeParcelWriter;

@RunWith(RobolectricTestRunner.class)
public class ParcelablesTest {

    /**
     * Moves the read position back to 0 after writing; without it createFromParcel would start
     * past the written data.
     */
    private static Parcel rewound(Parcel parcel) {
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void aServiceRequestComesBackWithItsFeaturesAndOptions() {
        Bundle extras = new Bundle();
        extras.putString("k", "v");
        FeatureInfo[] features = {new FeatureInfo("a", 1, 7L), new FeatureInfo(null, 2, -1L)};
        ConnectionOptions options = new ConnectionOptions(new ConnectionInfo(), true, false,
                new int[]{3, 4}, 9, null);
        Parcel parcel = Parcel.obtain();
        new GetServiceRequest(extras, features, 5, options).writeToParcel(parcel, 0);

        GetServiceRequest read = GetServiceRequest.CREATOR.createFromParcel(rewound(parcel));

        assertEquals("v", read.extras.getString("k"));
        assertArrayEquals(features, read.features);
        // The second feature was written with int version 2 and long version -1, and it reads back
        // with version code 2.
        assertEquals(2L, read.features[1].getVersionCode());
        assertEquals(5, read.version);
        assertTrue(read.connectionInfo.isSecured());
        assertArrayEquals(new int[]{3, 4}, read.connectionInfo.getScopes());
        assertEquals(9, read.connectionInfo.getVersion());
        assertNull(read.connectionInfo.getExtraScopes());
        parcel.recycle();
    }

    @Test
    public void aFeatureWithoutTheLongVersionFallsBackToTheIntAndUnknownFieldsAreSkipped() {
        Parcel parcel = Parcel.obtain();
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, "ble", false);
        SafeParcelWriter.writeInt(parcel, 2, 4);
        // Field 9 is unknown to FeatureInfo; the position check below shows the reader skipped it
        // to the end of the header.
        SafeParcelWriter.writeString(parcel, 9, "from a newer writer", false);
        SafeParcelWriter.finishObjectHeader(parcel, start);

        FeatureInfo read = FeatureInfo.CREATOR.createFromParcel(rewound(parcel));

        // Only the int field 4 was written, yet the result equals a feature with int 0 and long
        // version 4.
        assertEquals(new FeatureInfo("ble", 0, 4L), read);
        assertEquals("FeatureInfo{name=ble, version=4}", read.toString());
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
    }

    @Test(expected = ParcelReader.ParseException.class)
    public void aParcelThatHoldsNoObjectIsRefused() {
        Parcel parcel = Parcel.obtain();
        // Two bare ints with no header from beginObjectHeader, which the reader rejects with
        // ParseException.
        parcel.writeInt(1);
        parcel.writeInt(0);
        FeatureInfo.CREATOR.createFromParcel(rewound(parcel));
    }
}
