// Stand-in for Google Maps' Marker: a point that the stand-in's MapView draws as a red dot.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final boolean draggable;
    private final Runnable onChange;

    /** Made by the stand-in's GoogleMap.addMarker; onChange redraws the map. */
    public Marker(MarkerOptions options, Runnable onChange) {
        this.position = options.getPosition();
        this.draggable = options.isDraggable();
        this.onChange = onChange;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onChange.run();
    }

    public boolean isDraggable() {
        return draggable;
    }
}
