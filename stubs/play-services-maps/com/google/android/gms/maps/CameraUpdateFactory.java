// Stand-in for Google Maps' CameraUpdateFactory: centre, centre and zoom, or fit a box (zoom
// between 2 and 21) into the map less its padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLng(LatLng latLng) {
        // Tilt and bearing are reset to 0 here, while Google Maps' newLatLng keeps the current
        // tilt and bearing.
        return new CameraUpdate(map -> new CameraPosition(latLng, map.getCameraPosition().zoom, 0f, 0f));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> new CameraPosition(latLng, zoom, 0f, 0f));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            double west = GoogleMap.worldX(bounds.southwest.longitude);
            double east = GoogleMap.worldX(bounds.northeast.longitude);
            if (east < west) east += 1.0;
            double north = GoogleMap.worldY(bounds.northeast.latitude);
            double south = GoogleMap.worldY(bounds.southwest.latitude);
            // Before layout this falls back to the screen size, where Google Maps throws
            // IllegalStateException for a bounds update applied before the map has a size.
            int[] size = map.size();
            double width = size[0] - map.padding[0] - map.padding[2] - 2.0 * padding;
            double height = size[1] - map.padding[1] - map.padding[3] - 2.0 * padding;
            double base = map.worldPixels(0f);
            double scale = Math.min(width / Math.max((east - west) * base, 1e-9),
                    height / Math.max((south - north) * base, 1e-9));
            float zoom = (float) Math.max(2.0, Math.min(21.0, Math.log(Math.max(scale, 1e-9)) / Math.log(2)));
            LatLng target = GoogleMap.fromWorld(((west + east) / 2) % 1.0, (north + south) / 2);
            return new CameraPosition(target, zoom, 0f, 0f);
        });
    }
}
