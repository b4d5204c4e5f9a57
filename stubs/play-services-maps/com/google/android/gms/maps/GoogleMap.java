// Stand-in for Google Maps' GoogleMap: keeps the camera (Web Mercator, 256 dp world at zoom 0),
// padding and markers, draws them on the stand-in's MapView, and calls the app's listeners back:
// a tap on a marker -> OnMarkerClickListener, a tap elsewhere -> OnMapClickListener, a drag of a
// draggable marker -> OnMarkerDragListener; the map reports loaded at once (main looper).
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    final int[] padding = new int[4];
    private boolean myLocationEnabled;
    MapView view;
    OnMarkerClickListener markerClickListener;
    OnMarkerDragListener markerDragListener;
    OnMapClickListener mapClickListener;

    GoogleMap() {}

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * A marker without a position is accepted here, while Google Maps' addMarker throws
     * IllegalArgumentException.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::redraw);
        markers.add(marker);
        redraw();
        return marker;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
    }

    /**
     * Only the flag is stored: nothing is drawn and no permission is checked, while Google Maps
     * throws SecurityException without a location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        redraw();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(this);
        redraw();
    }

    /** Moves at once: the stand-in has no animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    // --- Web Mercator helpers of the stand-in ---

    float density() {
        return view != null ? view.getResources().getDisplayMetrics().density
                : Resources.getSystem().getDisplayMetrics().density;
    }

    /** The map's size in px; before layout, the screen's. */
    int[] size() {
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            return new int[] {view.getWidth(), view.getHeight()};
        }
        DisplayMetrics metrics = view != null ? view.getResources().getDisplayMetrics()
                : Resources.getSystem().getDisplayMetrics();
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }

    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, x * 360.0 - 180.0);
    }

    double worldPixels(float zoom) {
        return 256.0 * density() * Math.pow(2, zoom);
    }

    /** The screen point at which the camera target stands: the middle of the padded area. */
    double[] centre() {
        int[] size = size();
        return new double[] {(padding[0] + size[0] - padding[2]) / 2.0, (padding[1] + size[1] - padding[3]) / 2.0};
    }

    void redraw() {
        if (view != null) view.invalidate();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }
}
