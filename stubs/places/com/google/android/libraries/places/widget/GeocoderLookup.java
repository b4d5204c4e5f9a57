// Part of the Places stand-in (no class of the real SDK): looks typed text up with Android's
// Geocoder and answers on the main looper with up to max places, keeping only addresses in the
// given country (when both it and the address name one).
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class GeocoderLookup {
    interface Result {
        void onPlaces(List<Place> places);
    }

    private GeocoderLookup() {}

    static void lookUp(Context context, String query, String country, int max, Result result) {
        Handler main = new Handler(Looper.getMainLooper());
        Geocoder geocoder = new Geocoder(context);
        if (query == null || query.trim().isEmpty() || !Geocoder.isPresent()) {
            main.post(() -> result.onPlaces(Collections.emptyList()));
        } else if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(query, max, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    main.post(() -> result.onPlaces(toPlaces(addresses, country)));
                }

                @Override
                public void onError(String message) {
                    main.post(() -> result.onPlaces(Collections.emptyList()));
                }
            });
        } else {
            List<Address> addresses;
            try {
                addresses = geocoder.getFromLocationName(query, max);
            } catch (IOException e) {
                addresses = null;
            }
            List<Place> places = toPlaces(addresses, country);
            main.post(() -> result.onPlaces(places));
        }
    }

    private static List<Place> toPlaces(List<Address> addresses, String country) {
        List<Place> places = new ArrayList<>();
        if (addresses == null) return places;
        for (Address address : addresses) {
            if (!address.hasLatitude() || !address.hasLongitude()) continue;
            if (country != null && address.getCountryCode() != null
                    && !country.equalsIgnoreCase(address.getCountryCode())) continue;
            places.add(Place.builder()
                    .setName(address.getFeatureName())
                    .setAddress(addressLine(address))
                    .setLatLng(new LatLng(address.getLatitude(), address.getLongitude()))
                    .build());
        }
        return places;
    }

    private static String addressLine(Address address) {
        if (address.getMaxAddressLineIndex() >= 0) return address.getAddressLine(0);
        StringBuilder line = new StringBuilder();
        for (String part : new String[] {address.getThoroughfare(), address.getPostalCode(), address.getLocality(),
                address.getCountryName()}) {
            if (part == null) continue;
            if (line.length() > 0) line.append(", ");
            line.append(part);
        }
        return line.length() > 0 ? line.toString() : address.getFeatureName();
    }
}
