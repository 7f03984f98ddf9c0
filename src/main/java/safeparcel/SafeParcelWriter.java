/*
 * Static helpers that write an object as a sequence of id-tagged fields into a Parcel. Each write
 * calls beginField, which emits the id and a zero size placeholder, then writes the value and
 * calls finishField, which jumps back to patch the placeholder with the byte count and returns to
 * the end. Callers pair beginObjectHeader with finishObjectHeader around their field writes,
 * passing back the start that was returned.
 */
package safeparcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes an object as numbered fields. The object and each field start with a header (an id, then
 * the size in bytes of what follows), so a reader can skip the ids it does not know.
 * {@link parceling.ParcelReader} reads this format back.
 */
public final class SafeParcelWriter {
    /**
     * Id of the header that opens an object.
     */
    public static final int OBJECT_HEADER = 0x4F45;

    /**
     * Private, so the class is never instantiated.
     */
    private SafeParcelWriter() {
    }

    /**
     * Returns the start that {@link #finishObjectHeader} needs to fill in the object's size.
     */
    public static int beginObjectHeader(Parcel parcel) {
        return beginField(parcel, OBJECT_HEADER);
    }

    public static void finishObjectHeader(Parcel parcel, int start) {
        finishField(parcel, start);
    }

    private static int beginField(Parcel parcel, int id) {
        parcel.writeInt(id);
        parcel.writeInt(0);
        // The returned start is the position just after the size placeholder, so finishField finds
        // the placeholder at start - 4.
        return parcel.dataPosition();
    }

    private static void finishField(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        // Example: a field whose start is 100 holds a 4-byte int and ends at 104; the size 4 is
        // written at 96, and the position goes back to 104 so later writes append.
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /**
     * A null value is written as an empty field when writeNull is set, and left out otherwise.
     */
    private static boolean writeNullField(Parcel parcel, int id, boolean writeNull) {
        // With writeNull set, the field is a header with size 0; without it, nothing is written.
        if (writeNull) {
            finishField(parcel, beginField(parcel, id));
        }
        // Always true, so the callers' null checks return early whenever the value is null,
        // whether or not a field was written.
        return true;
    }

    public static void writeBoolean(Parcel parcel, int id, boolean value) {
        // Stored as an int field, 1 for true and 0 for false.
        writeInt(parcel, id, value ? 1 : 0);
    }

    public static void writeInt(Parcel parcel, int id, int value) {
        int start = beginField(parcel, id);
        parcel.writeInt(value);
        finishField(parcel, start);
    }

    public static void writeLong(Parcel parcel, int id, long value) {
        int start = beginField(parcel, id);
        parcel.writeLong(value);
        finishField(parcel, start);
    }

    public static void writeString(Parcel parcel, int id, String value, boolean writeNull) {
        // Only a null value takes this branch; a non-null value falls through to the full field.
        if (value == null && writeNullField(parcel, id, writeNull)) {
            return;
        }
        int start = beginField(parcel, id);
        parcel.writeString(value);
        finishField(parcel, start);
    }

    public static void writeIntArray(Parcel parcel, int id, int[] value, boolean writeNull) {
        if (value == null && writeNullField(parcel, id, writeNull)) {
            return;
        }
        int start = beginField(parcel, id);
        parcel.writeIntArray(value);
        finishField(parcel, start);
    }

    public static void writeBundle(Parcel parcel, int id, Bundle value, boolean writeNull) {
        if (value == null && writeNullField(parcel, id, writeNull)) {
            return;
        }
        int start = beginField(parcel, id);
        parcel.writeBundle(value);
        finishField(parcel, start);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags,
            boolean writeNull) {
        if (value == null && writeNullField(parcel, id, writeNull)) {
            return;
        }
        int start = beginField(parcel, id);
        // The value writes its own content, and the size patched afterwards covers all of it.
        value.writeToParcel(parcel, flags);
        finishField(parcel, start);
    }

    public static <T extends Parcelable> void writeTypedArray(Parcel parcel, int id, T[] value,
            int flags, boolean writeNull) {
        if (value == null && writeNullField(parcel, id, writeNull)) {
            return;
        }
        int start = beginField(parcel, id);
        parcel.writeTypedArray(value, flags);
        finishField(parcel, start);
    }
}
