/*
 * Gives binder client classes the steps of one outgoing call. obtainAndWriteInterfaceToken starts
 * a request parcel, the subclass writes its arguments into it, and transactAndReadException sends
 * it and returns the checked reply. A request parcel handed to a transact method is recycled
 * there, so it must not be used after that call.
 */
package aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of a binder interface (as app.maps.delegate.MapFragmentDelegateProxy uses it): each
 * call's parcel starts with the interface token; a transaction rethrows the remote's exception.
 */
public class BaseProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected BaseProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    protected final Parcel obtainAndWriteInterfaceToken() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /** Sends data (then recycled) and gives the reply, which the caller recycles. */
    protected final Parcel transactAndReadException(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 makes this a two-way call, so transact blocks until the reply parcel has
            // been filled.
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            // The request parcel is recycled on both the success and the failure path.
            data.recycle();
        }
    }

    protected final void transactAndReadExceptionReturnVoid(int code, Parcel data) throws RemoteException {
        // The reply is recycled straight away because a void call reads nothing from it.
        transactAndReadException(code, data).recycle();
    }
}
