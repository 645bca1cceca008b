/*
 * Defines a Binder interface with one call, onStatusChanged, along with its Stub (the receiving
 * side) and Proxy (the sending side). The proxy writes the interface token, the status ordinal, a
 * 0/1 flag and, when the flag is 1, the Bundle. It then sends transaction code
 * TRANSACTION_onStatusChanged. The stub checks the token, reads the same fields in the same order,
 * calls the implementation and writes an empty reply header. Both sides must use the same
 * descriptor string and transaction code.
 */
package com.quatefen.open.service.observer;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 同期ステータス変更の通知を受けとるコールバック
 */
public interface SyncStatusCallback extends IInterface {
  /** Invoked when the sync status changes. */
  void onStatusChanged(int statusOrdinal, Bundle extras) throws RemoteException;

  abstract class SyncStatusCallbackStub extends Binder implements SyncStatusCallback {
    public SyncStatusCallbackStub() {
      // Registers this object under the descriptor, so that asInterface in the same process
      // returns it directly with no proxy.
      this.attachInterface(this, "com.quatefen.open.service.observer.ISyncStatusObserver");
    }

    /**
     * Cast an IBinder object into a SyncStatusCallback interface, generating
     * a proxy if needed.
     */
    public static SyncStatusCallback asInterface(IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      // A local match means caller and implementation share a process, and calls go straight to
      // the object.
      IInterface iin = obj.queryLocalInterface("com.quatefen.open.service.observer.ISyncStatusObserver");
      if (((iin != null) && (iin instanceof SyncStatusCallback))) {
        return ((SyncStatusCallback) iin);
      }
      // Otherwise the binder belongs to another process, and every call is marshalled through the
      // proxy.
      return new SyncStatusCallbackProxy(obj);
    }

    /**
     * Returns the fallback used when transact reports that the code was not handled; it is null
     * until something assigns it.
     */
    public static SyncStatusCallback getDefaultImpl() {
      return SyncStatusCallbackProxy.defaultImpl;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      Bundle _arg1;
      switch (code) {
        case INTERFACE_TRANSACTION: {
          // Answers the standard descriptor query with the same string the proxy writes as its
          // token.
          reply.writeString("com.quatefen.open.service.observer.ISyncStatusObserver");
          return true;
        }
        case TRANSACTION_onStatusChanged: {
          // Rejects callers whose token differs from the descriptor by throwing a
          // SecurityException.
          data.enforceInterface("com.quatefen.open.service.observer.ISyncStatusObserver");
          int _arg0 = data.readInt();
          // A flag of 0 means the sender passed null extras, so no Bundle follows.
          if (0 != data.readInt()) {
            _arg1 = (android.os.Bundle) Bundle.CREATOR.createFromParcel(data);
          } else {
            _arg1 = null;
          }
          this.onStatusChanged(_arg0, _arg1);
          // Lets the proxy's readException return normally; an exception thrown by onStatusChanged
          // never reaches this line.
          reply.writeNoException();
          return true;
        }
        default: {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    /**
     * Shared by stub and proxy; the first code available for app-defined calls.
     */
    static final int TRANSACTION_onStatusChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

    private static class SyncStatusCallbackProxy implements SyncStatusCallback {
      private IBinder remote;

      SyncStatusCallbackProxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void onStatusChanged(int statusOrdinal, Bundle extras) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.quatefen.open.service.observer.ISyncStatusObserver");
          data.writeInt(statusOrdinal);
          // The flag must come before the Bundle so the stub knows whether to read one.
          if (extras != null) {
            data.writeInt(1);
            extras.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          // Flags 0 make the call synchronous, so it waits for the stub's reply.
          boolean _status = remote.transact(SyncStatusCallbackStub.TRANSACTION_onStatusChanged, data, reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onStatusChanged(statusOrdinal, extras);
            return;
          }
          // Rethrows any exception the receiving side wrote into the reply.
          reply.readException();
        } finally {
          // Recycled in finally so the pooled Parcels are returned even when the call throws.
          reply.recycle();
          data.recycle();
        }
      }

      public static SyncStatusCallback defaultImpl;
    }
  }
}
