// Stand-in for the Places SDK's Places: there is no Places server; the stand-in's autocomplete
// looks places up with Android's Geocoder, so the key is only kept.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static String apiKey;

    private Places() {}

    public static void initialize(Context context, String key) {
        apiKey = key;
    }
}
