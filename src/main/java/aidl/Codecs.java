/*
 * Static helpers that write arguments into an outgoing parcel in the layout the receiving side
 * reads: an interface goes in as its binder, and a parcelable goes in behind a presence flag.
 */
package aidl;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/** How binder calls write their arguments (as app.maps.delegate.MapFragmentDelegateProxy uses it). */
public final class Codecs {
    private Codecs() {}

    public static void writeStrongInterface(Parcel data, IInterface value) {
        // A null interface is written as a null binder, so the reader gets null back.
        data.writeStrongBinder(value == null ? null : value.asBinder());
    }

    /** A flag (0 for null, else 1), then the value. */
    public static void writeParcelable(Parcel data, Parcelable value) {
        if (value == null) {
            data.writeInt(0);
        } else {
            data.writeInt(1);
            value.writeToParcel(data, 0);
        }
    }
}
