// Stand-in for Google Maps' SupportMapFragment: shows the stand-in's MapView and hands its
// GoogleMap to getMapAsync callers on the main looper.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new MapView(inflater.getContext(), map);
        return map.view;
    }

    @Override
    public void onDestroyView() {
        map.view = null;
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Nothing checks the calling thread, while Google Maps throws IllegalStateException when
        // getMapAsync is called off the main thread.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
