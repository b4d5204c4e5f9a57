/*
 * Lists the fragment lifecycle calls forwarded across the binder to the map's implementation, plus
 * getMapAsync to ask for the map. Views and inflaters travel as IObjectWrapper handles and saved
 * state as Bundles. Each call can throw RemoteException when the other process fails or has died.
 */
package app.maps.delegate;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.GoogleMapOptions;

/** The map fragment's remote delegate, as MapFragmentDelegateProxy calls it. */
public interface MapFragmentDelegate extends IInterface {
    /**
     * The created view comes back wrapped in the same way as the arguments.
     */
    IObjectWrapper onCreateView(IObjectWrapper inflaterWrapper, IObjectWrapper containerWrapper, Bundle bundle) throws RemoteException;

    void onStop() throws RemoteException;

    void onInflate(IObjectWrapper activityWrapper, GoogleMapOptions googleMapOptions, Bundle bundle) throws RemoteException;

    void onDestroyView() throws RemoteException;

    /**
     * The callback is a binder interface, so the map arrives later through a call on it, not as a
     * return value.
     */
    void getMapAsync(MapReadyCallback callback) throws RemoteException;

    void onCreate(Bundle bundle) throws RemoteException;

    void onDestroy() throws RemoteException;

    void onLowMemory() throws RemoteException;

    void onPause() throws RemoteException;

    void onResume() throws RemoteException;

    void onSaveInstanceState(Bundle bundle) throws RemoteException;

    void onStart() throws RemoteException;
}
