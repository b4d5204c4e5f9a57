/*
 * Client-side Binder proxy for a remote map fragment delegate. Each call obtains a Parcel carrying
 * the interface token, writes its arguments, and sends the Parcel through the base class under a
 * fixed transaction code. The codes and the order of written arguments must match what the remote
 * implementation reads, or calls would be misrouted or misread. Most calls return nothing.
 * onCreateView and onSaveInstanceState read a reply, then recycle it.
 */
package app.maps.delegate;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.GoogleMapOptions;

public final class MapFragmentDelegateProxy extends aidl.BaseProxy implements MapFragmentDelegate {
    MapFragmentDelegateProxy(IBinder iBinder) {
        // This descriptor identifies the remote interface and must equal the descriptor the remote
        // stub expects.
        super(iBinder, "com.google.android.gms.maps.internal.IMapFragmentDelegate");
    }

    @Override
    public final IObjectWrapper onCreateView(IObjectWrapper inflaterWrapper, IObjectWrapper containerWrapper, Bundle bundle) throws RemoteException {
        Parcel data = obtainAndWriteInterfaceToken();
        // Arguments go out in the order inflater, container, bundle; changing this order would
        // break how the remote side reads them.
        aidl.Codecs.writeStrongInterface(data, inflaterWrapper);
        aidl.Codecs.writeStrongInterface(data, containerWrapper);
        aidl.Codecs.writeParcelable(data, bundle);
        // Code 4. Unlike the void calls, the reply carries data: a single strong binder, wrapped
        // back into an IObjectWrapper.
        Parcel reply = transactAndReadException(4, data);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final void onStop() throws RemoteException {
        // Argument-free void calls send only the interface token under their code, here 16 for
        // onStop.
        transactAndReadExceptionReturnVoid(16, obtainAndWriteInterfaceToken());
    }

    @Override
    public final void onInflate(IObjectWrapper activityWrapper, GoogleMapOptions googleMapOptions, Bundle bundle) throws RemoteException {
        Parcel data = obtainAndWriteInterfaceToken();
        // Code 2: the activity wrapper is written as a binder first, then the map options and
        // bundle as parcelables.
        aidl.Codecs.writeStrongInterface(data, activityWrapper);
        aidl.Codecs.writeParcelable(data, googleMapOptions);
        aidl.Codecs.writeParcelable(data, bundle);
        transactAndReadExceptionReturnVoid(2, data);
    }

    @Override
    public final void onDestroyView() throws RemoteException {
        transactAndReadExceptionReturnVoid(7, obtainAndWriteInterfaceToken());
    }

    @Override
    public final void getMapAsync(MapReadyCallback callback) throws RemoteException {
        Parcel data = obtainAndWriteInterfaceToken();
        // The callback travels as a binder, so the remote side can call back into it later.
        aidl.Codecs.writeStrongInterface(data, callback);
        transactAndReadExceptionReturnVoid(12, data);
    }

    @Override
    public final void onCreate(Bundle bundle) throws RemoteException {
        Parcel data = obtainAndWriteInterfaceToken();
        // Code 3 sends only the optional saved bundle after the token.
        aidl.Codecs.writeParcelable(data, bundle);
        transactAndReadExceptionReturnVoid(3, data);
    }

    @Override
    public final void onDestroy() throws RemoteException {
        transactAndReadExceptionReturnVoid(8, obtainAndWriteInterfaceToken());
    }

    @Override
    public final void onLowMemory() throws RemoteException {
        transactAndReadExceptionReturnVoid(9, obtainAndWriteInterfaceToken());
    }

    @Override
    public final void onPause() throws RemoteException {
        transactAndReadExceptionReturnVoid(6, obtainAndWriteInterfaceToken());
    }

    @Override
    public final void onResume() throws RemoteException {
        transactAndReadExceptionReturnVoid(5, obtainAndWriteInterfaceToken());
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) throws RemoteException {
        Parcel data = obtainAndWriteInterfaceToken();
        aidl.Codecs.writeParcelable(data, bundle);
        // Code 10 is the one call whose reply updates an argument in place: a nonzero int means a
        // Bundle follows and is read into the caller's bundle, while zero leaves the bundle
        // unchanged.
        Parcel reply = transactAndReadException(10, data);
        if (reply.readInt() != 0) {
            bundle.readFromParcel(reply);
        }
        // The reply is recycled only after all reads from it are done.
        reply.recycle();
    }

    @Override
    public final void onStart() throws RemoteException {
        transactAndReadExceptionReturnVoid(15, obtainAndWriteInterfaceToken());
    }
}
