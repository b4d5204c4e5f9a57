// Stand-in for the Places SDK's Place: a name, an address and a position.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    private final String name;
    private final String address;
    private final LatLng latLng;

    private Place(String name, String address, LatLng latLng) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /**
     * Only four fields here; the SDK's enum has many more, such as PHONE_NUMBER and RATING.
     */
    public enum Field {
        ADDRESS,
        ID,
        LAT_LNG,
        NAME
    }

    public static final class Builder {
        private String name;
        private String address;
        private LatLng latLng;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        public Builder setLatLng(LatLng latLng) {
            this.latLng = latLng;
            return this;
        }

        public Place build() {
            return new Place(name, address, latLng);
        }
    }
}
