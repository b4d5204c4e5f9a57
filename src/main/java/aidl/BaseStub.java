/*
 * Receives incoming binder calls for one interface. The constructor registers this object under
 * its descriptor, onTransact screens each call, and subclasses override dispatchTransaction to
 * decode the arguments and write the reply.
 */
package aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Remote side of a binder interface (as app.maps.delegate.OnCameraIdleListenerStub uses it): checks
 * the interface token, then hands each call to dispatchTransaction.
 */
public class BaseStub extends Binder implements IInterface {
    protected BaseStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** Handles one call; false when the code is not this interface's. */
    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION belong to the framework, such as interface queries.
        // Binder gets the first chance to handle them, and only the ones it leaves unhandled reach
        // dispatchTransaction.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) return true;
        } else {
            // enforceInterface throws a SecurityException when the parcel's token does not match
            // this descriptor.
            data.enforceInterface(getInterfaceDescriptor());
        }
        return dispatchTransaction(code, data, reply, flags);
    }
}
