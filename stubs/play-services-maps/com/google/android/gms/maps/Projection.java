// Stand-in for Google Maps' Projection: converts between points on the map and on the screen, for
// the camera at the time it was taken.
package com.google.android.gms.maps;

import android.graphics.Point;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final double world;
    private final double[] centre;

    Projection(GoogleMap map) {
        camera = map.getCameraPosition();
        world = map.worldPixels(camera.zoom);
        centre = map.centre();
    }

    public Point toScreenLocation(LatLng location) {
        double dx = (GoogleMap.worldX(location.longitude) - GoogleMap.worldX(camera.target.longitude)) * world;
        double dy = (GoogleMap.worldY(location.latitude) - GoogleMap.worldY(camera.target.latitude)) * world;
        return new Point((int) Math.round(centre[0] + dx), (int) Math.round(centre[1] + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = GoogleMap.worldX(camera.target.longitude) + (point.x - centre[0]) / world;
        double y = GoogleMap.worldY(camera.target.latitude) + (point.y - centre[1]) / world;
        return GoogleMap.fromWorld(x, y);
    }
}
