package maps.delegate;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes and reads the values that the delegate proxies exchange with the remote side.
 */
public final class ParcelHelper {

    private ParcelHelper() {
    }

    /**
     * A boolean travels as an int; any non-zero value is true.
     */
    public static boolean readBoolean(Parcel parcel) {
        return parcel.readInt() != 0;
    }

    /**
     * Writes a presence flag, then the value itself when there is one.
     */
    public static void writeParcelable(Parcel parcel, Parcelable value) {
        // The reader must read the int flag first and read a value only when the flag is non-zero.
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            // Written with flags 0.
            value.writeToParcel(parcel, 0);
        }
    }

    /**
     * Writes the interface's binder, or a null binder for no interface.
     */
    public static void writeInterface(Parcel parcel, IInterface value) {
        // A null interface is sent as a null binder, so the reader must allow one.
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }

}
