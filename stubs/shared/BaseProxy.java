// Stands in for the binder proxy base of Firebase Auth's service interface (an internal of an
// outside sign-in SDK that no registry serves): writes a call's parcel and sends it to the service.
package shared;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BaseProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected BaseProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    // A new parcel that starts with the interface token the service checks.
    protected final Parcel createRequest() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.descriptor);
        return parcel;
    }

    // Sends the parcel under the given code and waits for the service's reply; an exception that
    // the service wrote into the reply is thrown here, a lost service as a RuntimeException.
    protected final void send(int code, Parcel parcel) {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, parcel, reply, 0);
            reply.readException();
        } catch (RemoteException e) {
            throw e.rethrowAsRuntimeException();
        } finally {
            parcel.recycle();
            reply.recycle();
        }
    }
}
