// Stand-in for Google Maps' MapView: a plain view that draws the stand-in map (a pale background,
// the camera's centre and zoom as text, each marker as a red dot) and turns touches into the
// map's marker-click, map-click and marker-drag callbacks.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class MapView extends View {
    private final GoogleMap map;
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Marker touched;
    private boolean dragging;
    private float downX;
    private float downY;

    MapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0));
        markerPaint.setColor(Color.rgb(0xD0, 0x30, 0x30));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CameraPosition camera = map.getCameraPosition();
        canvas.drawText(String.format(Locale.ROOT, "Map %.4f, %.4f z%.1f",
                camera.target.latitude, camera.target.longitude, camera.zoom), 16, 16 + textPaint.getTextSize(), textPaint);
        Projection projection = map.getProjection();
        float radius = 8 * getResources().getDisplayMetrics().density;
        for (Marker marker : map.markers) {
            Point p = projection.toScreenLocation(marker.getPosition());
            canvas.drawCircle(p.x, p.y, radius, markerPaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                touched = markerAt(downX, downY);
                dragging = false;
                return true;
            // A move that starts away from a marker does nothing: unlike Google Maps, the map
            // cannot be panned or zoomed by touch.
            case MotionEvent.ACTION_MOVE:
                if (touched != null && touched.isDraggable()) {
                    // A drag begins once the finger passes the touch slop, while Google Maps
                    // starts a marker drag only after a long press.
                    if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY)
                            > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        dragging = true;
                        if (map.markerDragListener != null) map.markerDragListener.onMarkerDragStart(touched);
                    }
                    if (dragging) {
                        touched.setPosition(map.getProjection().fromScreenLocation(
                                new Point((int) event.getX(), (int) event.getY())));
                        if (map.markerDragListener != null) map.markerDragListener.onMarkerDrag(touched);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    if (map.markerDragListener != null) map.markerDragListener.onMarkerDragEnd(touched);
                } else if (touched != null) {
                    // The return value is ignored; in Google Maps, false lets the default
                    // behaviour follow, centring the camera and opening the info window.
                    if (map.markerClickListener != null) map.markerClickListener.onMarkerClick(touched);
                } else if (map.mapClickListener != null) {
                    map.mapClickListener.onMapClick(map.getProjection().fromScreenLocation(
                            new Point((int) event.getX(), (int) event.getY())));
                }
                touched = null;
                dragging = false;
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private Marker markerAt(float x, float y) {
        Projection projection = map.getProjection();
        float reach = 24 * getResources().getDisplayMetrics().density;
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Point p = projection.toScreenLocation(map.markers.get(i).getPosition());
            if (Math.hypot(p.x - x, p.y - y) <= reach) return map.markers.get(i);
        }
        return null;
    }
}
