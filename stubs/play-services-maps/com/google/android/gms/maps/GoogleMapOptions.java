// Stand-in for Google Maps' GoogleMapOptions: no option is set by the app; it is only passed on as
// a Parcelable.
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

public final class GoogleMapOptions implements Parcelable {
    public GoogleMapOptions() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {}

    public static final Creator<GoogleMapOptions> CREATOR = new Creator<GoogleMapOptions>() {
        @Override
        public GoogleMapOptions createFromParcel(Parcel in) {
            return new GoogleMapOptions();
        }

        @Override
        public GoogleMapOptions[] newArray(int size) {
            return new GoogleMapOptions[size];
        }
    };
}
