// Stand-in for the Places SDK's AutocompleteActivityMode (the stand-in's activity looks the same in
// both).
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    FULLSCREEN,
    OVERLAY
}
