/*
 * Binder interface with a single remote callback, onCameraIdle, which may throw RemoteException.
 */
package app.maps.delegate;

import android.os.IInterface;
import android.os.RemoteException;

public interface OnCameraIdleListener extends IInterface {
    void onCameraIdle() throws RemoteException;
}
