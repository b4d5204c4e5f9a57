// Stand-in for Play services' FusedLocationProviderClient, handing on to Android's LocationManager
// (which Robolectric serves and a test can feed): the last location is the newest last-known fix of
// the GPS and network providers; updates come from both providers, each fix as one LocationResult.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    public FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        try {
            Location newest = null;
            for (String provider : PROVIDERS) {
                if (!manager.getAllProviders().contains(provider)) continue;
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location ->
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        try {
            for (String provider : PROVIDERS) {
                if (!manager.getAllProviders().contains(provider)) continue;
                // Uses the request's fastest interval and smallest displacement as each provider's
                // minimum time and distance. Both providers report separately, so one callback can
                // get fixes from each in turn.
                manager.requestLocationUpdates(provider, request.getFastestInterval(),
                        request.getSmallestDisplacement(), listener, looper);
            }
        } catch (SecurityException e) {
            manager.removeUpdates(listener);
            return Tasks.forException(e);
        }
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) manager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
