/*
 * Reads fields out of a Parcel in the layout SafeParcelWriter produces, checking each declared
 * size against the parcel and moving the position to each field's end. A caller reads the object
 * header to get the end, then loops: read a field header, pick a reader by getFieldId, and finally
 * calls checkEnd with that end. Every reader reads the size that follows the header, so
 * readFieldHeader must be called right before it.
 */
package parceling;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.SafeParcelWriter;

/**
 * Reads back what {@link SafeParcelWriter} writes: an object header, then numbered fields, each a
 * header (the id) and the size of its body. An empty body stands for null.
 */
public final class ParcelReader {

    private ParcelReader() {
    }

    /**
     * Thrown when the parcel does not hold the object or field that is being read.
     */
    public static class ParseException extends RuntimeException {
        public ParseException(String message) {
            super(message);
        }
    }

    /**
     * Returns the position just past the object, which the caller reads fields up to.
     */
    public static int readObjectHeader(Parcel parcel) {
        int header = readFieldHeader(parcel);
        // Only the header's low 16 bits are compared; the object's size follows it like any
        // field's.
        if (getFieldId(header) != SafeParcelWriter.OBJECT_HEADER) {
            throw new ParseException("Expected object header, got 0x" + Integer.toHexString(header));
        }
        return fieldEnd(parcel);
    }

    public static int readFieldHeader(Parcel parcel) {
        return parcel.readInt();
    }

    public static int getFieldId(int header) {
        // The upper 16 bits are ignored: header 0x00080005 gives id 5.
        return header & 0xFFFF;
    }

    /**
     * Reads the size that follows a header and returns the position just past the field.
     */
    private static int fieldEnd(Parcel parcel) {
        int size = parcel.readInt();
        int end = parcel.dataPosition() + size;
        // A negative size or one past the data is rejected: at position 100 with dataSize 104,
        // size 8 gives end 108 and throws.
        if (size < 0 || end > parcel.dataSize()) {
            throw new ParseException("Size " + size + " runs past the parcel");
        }
        return end;
    }

    /**
     * Returns the end of a field whose body must be exactly the given size.
     */
    private static int fixedFieldEnd(Parcel parcel, int size) {
        int end = fieldEnd(parcel);
        // end minus the position is the declared size, so this checks it against the expected one;
        // an int field declaring 8 throws.
        if (end - parcel.dataPosition() != size) {
            throw new ParseException("Expected size " + size + ", got " + (end - parcel.dataPosition()));
        }
        return end;
    }

    public static void skipField(Parcel parcel, int header) {
        // Jumps to the body's end without reading it, for ids the caller does not handle.
        parcel.setDataPosition(fieldEnd(parcel));
    }

    public static void checkEnd(Parcel parcel, int end) {
        // Both reading too far and stopping short of end throw.
        if (parcel.dataPosition() != end) {
            throw new ParseException("Overread allowed size end=" + end);
        }
    }

    public static int readInt(Parcel parcel, int header) {
        fixedFieldEnd(parcel, 4);
        // Reading exactly 4 bytes after the size check leaves the position at the field's end.
        return parcel.readInt();
    }

    public static long readLong(Parcel parcel, int header) {
        fixedFieldEnd(parcel, 8);
        return parcel.readLong();
    }

    public static boolean readBoolean(Parcel parcel, int header) {
        // Any nonzero int reads as true.
        return readInt(parcel, header) != 0;
    }

    public static String readString(Parcel parcel, int header) {
        int end = fieldEnd(parcel);
        // An empty body means null; the position is already at end.
        if (end == parcel.dataPosition()) {
            return null;
        }
        String value = parcel.readString();
        // Resetting to end puts the next header at the declared boundary, whatever the Parcel read
        // consumed.
        parcel.setDataPosition(end);
        return value;
    }

    public static IBinder readBinder(Parcel parcel, int header) {
        int end = fieldEnd(parcel);
        if (end == parcel.dataPosition()) {
            return null;
        }
        IBinder value = parcel.readStrongBinder();
        parcel.setDataPosition(end);
        return value;
    }

    public static Bundle readBundle(Parcel parcel, int header) {
        int end = fieldEnd(parcel);
        if (end == parcel.dataPosition()) {
            return null;
        }
        Bundle value = parcel.readBundle();
        parcel.setDataPosition(end);
        return value;
    }

    public static int[] createIntArray(Parcel parcel, int header) {
        int end = fieldEnd(parcel);
        if (end == parcel.dataPosition()) {
            return null;
        }
        int[] value = parcel.createIntArray();
        parcel.setDataPosition(end);
        return value;
    }

    public static <T> T readParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int end = fieldEnd(parcel);
        if (end == parcel.dataPosition()) {
            return null;
        }
        T value = creator.createFromParcel(parcel);
        parcel.setDataPosition(end);
        return value;
    }

    public static <T> T[] createTypedArray(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int end = fieldEnd(parcel);
        if (end == parcel.dataPosition()) {
            return null;
        }
        T[] value = parcel.createTypedArray(creator);
        parcel.setDataPosition(end);
        return value;
    }
}
