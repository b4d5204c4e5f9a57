// Stand-in for the Places SDK's TypeFilter (the Geocoder lookup gives addresses whatever the filter).
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    ADDRESS,
    CITIES,
    ESTABLISHMENT,
    GEOCODE,
    REGIONS
}
