package app.maps.delegate;

import android.os.IInterface;

/** The binder callback that MapFragmentDelegate.getMapAsync hands the ready map to. */
public interface MapReadyCallback extends IInterface {
}
