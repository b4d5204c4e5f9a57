// Stand-in for the Places SDK's Autocomplete: builds the intent for the stand-in's
// AutocompleteActivity and reads the chosen place or the error status from its result.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import java.util.List;

public final class Autocomplete {
    static final String EXTRA_QUERY = "places/query";
    static final String EXTRA_HINT = "places/hint";
    static final String EXTRA_COUNTRY = "places/country";
    static final String EXTRA_NAME = "places/name";
    static final String EXTRA_ADDRESS = "places/address";
    static final String EXTRA_LATITUDE = "places/latitude";
    static final String EXTRA_LONGITUDE = "places/longitude";
    static final String EXTRA_STATUS = "places/status";

    private Autocomplete() {}

    public static Place getPlaceFromIntent(Intent intent) {
        return Place.builder()
                .setName(intent.getStringExtra(EXTRA_NAME))
                .setAddress(intent.getStringExtra(EXTRA_ADDRESS))
                .setLatLng(intent.hasExtra(EXTRA_LATITUDE) ? new LatLng(intent.getDoubleExtra(EXTRA_LATITUDE, 0),
                        intent.getDoubleExtra(EXTRA_LONGITUDE, 0)) : null)
                .build();
    }

    public static Status getStatusFromIntent(Intent intent) {
        Status status = intent.getParcelableExtra(EXTRA_STATUS);
        return status != null ? status : Status.RESULT_INTERNAL_ERROR;
    }

    static Intent resultOf(Place place) {
        Intent result = new Intent().putExtra(EXTRA_NAME, place.getName()).putExtra(EXTRA_ADDRESS, place.getAddress());
        if (place.getLatLng() != null) {
            result.putExtra(EXTRA_LATITUDE, place.getLatLng().latitude)
                    .putExtra(EXTRA_LONGITUDE, place.getLatLng().longitude);
        }
        return result;
    }

    public static class IntentBuilder {
        private final Intent intent = new Intent();

        /**
         * mode and fields are ignored: in the SDK the fields decide which Place values the result
         * carries, and the mode picks full screen or overlay.
         */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {}

        public IntentBuilder setCountry(String country) {
            intent.putExtra(EXTRA_COUNTRY, country);
            return this;
        }

        public IntentBuilder setHint(String hint) {
            intent.putExtra(EXTRA_HINT, hint);
            return this;
        }

        /**
         * The filter is dropped here, whereas the SDK limits predictions to that type.
         */
        public IntentBuilder setTypeFilter(TypeFilter filter) {
            return this;
        }

        public IntentBuilder setInitialQuery(String query) {
            intent.putExtra(EXTRA_QUERY, query);
            return this;
        }

        public Intent build(Context context) {
            return new Intent(intent).setClass(context, AutocompleteActivity.class);
        }
    }
}
