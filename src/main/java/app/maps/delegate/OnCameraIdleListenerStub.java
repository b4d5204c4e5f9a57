/*
 * Receiving side of the camera-idle callback. A transaction with code 1 runs onCameraIdle and
 * writes an empty success reply. Any other code returns false, so this stub does not handle it.
 */
package app.maps.delegate;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class OnCameraIdleListenerStub extends aidl.BaseStub implements OnCameraIdleListener {
    public OnCameraIdleListenerStub() {
        super("com.google.android.gms.maps.internal.IOnCameraIdleListener");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return false;
        }
        onCameraIdle();
        reply.writeNoException();
        return true;
    }
}
